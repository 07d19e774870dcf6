/*
 * Checks how the spell command treats its arguments: a numeric warding level outside one to six is
 * clamped, a word level such as "high" maps to a number, and scrying fails quietly on a warded or
 * unknown player. A second player named Hidden joins the server to hold the ward, while the shared
 * "Player" does the scrying. Restore refills energy and clears cooldowns, so each test reads its
 * costs from a full bar.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.warding.WardingAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Typed spell arguments out of range, unknown names, and a ward against scrying. */
class SpellArgumentsTest {
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    @Test
    void wardingLevelIsClampedToOneToSix() {
        ServerPlayer p = S.player();
        // A requested level of 9 comes back as level 6, and the drop from 100 to 70 is the 30
        // energy that level 6 costs.
        assertEquals(List.of("You are warded against scrying (level 6, 30 minutes)."), S.run("/waywardcraft spell localization_warding 9"));
        assertEquals(70, EnergyAPI.getEnergy(p), 0.01);                       // 5 a level
        // Cooldown cleared and energy refilled so the second cast is priced on its own: "high"
        // gives level 3, which costs 15.
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.LOCALIZATION_WARDING.get(), 0);
        EnergyAPI.getEnergyFrom(p).setEnergy(100);
        assertEquals(List.of("You are warded against scrying (level 3, 30 minutes)."), S.run("/waywardcraft spell localization_warding high"));
        assertEquals(85, EnergyAPI.getEnergy(p), 0.01);
    }

    @Test
    void scryingAWardedOrUnknownPlayerFindsNothing() {
        // The UUID is derived from the name the way offline-mode servers do it. placeNewPlayer
        // adds Hidden to the player list so localization can find it by name.
        ServerPlayer hidden = new ServerPlayer(S.server, S.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Hidden".getBytes(StandardCharsets.UTF_8)), "Hidden"),
                ClientInformation.createDefault());
        S.server.getPlayerList().placeNewPlayer(hidden);
        try {
            SpellAPI.learn(hidden, WaywardSpells.LOCALIZATION_WARDING.get());        // from its skill tree
            // Hidden casts through its own command source, so the ward lands on Hidden and not on
            // the shared player. A level-6 ward then blocks localization cast at level 3.
            S.server.getCommands().performPrefixedCommand(hidden.createCommandSourceStack(), "/waywardcraft spell localization_warding 6");
            assertNotNull(WardingAPI.findBlockingWard(hidden, WaywardSpells.LOCALIZATION.get(), 3));
            List<String> out = S.run("/waywardcraft spell localization Hidden");
            // The reply is a single line that gives no position.
            assertEquals(1, out.size(), out.toString());
            assertFalse(out.get(0).contains(" is at "), out.toString());
            assertEquals(100, EnergyAPI.getEnergy(S.player()), 0.01);              // a warded target costs nothing
            // Cleared so the attempt on an unknown name is refused for the name, not for the
            // cooldown.
            SpellAPI.getSpellsFrom(S.player()).setCooldown(WaywardSpells.LOCALIZATION.get(), 0);
            out = S.run("/waywardcraft spell localization Nobody");
            assertFalse(out.stream().anyMatch(l -> l.contains(" is at ")), out.toString());
        } finally {
            // Done in finally, so Hidden leaves the server even when an assertion fails and never
            // shows up in later tests.
            S.server.getPlayerList().remove(hidden);
        }
    }
}
