/*
 * Checks tab completion for the /waywardcraft commands by asking the server's Brigadier
 * dispatcher, as the host does, and checks the spell list of a caster who has learned a spell. The
 * complete helper turns each suggestion into the full line it would produce. The tests cover spell
 * names for an operator and for a non-operator, per-slot spell arguments, and debug categories.
 * Restore forgets every spell the player learned and drains output.
 */
package io.github.gartetec.waywardcraft.command;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tab completion the /waywardcraft commands declare, and the spell list of a caster who knows spells. */
class WaywardCommandsMoreTest {
    private final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        // Walks a copy of the known spells, so forgetting one does not change the collection being
        // iterated.
        List.copyOf(SpellAPI.getSpellsFrom(s.player()).getKnownSpells()).forEach(SpellAPI.getSpellsFrom(s.player())::forget);
        s.take();
    }

    /** What tab completion offers for the typed line, each as the line it would complete to (as the host asks the dispatcher). */
    private List<String> complete(ServerPlayer p, String typed) {
        CommandDispatcher<CommandSourceStack> d = s.server.getCommands().getDispatcher();
        return d.getCompletionSuggestions(d.parse(typed, p.createCommandSourceStack())).join().getList().stream()
                .map(x -> x.apply(typed)).toList();
    }

    @Test
    void spellNamesOfferedAreTheChatSpells() {
        List<String> all = complete(s.player(), "waywardcraft spell ");
        for (String id : List.of("list", "tracking", "localization", "dream_walk", "prayer", "long_teleport", "angel_radio", "exorcism"))
            assertTrue(all.contains("waywardcraft spell " + id), id + " in " + all);
        // Pyrokinesis is a keyed spell, so it is never suggested even to an operator who sees
        // every chat spell.
        assertFalse(all.contains("waywardcraft spell pyrokinesis"), all.toString()); // keyed, never typed

        // one who is no operator sees only the chat spells it knows
        ServerPlayer bob = new ServerPlayer(s.server, s.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Bob3".getBytes(StandardCharsets.UTF_8)), "Bob3"), ClientInformation.createDefault());
        // Bob3 joins without operator rights. Its UUID is derived from "OfflinePlayer:" plus the
        // name, as an offline-mode id would be.
        s.server.getPlayerList().placeNewPlayer(bob);
        try {
            SpellAPI.learn(bob, WaywardSpells.TRACKING.get());
            SpellAPI.learn(bob, WaywardSpells.PYROKINESIS.get());
            // Of the two spells learned, only tracking is a chat spell, so Bob3 is offered list
            // and tracking, in that order.
            assertEquals(List.of("waywardcraft spell list", "waywardcraft spell tracking"), complete(bob, "waywardcraft spell "));
        } finally {
            // The player is taken off the list in finally so it does not stay for later tests.
            s.server.getPlayerList().remove(bob);
        }
    }

    @Test
    void spellArgumentsAreOfferedBySlot() {
        // The partial "pL" matches the online name Player without regard to case.
        assertEquals(List.of("waywardcraft spell tracking Player"), complete(s.player(), "waywardcraft spell tracking pL"));
        // Tracking takes one argument, so once the name and a space are typed nothing more is
        // offered.
        assertEquals(List.of(), complete(s.player(), "waywardcraft spell tracking Player "));     // past its one slot
        List<String> prayer = complete(s.player(), "waywardcraft spell prayer ");
        // Prayer offers each online player and "all". The result is sorted before comparing, so
        // the order of suggestions does not matter.
        assertEquals(List.of("waywardcraft spell prayer Player", "waywardcraft spell prayer all"), prayer.stream().sorted().toList());
        s.player().moveTo(12.5, 64, -7.5);
        // From 12.5, 64, -7.5 the offered coordinates are the block position, and -7.5 rounds down
        // to -8.
        assertEquals(List.of("waywardcraft spell long_teleport 12 64 -8"), complete(s.player(), "waywardcraft spell long_teleport "));
        // After a digit has been typed, no coordinate triple is offered any more.
        assertEquals(List.of(), complete(s.player(), "waywardcraft spell long_teleport 1"));
        s.player().moveTo(0.5, 64, 0.5);
        assertEquals(List.of("waywardcraft spell angel_radio togglereceiving", "waywardcraft spell angel_radio togglesending"),
                complete(s.player(), "waywardcraft spell angel_radio TOG").stream().sorted().toList());
        // An unknown spell name gets no argument suggestions.
        assertEquals(List.of(), complete(s.player(), "waywardcraft spell nosuch "));
    }

    @Test
    void debugCategoriesAreOffered() {
        List<String> on = complete(s.player(), "waywardcraft debug on ");
        assertTrue(on.contains("waywardcraft debug on all"), on.toString());
        assertTrue(on.contains("waywardcraft debug on spells"), on.toString());
        // Categories are offered by path only, so no suggestion contains a namespace colon.
        assertTrue(on.stream().allMatch(x -> !x.contains(":")), on.toString()); // only this mod's, by path
    }

    @Test
    void spellListShowsKnownSpellsWithCategoryAndLevel() {
        SpellAPI.learn(s.player(), WaywardSpells.TRACKING.get());
        // After the word "tracking" the line shows the category and then the level, which is 2.
        assertEquals(List.of("Known spells:", " - tracking  tracking lvl 2"), s.run("/waywardcraft spell list"));
    }
}
