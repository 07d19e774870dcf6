/*
 * Casts spells that take typed arguments after the spell id and checks their replies and costs in
 * soul, grace and energy. Several tests change race, teach the long-range teleport ability or move
 * the player into another dimension. `restore` undoes each of these after every test. It goes back
 * to the overworld before the plain move, because a move alone stays in the current level.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The typed spells: /waywardcraft spell <id> <args>. */
class ChatSpellTest {
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // `moveTo` only moves within the current level, so a player left in Heaven or Avalon must
        // first be teleported back to the overworld.
        if (p.serverLevel() != S.server.overworld()) p.teleportTo(S.server.overworld(), 0.5, 64, 0.5, 0, 0);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // The refusal tests and the Avalon test rely on a player who doesn't yet know the ability.
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        SoulAPI.getSoulFrom(p).setSoul(SoulAPI.getMaxSoul(p));
        p.moveTo(0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    @Test
    void prayerReachesAnAngel() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        double soul = SoulAPI.getSoul(p);
        assertEquals(List.of("Player prays: \"help me\" (at 0, 64, 0 in minecraft:overworld)", "Your prayer was sent."),
                S.run("/waywardcraft spell prayer all help me"));
        // Prayer costs 25 soul, the same amount the refusal test names as its requirement.
        assertEquals(soul - 25, SoulAPI.getSoul(p), 0.01);
    }

    @Test
    void prayerRefusals() {
        assertEquals(List.of("Usage: prayer <angel|all> <message>"), S.run("/waywardcraft spell prayer all"));
        assertEquals(List.of("No online player named 'Nobody'. Use 'all' or an online angelic player."),
                S.run("/waywardcraft spell prayer Nobody hello"));
        // This is below the 25 needed, so the prayer is refused and the soul must stay at 10.
        SoulAPI.getSoulFrom(S.player()).setSoul(10);
        assertEquals(List.of("Prayer requires 25 soul."), S.run("/waywardcraft spell prayer all hello"));
        assertEquals(10, SoulAPI.getSoul(S.player()), 0.01);
    }

    @Test
    void longTeleportMovesAnAngelForGrace() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        double grace = GraceAPI.getGrace(p);
        // Block coordinates 20 and -10 land at 20.5 and -9.5, the centre of the block.
        assertEquals(List.of("Teleported."), S.run("/waywardcraft spell long_teleport 20 64 -10"));
        assertEquals(20.5, p.getX(), 0.01);
        assertEquals(-9.5, p.getZ(), 0.01);
        // An angel pays the 20 in grace; the refusal test shows that a non-angel who knows the
        // ability pays 20 energy instead.
        assertEquals(grace - 20, GraceAPI.getGrace(p), 0.01);
    }

    @Test
    void longTeleportRefusals() {
        // A human without the ability is refused before the arguments are read; bad coordinates
        // are only reported once the ability is learned.
        assertEquals(List.of("Only an angel, or one who knows the fae's roads, can fold the world like that."),
                S.run("/waywardcraft spell long_teleport 20 64 -10"));
        AbilityAPI.getAbilitiesFrom(S.player()).learnAbility(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        assertEquals(List.of("Those aren't coordinates."), S.run("/waywardcraft spell long_teleport a b c"));
        assertEquals(List.of("Usage: long_teleport <x> <y> <z>"), S.run("/waywardcraft spell long_teleport 1"));
        // This is half the 20 needed. The refused teleport must leave the player at x 0.5.
        EnergyAPI.getEnergyFrom(S.player()).setEnergy(10);
        assertEquals(List.of("Long-range teleport requires 20 energy."), S.run("/waywardcraft spell long_teleport 20 64 -10"));
        assertEquals(0.5, S.player().getX(), 0.01);
    }

    @Test
    void enterHeavenTakesAnAngelWhoKnowsTheWay() {
        ServerPlayer p = S.player();
        // The checks come in order: race first, then the ability, then the ascent.
        assertEquals(List.of("Only angelic races may enter Heaven."), S.run("/waywardcraft spell enter_heaven"));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.ENTER_HEAVEN.get(), 0);
        assertEquals(List.of("You must unlock Long-Range Teleport to enter Heaven."), S.run("/waywardcraft spell enter_heaven"));
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        // `contains`, because the ascent may send other lines along with this one.
        assertTrue(S.run("/waywardcraft spell enter_heaven").contains("You ascend to Heaven."));
        assertEquals("waywardcraft:heaven", S.player().level().dimension().location().toString());
    }

    @Test
    void angelRadioBroadcastsAndToggles() {
        // The sender hears its own broadcast. With no angel online, a second line says no one is
        // listening.
        assertEquals(List.of("[Angel Radio] Player: hello there", "Static. No angel is listening."),
                S.run("/waywardcraft spell angel_radio message hello there"));
        // Each toggle flips a setting, and each is sent twice so the player ends as it began;
        // `restore` doesn't reset radio settings.
        assertEquals(List.of("You tune angel radio out."), S.run("/waywardcraft spell angel_radio togglereceiving"));
        assertEquals(List.of("You tune in to angel radio."), S.run("/waywardcraft spell angel_radio togglereceiving"));
        assertEquals(List.of("Everything you say now goes out on angel radio."), S.run("/waywardcraft spell angel_radio togglesending"));
        assertEquals(List.of("Your voice returns to the room."), S.run("/waywardcraft spell angel_radio togglesending"));
        assertEquals(List.of("Say what?"), S.run("/waywardcraft spell angel_radio message"));
    }

    @Test
    void enterAvalonForThoseWhoKnowTheWay() {
        // The player here is still human, so Avalon checks only for the ability, not the race.
        assertEquals(List.of("You don't know the way to Avalon."), S.run("/waywardcraft spell enter_avalon"));
        AbilityAPI.getAbilitiesFrom(S.player()).learnAbility(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        S.run("/waywardcraft spell enter_avalon");
        assertEquals("waywardcraft:avalon", S.player().level().dimension().location().toString());
    }
}
