/*
 * Opens the mod's menu screens through the same server and client paths the game uses, then checks
 * the buttons each one lists: an empty-hand use on the relay block, RelayControl.showRule for a
 * container's label rule, a master's interaction with its construct, and the planner's client-side
 * use. The screen is read from the run and take output, whose first line holds the bracketed title
 * and the buttons separated by bars. All tests share one booted game, and restore() closes screens
 * and containers, empties the hand and turns the relay position back into air.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.storage.RelayControl;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Menu screens (the relay, the construct book) and the screens beside them: the label rule, the planner, the construct skills. */
class MenuScreenTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();
    /**
     * Only the relay test places a block here; restore() replaces it with air after every test.
     */
    static final BlockPos RELAY = new BlockPos(2, 64, 0);

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        MC.setScreen(null);
        START.player().closeContainer();
        START.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Flag 3 combines the neighbour-update and client-sync flags, so the client also sees the
        // relay disappear.
        START.player().serverLevel().setBlock(RELAY, Blocks.AIR.defaultBlockState(), 3);
        START.run("tick 1");
    }

    @Test
    void relayOpensItsTerminalAndALabelItsRuleScreen() {
        ServerPlayer p = START.player();
        p.serverLevel().setBlock(RELAY, WaywardBlocks.ENDER_RELAY.get().defaultBlockState(), 3);
        // useItemOn with an empty stack takes the server's block-use path, the way a right-click
        // on the relay's top face would.
        p.gameMode.useItemOn(p, p.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(RELAY), Direction.UP, RELAY, false));
        // take returns the output the use already produced, without running another command.
        assertEquals(List.of("[Ender Construct Relay] | Search | A-Z | Output filter | + | H"), START.take());
        // The sort button's label changes from A-Z to Most when clicked; the test clicks it once
        // more before closing the terminal.
        assertEquals(List.of("[Ender Construct Relay] | Search | Most | Output filter | + | H"), START.run("click A-Z"));
        START.run("click Most");
        MC.screen.keyPressed(256, 0, 0);
        RelayControl.showRule(p, RELAY); // what a storage label used on a container does
        assertEquals(List.of("[Storage Label] | Takes: Unsorted | Save | Cancel"), START.take());
        // Cancel closes the rule screen, which the output reports as [no screen].
        assertEquals(List.of("[no screen]"), START.run("click Cancel"));
    }

    @Test
    void mastersClickOpensTheConstructBookWhoseSkillsButtonOpensItsTree() {
        ServerPlayer p = START.player();
        ConstructEntity construct = WaywardEntities.CONSTRUCT.get().create(p.level());
        construct.moveTo(1.5, 64, 1.5, 0, 0);
        // The player is made master before the construct is added, so the interaction below is a
        // master's click.
        construct.setMaster(p.getUUID());
        p.level().addFreshEntity(construct);
        START.run("tick 1");
        p.interactOn(construct, InteractionHand.MAIN_HAND);
        // The » before Inventory shows the tab the book opens on; only the prefix is checked.
        assertTrue(START.take().get(0).startsWith("[Construct] | Skills | » Inventory | Orders | Friends"));
        assertTrue(START.run("click Friends").get(0).contains("» Friends"));
        START.run("click Skills");
        // Skills is checked by screen type rather than by output line.
        assertInstanceOf(io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen.class, MC.screen);
        // Removed here because restore() does not clear entities.
        construct.discard();
    }

    @Test
    void plannerUsedOnTheClientOpensThePlannerScreen() {
        START.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SCHEMATIC_PLANNER.get()));
        START.run("tick 1");
        MC.player.getMainHandItem().use(MC.level, MC.player, InteractionHand.MAIN_HAND); // the client's half of the use
        assertEquals(List.of("[Schematic Planner] | Files | Place | Materials | Builds | Open folder | Reload"), START.take());
        // Only the prefix is checked, since the rest of the Builds listing depends on which builds
        // exist.
        assertTrue(START.run("click Builds").get(0).startsWith("[Schematic Planner] | Files | Place | Materials | Builds"));
    }
}
