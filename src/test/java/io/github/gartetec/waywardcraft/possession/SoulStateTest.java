/*
 * Checks what race changes do to a player's soul: becoming a demon leaves it disembodied,
 * invisible, flying and astral after one tick, and becoming human again ends any ride and undoes
 * each of those. It also checks that lethal damage to a worn body kills only the host and throws
 * the rider out alive. Here `press()` returns nothing, because the results are read from
 * `PossessionAPI`, `AstralAPI` and the player. `restore()` also runs a tick after the race reset,
 * so the human race's effects are applied before the next test, and it refills health after the
 * death test.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Race transitions and a body dying under its rider. */
class SoulStateTest {
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    void press() {
        // The press is sent without draining messages, so `aBodyKilledUnderItsRiderDiesAlone` can
        // still read the death message from `s.take()`.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
    }

    @AfterEach
    void restore() {
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // The race change only shows its effects after a tick, as the tests' own `tick 1` calls
        // show, so one runs before the cleanup.
        s.run("tick 1");
        p.level().getEntitiesOfClass(HumanEntity.class, p.getBoundingBox().inflate(10)).forEach(HumanEntity::discard);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        p.setHealth(p.getMaxHealth());
        s.take();
    }

    @Test
    void becomingADemonCastsTheSoulOutAndBecomingHumanAgainEndsItsRide() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        // Disembodiment is checked only after a tick has applied the new race.
        s.run("tick 1");
        assertTrue(PossessionAPI.isDisembodied(p));
        assertTrue(p.isInvisible());
        assertTrue(p.getAbilities().mayfly); // a demon soul flies
        assertTrue(AstralAPI.isAstral(p)); // the astral oracles: a loose soul is astral and perceives spirits
        assertTrue(AstralAPI.canPerceive(p));

        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        // The NPC is placed 2 blocks along +z, ahead of the player, who faces that way after
        // `restore()`'s teleport to yaw 0.
        man.moveTo(p.getX(), p.getY(), p.getZ() + 2);
        p.level().addFreshEntity(man);
        press();
        assertTrue(PossessionAPI.isPossessing(p));
        // A soul that is riding no longer counts as astral.
        assertFalse(AstralAPI.isAstral(p)); // riding, it is no longer loose

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Again one tick applies the human race, which has to end the ride and return the host.
        s.run("tick 1");
        assertFalse(PossessionAPI.isPossessing(p));
        assertFalse(PossessionAPI.isDisembodied(p));
        assertFalse(p.isInvisible());
        assertFalse(p.getAbilities().mayfly);
        assertNotNull(s.server.overworld().getEntity(man.getUUID()));
        assertFalse(AstralAPI.isAstral(p));
    }

    @Test
    void aBodyKilledUnderItsRiderDiesAlone() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        s.run("tick 1");
        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        man.moveTo(p.getX(), p.getY(), p.getZ() + 2);
        p.level().addFreshEntity(man);
        press();
        // 1000 is far past any health, so the hit is lethal to whatever takes it.
        p.hurt(p.damageSources().generic(), 1000);
        assertTrue(p.isAlive()); // only the body died
        assertFalse(PossessionAPI.isPossessing(p));
        assertTrue(s.take().contains("The body dies around you, and you are thrown clear."));
        var host = s.server.overworld().getEntity(man.getUUID());
        // The host either has no entity left or is dead; either outcome passes.
        assertTrue(host == null || !host.isAlive(), "the host died");
    }
}
