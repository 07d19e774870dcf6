/*
 * Before each test, joins a second player, "Dreamer", four blocks east of the caster. The tests
 * then cast dream walking into its mind and scrying on it. A dream walk moves both players into
 * Dreamer's inner world until a minute of ticks wakes them. Scrying an angel as a mortal blinds
 * the caster for good. `restore` removes Dreamer if it is still online, returns the caster to its
 * body and clears the two persistent markers the spells leave. It then resets dimension, race,
 * energy, effects, inventory, position and cooldowns.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.InnerWorldDimensions;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dream walking into another's mind and waking when the minute is up; scrying an angel. */
class DreamAndScryTest {
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    /**
     * A new player object is made in each `join`, so no test sees another's Dreamer.
     */
    ServerPlayer bob;

    @BeforeEach
    void join() {
        // The UUID comes from "OfflinePlayer:" plus the name, the way an offline-mode server
        // derives it, so every test's Dreamer gets the same UUID.
        bob = new ServerPlayer(S.server, S.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dreamer".getBytes(StandardCharsets.UTF_8)), "Dreamer"),
                ClientInformation.createDefault());
        bob.moveTo(4.5, 64, 0.5, 0, 0);
        // Joining the player list is what lets commands find the player by name.
        S.server.getPlayerList().placeNewPlayer(bob);
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // Every test's Dreamer shares one UUID, so an angel race set by the scrying test would
        // otherwise meet the next test's Dreamer.
        RaceAPI.getRaceFrom(bob).setRace(WaywardRaces.HUMAN.get(), false);   // its data outlives the visit
        // The test where the sleeper leaves has already removed it, so removal happens only if it
        // is still listed.
        if (S.server.getPlayerList().getPlayer(bob.getUUID()) != null) S.server.getPlayerList().remove(bob);
        if (BodyAPI.hasBody(p)) BodyAPI.returnToBody(p);
        // These are the dream's wake-time marker and the lasting-blindness marker; if left behind,
        // the next test would wake early or stay blind.
        p.getPersistentData().remove("waywardcraft:return_at");
        p.getPersistentData().remove("waywardcraft:scry_blind");
        if (p.serverLevel() != S.server.overworld()) p.teleportTo(S.server.overworld(), 0.5, 64, 0.5, 0, 0);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    /**
     * Reads the system messages sent to the given player's connection, as plain strings.
     */
    static List<String> said(ServerPlayer p) {
        return p.connection.takeSystemMessages().stream().map(Component::getString).toList();
    }

    @Test
    void aDreamWalkerFollowsTheSleeperInAndBothWakeAfterAMinute() {
        ServerPlayer p = S.player();
        // The reagent the spell asks for; without it the refusal test gets "You need 1 ...".
        p.getInventory().add(new ItemStack(Items.FERMENTED_SPIDER_EYE));
        assertEquals(List.of("You step into Dreamer's dream. You have a minute."), S.run("/waywardcraft spell dream_walk Dreamer"));
        assertTrue(said(bob).contains("Player walks into your dream."));
        // The caster now stands in the inner-world dimension whose owner is Dreamer.
        assertEquals(bob.getUUID(), InnerWorldDimensions.ownerFrom(p.level()));
        assertSame(bob.level(), p.level());
        assertTrue(BodyAPI.hasBody(p) && BodyAPI.hasBody(bob));
        // 1180 ticks is 59 seconds, so both players are still dreaming. The next 20 ticks reach
        // 1200, the full minute, and wake both.
        S.run("tick 1180");
        assertTrue(BodyAPI.hasBody(p));
        assertTrue(S.run("tick 20").contains("You wake."));
        assertTrue(said(bob).contains("You wake."));
        assertFalse(BodyAPI.hasBody(p) || BodyAPI.hasBody(bob));
        assertSame(S.server.overworld(), p.level());
        assertSame(S.server.overworld(), bob.level());
    }

    @Test
    void aSleeperWhoLeavesTheGameWakesInItsBody() {
        ServerPlayer p = S.player();
        p.getInventory().add(new ItemStack(Items.FERMENTED_SPIDER_EYE));
        S.run("/waywardcraft spell dream_walk Dreamer");
        // The sleeper leaves mid-dream. It must be back in its body in the overworld with its wake
        // marker cleared.
        S.server.getPlayerList().remove(bob);
        assertFalse(BodyAPI.hasBody(bob));
        assertFalse(bob.getPersistentData().contains("waywardcraft:return_at"));
        assertSame(S.server.overworld(), bob.level());
    }

    @Test
    void dreamWalkRefusals() {
        ServerPlayer p = S.player();
        p.getInventory().add(new ItemStack(Items.FERMENTED_SPIDER_EYE));
        BodyAPI.leaveBody(bob, io.github.gartetec.waywardcraft.body.BodyEntity.Posture.SLEEP, "spare");
        // Dreamer is already asleep in another body, so the spell is refused.
        assertEquals(List.of("One of you has already left their body."), S.run("/waywardcraft spell dream_walk Dreamer"));
        BodyAPI.returnToBody(bob);
        // That refusal took no energy.
        assertEquals(100, EnergyAPI.getEnergy(p), 0.01);
        p.getInventory().clearContent();
        // Without the reagent the cast is refused, and Dreamer must not have been put to sleep.
        assertTrue(S.run("/waywardcraft spell dream_walk Dreamer").get(0).startsWith("You need 1 "));
        assertFalse(BodyAPI.hasBody(bob));
    }

    @Test
    void scryingAnAngelBlindsAMortalForLife() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(bob).setRace(WaywardRaces.ANGEL.get(), false);
        assertEquals(List.of("You glimpse something vast and burning. Your eyes are gone."),
                S.run("/waywardcraft spell localization Dreamer"));
        assertTrue(p.hasEffect(MobEffects.BLINDNESS));
        // Effects are stripped so that the tick below shows blindness coming back on its own.
        p.removeAllEffects();
        S.run("tick 20");
        assertTrue(p.hasEffect(MobEffects.BLINDNESS));                  // kept topped up
        // an angel scrying an angel sees where it is
        p.getPersistentData().remove("waywardcraft:scry_blind");
        p.removeAllEffects();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.LOCALIZATION.get(), 0);
        // Dreamer stands at x 4.5, reported as block 4.
        assertEquals(List.of("Dreamer is at 4, 64, 0 in minecraft:overworld."), S.run("/waywardcraft spell localization Dreamer"));
        assertFalse(p.hasEffect(MobEffects.BLINDNESS));
    }
}
