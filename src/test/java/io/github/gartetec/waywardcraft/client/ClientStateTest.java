/*
 * Checks client state fed by server payloads and what the client does with it: fae counting driven
 * by forwarded movement keys, the client's astral projection flag, and deafness silencing the
 * sound manager. Tests act through START.run, then read server-side persistent data or client
 * singletons once a tick has delivered the payloads. The after-each hook closes screens, removes
 * the fixation and deafness effects, ends any projection, resets the race and discards non-player
 * entities within 16 blocks, then ticks once.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.waywardcraft.astral.ClientAstralState;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.spell.AstralProjection;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Payloads that change client state and the client behaviours they feed: the fae count with its key forwarding, the astral state; deafness. */
class ClientStateTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();
    /**
     * Indexed by the server's fae_prompt value, so prompt 0 means forward and 3 means right.
     */
    static final String[] MOVE = {"key.forward", "key.left", "key.back", "key.right"};

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        MC.setScreen(null);
        START.player().removeEffect(WaywardEffects.FIXATED);
        START.player().removeEffect(WaywardEffects.DEAF);
        if (AstralProjection.isProjecting(START.player())) AstralProjection.endProjection(START.player(), true);
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.HUMAN.get(), false);
        // Discards the thrower and dust a test leaves nearby, sparing players.
        START.player().serverLevel().getEntitiesOfClass(Entity.class, START.player().getBoundingBox().inflate(16),
                e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        START.run("tick 1");
    }

    @Test
    void aFairyCountingThrownDustHasItsMovementKeysCountedOnTheServer() {
        ServerPlayer p = START.player();
        // The player becomes a wicked witch of normal tier before the dust appears.
        MonsterUtil.become(p, MonsterKind.WICKED_WITCH, MonsterTier.NORMAL);
        Entity thrower = WaywardEntities.HUMAN.get().create(p.level());
        thrower.moveTo(3.5, 64, 3.5, 0, 0);
        p.level().addFreshEntity(thrower);
        // Five glowstone dust at z 3.5, with a human mob set as the thrower.
        ItemEntity dust = new ItemEntity(p.level(), 0.5, 64, 3.5, new ItemStack(Items.GLOWSTONE_DUST, 5));
        dust.setThrower(thrower);
        p.level().addFreshEntity(dust); // in front of the player, who looks south
        // A single tick is enough for the counting to start.
        assertEquals(List.of("You can't look away from it. You have to count every grain."), START.run("tick 1"));
        int prompt = p.getPersistentData().getInt("waywardcraft:fae_prompt");
        // Pressing the prompted key counts one grain, and the stored float is compared within 0.5.
        START.run("press " + MOVE[prompt]);
        assertEquals(1.0F, p.getPersistentData().getFloat("waywardcraft:fae_counted"), 0.5F);
        // Takes the next index around the four keys, so prompt 3 gives 0; the key pressed is
        // therefore always the wrong one.
        int wrong = (p.getPersistentData().getInt("waywardcraft:fae_prompt") + 1) % 4;
        assertTrue(START.run("press " + MOVE[wrong]).contains("You lost count."));
    }

    @Test
    void astralProjectionKeyStartsAProjectionAndItsEndTheClientIsTold() {
        ServerPlayer p = START.player();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.ASTRAL_PROJECTION.get());
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        // Clicks the ability by its display name and binds it to slot 2; escape then closes the
        // menu.
        START.run("click   " + WaywardAbilities.ASTRAL_PROJECTION.get().getName().getString());
        START.run("click Bind Slot 2");
        MC.screen.keyPressed(256, 0, 0);
        START.run("tick 1");
        assertFalse(ClientAstralState.isProjecting(p.getUUID()));
        assertEquals(List.of("You rise out of yourself. The world grows thin and silver."), START.run("press key.waywardcraft.active_2"));
        // The start message comes back with the press, but the client flag is only set after the
        // next tick delivers the payload; ending the projection likewise needs a tick.
        START.run("tick 1");
        assertTrue(ClientAstralState.isProjecting(p.getUUID()));
        AstralProjection.endProjection(p, true);
        START.run("tick 1");
        assertFalse(ClientAstralState.isProjecting(p.getUUID()));
    }

    @Test
    void deafnessStopsTheClientsSoundsAndSilencesNewOnesUntilItEnds() {
        var sounds = MC.getSoundManager();
        // A UI click starts playing before deafness; the tick that applies the effect must stop
        // it.
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
        START.player().addEffect(new MobEffectInstance(WaywardEffects.DEAF, 200));
        START.run("tick 1");
        assertEquals(List.of(), sounds.playing());
        // While deaf, a newly played sound never shows up among the playing sounds.
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
        assertEquals(List.of(), sounds.playing());
        START.player().removeEffect(WaywardEffects.DEAF);
        START.run("tick 1");
        // Once the effect is removed and synced, a new click plays again; stop clears it
        // afterwards.
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
        assertEquals(1, sounds.playing().size());
        sounds.stop();
    }
}
