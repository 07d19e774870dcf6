/*
 * Drives one game, booted once for the class, through Reanimation's sneak-cast. With no
 * constructs, the key press shows only the list header. After one is raised, the list shows that
 * construct's orders panel, and a Guard click comes back as its new mode. The Skills button then
 * opens that construct's skill tree, where clicking a node spends its point. START.run sends a
 * command and returns the lines then shown, and START.take drains the lines shown since; every
 * test reuses the same player, so restore puts it and the world back afterwards.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen;
import io.github.gartetec.waywardcraft.client.screen.SkillView;
import io.github.gartetec.waywardcraft.construct.ConstructSkillTrees;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The construct list, opened by a sneak-cast Reanimation, its panel kept in step, its skill tree refreshed. */
class ConstructListScreenTest {
    /**
     * Booted when the class loads, with the --client and --op flags; every test and the restore
     * step share this one game and player.
     */
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();
    static final ResourceLocation REANIMATION = ResourceLocation.parse("waywardcraft:reanimation");

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.setScreen(null);
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        // Giving minus the current level brings the level to zero, whatever the cast left of the
        // ten levels given.
        p.giveExperienceLevels(-p.experienceLevel);
        // Discards every construct within 16 blocks of the player's block, so the next test's list
        // starts empty and its lookup within 8 blocks finds only a construct it raised itself.
        p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(p.blockPosition()).inflate(16)).forEach(ConstructEntity::discard);
        // Undoes the journal binding the test makes, from every slot.
        KeybindAPI.getDataFrom(p).unbindEverywhere(REANIMATION);
        START.run("tick 1");
    }

    @Test
    void sneakCastReanimationListsTheConstructsWhosePanelAndSkillTreeFollowTheServer() {
        ServerPlayer p = START.player();
        // Bind the spell to slot 1 in the journal; crouching, its key lists the constructs: none yet.
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.REANIMATION.get());
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        START.run("click   " + WaywardAbilities.REANIMATION.get().getName().getString());
        START.run("click Bind Slot 1");
        MC.screen.keyPressed(256, 0, 0);
        START.run("tick 1");
        // Crouching, the slot key opens the list; with nothing raised yet its only line is the
        // header.
        p.setShiftKeyDown(true);
        assertEquals(List.of("[Your Constructs]"), START.run("press key.waywardcraft.active_1"));
        MC.setScreen(null);
        p.setShiftKeyDown(false);
        // Raise one: remains in hand, the price paid, Reanimation spoken.
        p.setItemInHand(InteractionHand.MAIN_HAND, FleshItems.remains(
                FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of()));
        // Ten levels and 50 energy cover the price the command cast takes.
        p.giveExperienceLevels(10);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        assertTrue(START.run("/waywardcraft spell reanimation").contains("It gets up, and looks to you."));
        // The first construct found near the player is the one just raised, since restore cleared
        // the area.
        ConstructEntity c = p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(p.blockPosition()).inflate(8)).get(0);
        START.run("tick 1");
        // Clears the cooldown the command cast just set, so the crouching key press below is not
        // refused on that account.
        SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(REANIMATION), 0);
        p.setShiftKeyDown(true);
        String name = c.getName().getString();
        List<String> shown = START.run("press key.waywardcraft.active_1");
        // The panel line joins the header, the construct's name and its Orders section; the last
        // shown line is checked, with the whole list as the failure message.
        assertTrue(shown.get(shown.size() - 1).startsWith("[Your Constructs] | » " + name + " | » Orders"), shown.toString());
        // A freshly raised construct is in Follow mode.
        assertTrue(shown.get(shown.size() - 1).contains("Mode: Follow"));
        // An action the panel sends comes back as the construct's new orders.
        List<String> guarded = START.run("click Guard here");
        // The first line is the reply naming the construct; the second is the panel redrawn with
        // the Guard mode.
        assertEquals(name + " will guard this spot.", guarded.get(0));
        assertTrue(guarded.get(1).contains("Mode: Guard"), guarded.toString());
        // Its skill tree opens on the server's reply, and a learned node is refreshed into it.
        c.skills().addPoints(ConstructSkillTrees.POINTS, 1);
        START.run("click Skills");
        // assertInstanceOf fails first if another screen opened; the cast then needs the view to
        // belong to a construct.
        SkillView.Construct view = (SkillView.Construct) assertInstanceOf(SkillTreeScreen.class, MC.screen).view();
        assertEquals(c.getUUID(), view.id);
        assertEquals(1, view.points(view.trees().get(0)));
        clickNode(0, 0); // work_speed, the first root, at the board's top-left
        // take drains what was shown after the click; its first line is the learn message naming
        // the node.
        assertTrue(START.take().get(0).endsWith(" learns Quick Hands."));
        assertTrue(view.skills.isUnlocked(ConstructSkillTrees.TREE, "work_speed"));
        assertEquals(0, view.points(view.trees().get(0)));
    }

    /** The node at (x, y) of the construct tree, whose nodes span 0..80 by 0..120, centred on the board as the screen does. */
    private static void clickNode(int x, int y) {
        // The window is the screen less a 10-pixel margin on each side, capped at 380 by 240.
        int winW = Math.min(MC.screen.width - 20, 380), winH = Math.min(MC.screen.height - 20, 240);
        // Canvas top-left: the centred window plus a 9-pixel inset, and vertically 22 and a
        // further 28.
        int canvasX = (MC.screen.width - winW) / 2 + 9, canvasY = (MC.screen.height - winH) / 2 + 22 + 28;
        // ox and oy centre the node span, 80 by 120 with 26 added to each, in the canvas left by
        // the frame's margins; Math.round takes halves upward.
        long ox = Math.round((winW - 18 - (80 + 26)) / 2.0), oy = Math.round((winH - 22 - 28 - 9 - (120 + 26)) / 2.0);
        // On a 400 by 260 screen: winW 380, winH 240, canvasX 19, canvasY 60, ox round(256 / 2.0)
        // = 128, oy round(35 / 2.0) = 18, so node (0, 0) is pressed at (160, 91), 13 pixels into
        // its cell.
        double mx = canvasX + ox + x + 13, my = canvasY + oy + y + 13;
        // Press and release at the same point make one whole click.
        MC.screen.mouseClicked(mx, my, 0);
        MC.screen.mouseReleased(mx, my, 0);
    }
}
