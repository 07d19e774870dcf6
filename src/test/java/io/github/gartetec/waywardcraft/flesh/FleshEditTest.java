/*
 * Checks the server's handling of the flesh editor's C2SFleshEditPayload: a laid body can be
 * moved, turned, bent, laid out, cut and given a part back, and edits out of range, on missing
 * parts or from too far away change nothing. Before each test the player lays whole remains on the
 * floor cell. edit sends one payload as from the client and returns the messages it caused. body()
 * finds the master block again each time, since an edit can move it.
 */
package io.github.gartetec.waywardcraft.flesh;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.network.C2SFleshEditPayload;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The flesh editor: what the client's edits (C2SFleshEdit) do to a laid body, and what they may not do. */
class FleshEditTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();
    /**
     * Bodies are laid on top of this cell, inside the box that body() scans.
     */
    final BlockPos floor = new BlockPos(20, 63, 20);

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    /** The player lays a body down on the floor in front of it, heading north. */
    @BeforeEach
    void layABody() {
        // Stands three blocks south, facing north and looking down.
        p.teleportTo(level, 20.5, 64, 23.5, 180, 30);
        // A remains item of the player's own body laid heading north, with no belongings.
        p.setItemInHand(InteractionHand.MAIN_HAND, FleshItems.remains(
                FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of()));
        p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        // The drained messages are shown if no body appeared.
        assertNotNull(body(), s.take().toString());
    }

    @AfterEach
    void restore() {
        // Closes an editor or belongings menu a test left open.
        p.closeContainer();
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Releases sneak, since sneak with an empty hand opens the editor.
        p.setShiftKeyDown(false);
        for (BlockPos at : BlockPos.betweenClosed(14, 64, 14, 26, 68, 26)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        level.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(20), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    /** The body, wherever its master block now stands (an edit may move it). */
    FleshBlockEntity body() {
        for (BlockPos at : BlockPos.betweenClosed(14, 64, 14, 26, 68, 26))
            if (level.getBlockEntity(at) instanceof FleshBlockEntity be) return be;
        return null;
    }

    /**
     * action is a FleshEditing constant, index is a part index or -1 for the whole body, and v
     * holds that edit's numbers.
     */
    List<String> edit(int action, int index, float... v) {
        PacketDistributor.sendToServer(C2SFleshEditPayload.of(body().getBlockPos(), action, index, v));
        return s.take();
    }

    /**
     * Returns -1 when the body has no such part.
     */
    int indexOf(BodyPart part) {
        List<FleshPart> parts = body().parts();
        for (int i = 0; i < parts.size(); i++) if (parts.get(i).part() == part) return i;
        return -1;
    }

    @Test
    void theEditorMovesTurnsTakesAddsAndLaysOutTheBody() {
        p.setShiftKeyDown(true); // sneak + empty hand opens the editor
        // consumesAction shows the editor opened.
        assertTrue(p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(body().getBlockPos()), Direction.UP, body().getBlockPos(), false)).consumesAction());
        p.setShiftKeyDown(false);

        AABB lying = body().worldBounds();
        // A move of 8 sixteenths along z is half a block, matching the move(0, 0, 0.5) expected
        // below.
        edit(FleshEditing.MOVE_ALL, -1, 0, 0, 8);
        assertEquals(lying.move(0, 0, 0.5), body().worldBounds());
        // A 90-degree turn about y swaps the x and z sizes.
        edit(FleshEditing.TURN_ALL, -1, 0, 90, 0);
        AABB turned = body().worldBounds();
        assertEquals(lying.getXsize(), turned.getZsize(), 1e-4);
        assertEquals(lying.getZsize(), turned.getXsize(), 1e-4);
        int arm = indexOf(BodyPart.RIGHT_ARM);
        FleshPart straight = body().parts().get(arm);
        // Bends the right arm 45 degrees.
        edit(FleshEditing.BEND, arm, 0, 45);
        FleshPart bent = body().parts().get(arm);
        assertNotEquals(straight, bent);
        edit(FleshEditing.LAY_OUT, -1); // straightened, lying where it heads
        assertNotEquals(bent, body().parts().get(indexOf(BodyPart.RIGHT_ARM)));
        // Laying out keeps the turned footprint and height.
        assertEquals(turned.getXsize(), body().worldBounds().getXsize(), 1e-4);
        assertEquals(turned.getYsize(), body().worldBounds().getYsize(), 1e-4);

        int parts = body().parts().size();
        // An iron sword serves as the blade that cutting a whole body needs.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        edit(FleshEditing.TAKE, indexOf(BodyPart.LEFT_LEG));
        assertEquals(parts - 1, body().parts().size());
        // The cut leg lands in the inventory as a part item.
        ItemStack leg = p.getInventory().items.stream().filter(i -> FleshItems.partOf(i) != null).findFirst().orElseThrow();
        assertEquals(BodyPart.LEFT_LEG, FleshItems.partOf(leg).part());

        // The hand gets a copy and the inventory stack is emptied, so only one leg is held.
        p.setItemInHand(InteractionHand.MAIN_HAND, leg.copy());
        leg.setCount(0);
        // The index names the part to add beside.
        edit(FleshEditing.ADD, indexOf(BodyPart.RIGHT_LEG));
        assertEquals(parts, body().parts().size());
        assertTrue(p.getMainHandItem().isEmpty()); // the part was spent
    }

    @Test
    void theEditorRefusesWhatItMayNotDo() {
        List<FleshPart> laid = List.copyOf(body().parts());
        assertEquals(List.of("A whole body needs a blade to cut."), edit(FleshEditing.TAKE, 0)); // a whole body wants a blade
        assertEquals(List.of("Hold a body part to add it."), edit(FleshEditing.ADD, 0));
        // A move of 65 sixteenths is refused without a message, while 8 was accepted above.
        assertEquals(List.of(), edit(FleshEditing.MOVE_ALL, -1, 0, 0, 65)); // too far in one step
        // 91 degrees is refused, while 45 was accepted above.
        assertEquals(List.of(), edit(FleshEditing.BEND, 0, 0, 91)); // past a right angle
        // laid.size() is one past the last part's index.
        assertEquals(List.of(), edit(FleshEditing.SET_POSE, laid.size(), 0, 0, 0)); // no such part
        assertEquals(List.of(), edit(99, 0)); // no such edit
        // None of the refused edits changed the parts.
        assertEquals(laid, body().parts());

        // 34.5 is 14.5 blocks south of the floor at z 20.
        p.teleportTo(level, 20.5, 64, 34.5, 180, 0); // more than ten blocks off
        edit(FleshEditing.BELONGINGS, -1);
        // The belongings menu did not open from that distance.
        assertFalse(p.containerMenu instanceof BelongingsMenu);
        edit(FleshEditing.MOVE_ALL, -1, 0, 0, 8);
        // A move that was accepted near the body is refused from here.
        assertEquals(laid, body().parts());
    }
}
