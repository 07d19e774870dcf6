package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.waywardcraft.client.journal.JournalPages;
import io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen;
import io.github.gartetec.waywardcraft.client.screen.SkillView;
import io.github.gartetec.waywardcraft.example.Start;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import vazkii.patchouli.client.book.gui.GuiBookEntry;

/** The skill tree screen over the player's own trees, opened by the journal's "Skill trees" button: its tabs, unlock on click, drag to pan. */
class SkillBoardTest {
    // The journal's pages exist only with Patchouli, so it is installed as the host would.
    static final Start START = Start.boot("--client", "--op", "--with", "patchouli");
    static final Minecraft MC = START.minecraft();
    static final ResourceLocation ENDER = ResourceLocation.parse("waywardcraft:ender_storage");

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        MC.setScreen(null);
        START.run("/skilltree reset Player " + ENDER);
        START.run("/skilltree points Player " + ENDER + " -" + SkillAPI.getPoints(START.player(), ENDER));
        START.run("tick 1");
    }

    @Test
    void journalButtonOpensTheOwnBoardWhoseDragPansInsteadOfUnlocking() {
        START.run("/skilltree points Player " + ENDER + " 1");
        START.run("tick 1");
        // Patchouli shows the Species page of the journal at (20, 30); the player clicks its "Skill trees" button.
        JournalPages.SpeciesPage page = new JournalPages.SpeciesPage();
        page.onDisplayed(new GuiBookEntry(Component.literal("Journal")), 20, 30);
        assertTrue(page.mouseClicked(20 + 58, 30 + 146, 0));
        assertTrue(START.take().get(0).startsWith("[" + Component.translatable("akosevilskilltree.skill.screen.title").getString() + "]"));
        SkillTreeScreen board = assertInstanceOf(SkillTreeScreen.class, MC.screen);
        assertInstanceOf(SkillView.Own.class, board.view());
        // Its tabs are the trees open to a human player; the Ender Storage tab (nodes 0..40 by 0..40) centres that tree.
        var tabs = board.view().trees().stream().map(SkillTree::id).toList();
        assertEquals(Set.of(ENDER, ResourceLocation.parse("waywardcraft:human"), ResourceLocation.parse("waywardcraft:generic_magic")),
                Set.copyOf(tabs));
        SkillTree tree = SkillTreeManager.get(ENDER, false);
        int winW = Math.min(board.width - 20, 380), winH = Math.min(board.height - 20, 240);
        double tabX = (board.width - winW) / 2 + 9 + tabs.indexOf(ENDER) * 30 + 14, tabY = (board.height - winH) / 2 + 22 + 13;
        assertTrue(board.mouseClicked(tabX, tabY, 0));
        board.mouseReleased(tabX, tabY, 0);
        double x = (board.width - winW) / 2 + 9 + Math.round((winW - 18 - 66) / 2.0) + 13; // slots_1 at (0, 0)
        double y = (board.height - winH) / 2 + 22 + 28 + Math.round((winH - 59 - 66) / 2.0) + 13;
        // Pressing on slots_1 and dragging 40 right pans the board under the cursor: the release ends the pan, no unlock.
        board.mouseClicked(x, y, 0);
        assertTrue(board.mouseDragged(x + 40, y, 0, 40, 0));
        board.mouseReleased(x + 40, y, 0);
        START.run("tick 1");
        assertFalse(SkillAPI.isUnlocked(START.player(), tree, tree.skills().get("slots_1")));
        // slots_1 now sits 40 right (where slots_2, still hidden, was): a click there buys it.
        board.mouseClicked(x + 40, y, 0);
        board.mouseReleased(x + 40, y, 0);
        START.run("tick 1");
        assertTrue(SkillAPI.isUnlocked(START.player(), tree, tree.skills().get("slots_1")));
        assertEquals(0, SkillAPI.getPoints(START.player(), ENDER));
    }
}
