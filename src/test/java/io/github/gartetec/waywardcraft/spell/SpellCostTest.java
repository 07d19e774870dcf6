/*
 * Follows the cast pipeline through the command and checks that a cast is paid for only when it
 * goes ahead. Humans pay energy and a Rit Zien angel pays grace, while unknown spells, missing
 * reagents, the wrong race and cooldowns cost nothing. Energy is read before and after each
 * command, so restore returns race, energy, inventory, cooldowns and health to their start for
 * every test.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.warding.WardingAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The cast pipeline as a player meets it through /waywardcraft spell: costs paid only when the cast goes ahead. */
class SpellCostTest {
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        io.github.gartetec.waywardcraft.races.monster.RaceChoice.choose(S.player(), false);
        io.github.gartetec.waywardcraft.races.monster.RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.getInventory().clearContent();
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        p.setHealth(p.getMaxHealth());
    }

    @Test
    void enoughEnergyPaysAndWards() {
        ServerPlayer p = S.player();
        double before = EnergyAPI.getEnergy(p);
        assertEquals(List.of("You are warded against scrying (level 2, 30 minutes)."),
                S.run("/waywardcraft spell localization_warding 2"));
        // Level 2 costs 10 energy, and the ward then blocks localization cast at level 1.
        assertEquals(before - 10, EnergyAPI.getEnergy(p), 0.01);
        assertNotNull(WardingAPI.findBlockingWard(p, WaywardSpells.LOCALIZATION.get(), 1));
    }

    @Test
    void tooLittleEnergyRefusedAndNothingPaid() {
        ServerPlayer p = S.player();
        // 5 is below conjure_rain's price of 35, so the reply names both numbers and the energy
        // and the weather stay as they were.
        EnergyAPI.getEnergyFrom(p).setEnergy(5);
        assertEquals(List.of("Not enough energy (35 needed, 5 left)."), S.run("/waywardcraft spell conjure_rain"));
        assertEquals(5, EnergyAPI.getEnergy(p), 0.01);
        assertFalse(p.serverLevel().isRaining());
    }

    @Test
    void angelPaysGraceNotEnergy() {
        ServerPlayer p = S.player();
        // As a Rit Zien the player pays for healing in grace. With 3 grace against a price of 10
        // the cast is refused, health stays at 4 and the grace is untouched.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.RIT_ZIEN.get(), false);
        GraceAPI.getGraceFrom(p).setGrace(3);
        p.setHealth(4);
        assertEquals(List.of("Not enough grace (10 needed, 3 left)."), S.run("/waywardcraft spell healing"));
        assertEquals(3, GraceAPI.getGrace(p), 0.01);
        assertEquals(4, p.getHealth(), 0.01);

        GraceAPI.getGraceFrom(p).setGrace(GraceAPI.getMaxGrace(p));
        double grace = GraceAPI.getGrace(p), energy = EnergyAPI.getEnergy(p);
        // With full grace the same cast takes 10 grace and no energy, and heals from 4 to 14.
        S.run("/waywardcraft spell healing");
        assertEquals(grace - 10, GraceAPI.getGrace(p), 0.01);
        assertEquals(energy, EnergyAPI.getEnergy(p), 0.01);
        assertEquals(14, p.getHealth(), 0.01);
    }

    @Test
    void refusalsCostNothing() {
        ServerPlayer p = S.player();
        double energy = EnergyAPI.getEnergy(p);
        assertEquals(List.of("Unknown spell: nosuch"), S.run("/waywardcraft spell nosuch"));
        // Tracking without a compass is refused with a reagent message, and healing and
        // disintegrate are refused for a human's race. None of these four refusals takes any
        // energy.
        assertTrue(S.run("/waywardcraft spell tracking Player").get(0).startsWith("You need 1 "));
        assertEquals(List.of("Only a Rit Zien or greater angel can channel healing grace."), S.run("/waywardcraft spell healing"));
        assertEquals(List.of("Only grace, or the deepest of Hell, can unmake flesh."), S.run("/waywardcraft spell disintegrate"));
        assertEquals(energy, EnergyAPI.getEnergy(p), 0.01);
        p.getInventory().add(new ItemStack(Items.COMPASS));
        // The first tracking with a compass goes through and starts a 5-second cooldown, so the
        // second is refused. Energy fell by 15 only once, which shows the cooldown refusal is free
        // as well.
        S.run("/waywardcraft spell tracking Player");
        assertTrue(S.run("/waywardcraft spell tracking Player").get(0).endsWith(" is on cooldown (5s)."));
        assertEquals(energy - 15, EnergyAPI.getEnergy(p), 0.01);
    }
}
