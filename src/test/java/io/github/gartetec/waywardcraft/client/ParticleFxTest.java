/*
 * Checks which vanilla particles the client level adds for three bodies: a partly materialized
 * ghost, a bodyless demon and a Tink. added() marks the particle engine's list, runs one command
 * and returns the particle types added since the mark, so every assertion compares particle types,
 * not counts. Each case is checked from behind and in first person, where the player's own effects
 * are left out. All tests share one booted game; restore() resets the camera, re-embodies a
 * disembodied player and resets race and invisibility.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The vanilla particles the client shows without AAA Particles: ghost ash, bodyless demon smoke, the Tink's glow. */
class ParticleFxTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.options.setCameraType(CameraType.FIRST_PERSON);
        // Embodies only when the player is disembodied, which a demon race leaves it in.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.setInvisible(false);
        START.run("tick 1");
    }

    /** The kinds of particle the client level added while that line ran. */
    private static Set<ParticleType<?>> added(String line) {
        // Records the list size first; everything after that index was added while the line ran.
        // For example, 40 particles before and 43 after gives sublist 40 to 43, and the set holds
        // those three particles' types.
        int mark = MC.particleEngine.particles().size();
        START.run(line);
        List<ParticleOptions> all = MC.particleEngine.particles();
        return all.subList(mark, all.size()).stream().map(ParticleOptions::getType).collect(Collectors.toSet());
    }

    @Test
    void aMaterializedGhostSeenFromBehindShedsAshButNotInFirstPerson() {
        ServerPlayer p = START.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        START.run("tick 1");
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Ticks once in third person before materializing, so the no-ash result is not caused by
        // the camera.
        assertFalse(added("tick 1").contains(ParticleTypes.ASH), "a resting ghost sheds no ash");
        // The action payload goes through the client's network path to the server, as a key press
        // would; the same payload is sent again at the end of the test.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.PARTIAL_MATERIALIZATION.get().getRegistryName(), 2, 0, 0));
        START.run("tick 1");
        // After one tick for the change to arrive, ash is the only particle type added.
        assertEquals(Set.of(ParticleTypes.ASH), added("tick 1"));
        MC.options.setCameraType(CameraType.FIRST_PERSON);
        // The same state in first person adds no particles at all.
        assertEquals(Set.of(), added("tick 1"));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.PARTIAL_MATERIALIZATION.get().getRegistryName(), 2, 0, 0));
    }

    @Test
    void aBodylessDemonSmokesWhereABodylessAngelShowsNothing() {
        ServerPlayer p = START.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false); // a demon starts out bodyless
        START.run("tick 1");
        assertEquals(Set.of(), added("tick 2"), "not in the own first-person view");
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // From behind, the bodyless demon adds exactly these two smoke types and nothing else.
        assertEquals(Set.of(ParticleTypes.CAMPFIRE_COSY_SMOKE, ParticleTypes.LARGE_SMOKE), added("tick 2"));
        // Embodied first so the angel's invisibility checked below comes from the angel race, not
        // from the demon's leftover state.
        PossessionAPI.embody(p);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        START.run("tick 1");
        assertTrue(p.isInvisible() && MC.player.isInvisible(), "the angel is bodyless too");
        assertEquals(Set.of(), added("tick 2"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aTinkIsDrawnOnlyAsAGlowAndNotOnItsOwnCameraInFirstPerson() {
        MonsterUtil.become(START.player(), MonsterKind.TINK, MonsterTier.NORMAL);
        START.run("tick 1");
        LivingEntityRenderer renderer = (LivingEntityRenderer) MC.getEntityRenderDispatcher().getRenderer(MC.player);
        // Posts the pre-render event directly; a canceled result means the model is skipped even
        // for the player's own entity.
        assertTrue(NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(MC.player, renderer, 1F, new PoseStack(),
                MC.renderBuffers().bufferSource(), 0xF000F0)).isCanceled(), "a Tink's model is never drawn, even for itself");
        // Five ticks give the glow time to appear, yet first person shows none.
        assertEquals(Set.of(), added("tick 5"));
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        assertEquals(Set.of(ParticleTypes.GLOW), added("tick 5"));
    }
}
