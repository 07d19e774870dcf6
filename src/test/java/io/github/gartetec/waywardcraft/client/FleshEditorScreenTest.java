/*
 * Lays the player's remains on a floor block next to spawn, then copies the master block and its
 * block entity data to the client level by hand. The outline test posts highlight events and
 * checks that one aimed at a body part is cancelled, while one past the body is not. The editor
 * test shows that sneak-using an empty hand opens the flesh editor, that Take needs a blade and
 * then hands one part over, and that Belongings opens the chest screen. Both tests share the boot,
 * so restore clears the blocks around the floor on server and client, closes screens and
 * containers, and returns the player to spawn.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.client.screen.BelongingsScreen;
import io.github.gartetec.waywardcraft.client.screen.FleshEditorScreen;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.flesh.FleshStructure;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The flesh editor, opened by sneak-using an empty hand on laid-out remains, its Take, and the belongings chest it opens; the aimed part's outline. */
class FleshEditorScreenTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();
    /**
     * The block the remains are laid on; restore clears x and z within 3 of it, from 1 to 3 blocks
     * above.
     */
    static final BlockPos FLOOR = new BlockPos(3, 63, 8);

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.setScreen(null);
        p.closeContainer();
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        // Both levels are cleared, because layOutRemains writes the master block into the client
        // level directly.
        BlockPos.betweenClosed(FLOOR.offset(-3, 1, -3), FLOOR.offset(3, 3, 3)).forEach(b -> {
            p.serverLevel().setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            MC.level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        });
        p.teleportTo(0.5, 64, 0.5);
        START.run("tick 1");
    }

    /** Remains laid out on the floor by the player, who faces them; the client is sent their block. Returns the master. */
    static BlockPos layOutRemains() {
        ServerPlayer p = START.player();
        ServerLevel level = p.serverLevel();
        // The player stands 1.5 blocks east of FLOOR's column, pitched 30 degrees down.
        p.teleportTo(level, 4.5, 64, 8.5, 90, 30); // facing west
        p.setItemInHand(InteractionHand.MAIN_HAND, FleshItems.remains(
                FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of()));
        // Aimed at the top face of FLOOR: its centre raised half a block.
        p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(FLOOR).add(0, 0.5, 0), Direction.UP, FLOOR, false));
        // The master is looked up from the block above the floor, where the remains now lie.
        BlockPos master = FleshStructure.master(level, FLOOR.above());
        // What the chunk update brings the client (the stand-in host sends no blocks): the body's master block and its data.
        MC.level.setBlock(master, level.getBlockState(master), 3);
        // Loading the server block entity's update tag gives the client block entity the body's
        // parts.
        MC.level.getBlockEntity(master).loadWithComponents(level.getBlockEntity(master).getUpdateTag(level.registryAccess()), level.registryAccess());
        START.run("tick 1");
        return master;
    }

    @Test
    void theOutlineIsThePartUnderTheCrosshairInsteadOfTheBlocks() {
        BlockPos master = layOutRemains();
        FleshBlockEntity body = (FleshBlockEntity) MC.level.getBlockEntity(master);
        Camera camera = new Camera();
        camera.setup(MC.player, 1F);
        // Part boxes are scaled by 1/16 to turn them into blocks, then offset from the master's
        // corner to give a world point on the first part's centre.
        Vec3 onPart = Vec3.atLowerCornerOf(master).add(body.parts().get(0).box().getCenter().scale(1 / 16.0));
        assertTrue(highlight(camera, master, onPart));
        assertFalse(highlight(camera, master, new Vec3(4.5, 64, 12.5))); // past the body: the world's own outline
    }

    /** Whether the host's block outline for that hit is replaced. */
    private static boolean highlight(Camera camera, BlockPos pos, Vec3 at) {
        // Posts the block highlight event on the NeoForge bus with a hit on pos at the given
        // point; a cancelled event means a listener took over the outline.
        return NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(null, camera, new BlockHitResult(at, Direction.UP, pos, false),
                DeltaTracker.ONE, new PoseStack(), MC.renderBuffers().bufferSource())).isCanceled();
    }

    @Test
    void sneakUsingLaidOutRemainsOpensTheEditorWhoseButtonsTakeAPartAndOpenTheBelongings() {
        ServerPlayer p = START.player();
        ServerLevel level = p.serverLevel();
        BlockPos master = layOutRemains();
        FleshBlockEntity body = (FleshBlockEntity) level.getBlockEntity(master);
        // The part count before Take, compared with the count after it.
        int parts = body.parts().size();
        // Drains earlier messages, so the later run results hold only what the steps below cause.
        START.take();
        // Not sneaking, an empty hand only asks whose it is; sneaking, the editor opens.
        p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(master), Direction.UP, master, false));
        assertFalse(MC.screen instanceof FleshEditorScreen);
        p.setShiftKeyDown(true);
        p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(master), Direction.UP, master, false));
        // Drains the lines the opening produced before the editor's buttons are clicked.
        START.take();
        assertInstanceOf(FleshEditorScreen.class, MC.screen);
        START.run("tick 1");
        // A whole body wants a blade in hand.
        assertEquals(List.of("A whole body needs a blade to cut."), START.run("click Take"));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        START.run("tick 1");
        START.run("click Take");
        START.run("tick 1");
        assertEquals(parts - 1, body.parts().size());
        // The sword and the cut part are the two non-empty stacks.
        assertEquals(2, p.getInventory().items.stream().filter(i -> !i.isEmpty()).count(), "the part is handed over");
        // Taking a part leaves the editor open.
        assertInstanceOf(FleshEditorScreen.class, MC.screen);
        START.run("click Belongings");
        assertInstanceOf(BelongingsScreen.class, MC.screen);
    }
}
