/*
 * Tests how leg parts placed on one floor cell build a flesh body and its invisible part blocks.
 * Both tests stand the player three blocks south of a fixed floor cell and use leg items made from
 * the player's own remains on the UP face. `stackLegs` raises the hit point 0.75 per leg, so each
 * leg stands on the one below. `restore` then clears the block region, discards non-player
 * entities, drops sneak and held items and sends the player back to the origin, so no test sees
 * another's flesh. The first test mines the part block over the body; the second places a leg
 * where it would reach a third cell up.
 */
package io.github.gartetec.waywardcraft.flesh;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The invisible part blocks a body spreads over: mining one, and a part placed on a cell's edge. */
class FleshPartTest {
    /**
     * Each test gets a fresh instance, so these fields are read again per test, after the static
     * `join` has run once for the class.
     */
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();
    /**
     * The floor cell's top face is at y 64, the height `use` aims at, and `restore` clears y 64 to
     * 70 around it while leaving the floor itself in place.
     */
    final BlockPos floor = new BlockPos(-36, 63, 36);

    @BeforeAll
    static void join() {
        Start.boot("--op");
        // Sends the race and name choices before any test runs.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Flag 3 both updates neighbours and sends the change to clients; the box spans six blocks
        // each way from the floor column.
        for (BlockPos at : BlockPos.betweenClosed(-42, 64, 30, -30, 70, 42)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        // Removes dropped items and other entities but keeps players; the mining test lists every
        // item entity within 30 blocks, so leftovers would spoil it.
        level.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(30), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    /** Uses what is in hand on the given face of a cell at the given point, standing south of the floor cell. */
    void use(ItemStack held, BlockPos cell, Vec3 at, Direction face) {
        // Yaw 180 faces north, toward the floor cell, and pitch 30 looks down at it.
        p.teleportTo(level, floor.getX() + 0.5, 64, floor.getZ() + 3.5, 180, 30);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit result is built by hand, so the hit point may lie in a different cell than
        // `cell`; `stackLegs` relies on that to aim at a leg's top inside the cell below it.
        p.gameMode.useItemOn(p, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, cell, false));
    }

    ItemStack leg() {
        // Lays the player's own remains facing north, keeps only the right leg and turns it into
        // an item; `orElseThrow` fails the test if the layout has no right leg.
        return FleshItems.itemFor(FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false).stream()
                .filter(x -> x.part() == BodyPart.RIGHT_LEG).findFirst().orElseThrow());
    }

    FleshBlockEntity fleshAt(BlockPos at) {
        // Returns null when the cell holds no flesh entity, so a test that reads it then fails
        // with a NullPointerException.
        return level.getBlockEntity(at) instanceof FleshBlockEntity be ? be : null;
    }

    /** Legs stood upright one on another on the floor cell, each 12 pixels tall. */
    void stackLegs(int n) {
        // Sneak is held for every placement and released afterwards.
        p.setShiftKeyDown(true);
        double top = 64;
        // A leg is 12 pixels, that is 0.75 of a block, so with n = 2 the hit points are at y 64
        // and 64.75.
        for (int i = 0; i < n; i++, top += 0.75) {
            Vec3 at = new Vec3(floor.getX() + 0.5, top, floor.getZ() + 0.5);
            // After the first leg, the aimed cell is the one holding the point just under the
            // current top: for i = 1, top 64.75 gives y 64 (the body cell); for i = 3, top 66.25
            // gives y 66.
            use(leg(), i == 0 ? floor : BlockPos.containing(at.x, top - 0.01, at.z), at, Direction.UP);
        }
        p.setShiftKeyDown(false);
    }

    @Test
    void miningAPartBlockTakesOneLooseLegAndLeavesTheRest() {
        // The body cell is the one over the floor; legs at 0 to 0.75 and 0.75 to 1.5 put the
        // second leg's top half in y 65.
        stackLegs(2); // the second leg reaches into the cell above: a part block
        BlockPos master = floor.above();
        assertTrue(level.getBlockState(master.above()).is(WaywardBlocks.FLESH_PART.get()));
        // The player is set back three blocks south, now with yaw 0, facing south.
        p.teleportTo(level, floor.getX() + 0.5, 64, floor.getZ() + 3.5, 0, 0); // turned away: the last part comes off
        p.gameMode.destroyBlock(master.above());
        // One part is left, and its box starts at the cell's floor.
        assertEquals(1, fleshAt(master).parts().size());
        assertEquals(0, fleshAt(master).parts().get(0).box().minY, 0.01, "the lower leg stays");
        assertTrue(level.getBlockState(master.above()).isAir());
        // Exactly one item entity is in range, and it is a right leg.
        assertEquals(List.of(BodyPart.RIGHT_LEG), level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(30)).stream()
                .map(e -> FleshItems.partOf(e.getItem()).part()).toList());
    }

    @Test
    void aPartTooFarFromItsBodyOnACellEdgeStartsANewBodyInTheNextCell() {
        // Four legs reach 4 × 0.75 = 3.0, the top of the cell at y 66.
        stackLegs(4); // the last one's top is the top of the cell two above the body's
        BlockPos master = floor.above();
        p.setShiftKeyDown(true);
        assertEquals(4, fleshAt(master).parts().size());
        BlockPos edge = master.above(2);
        // The hit is at y 67 on the UP face of y 66; a leg there would span 3.0 to 3.75 above the
        // body cell, into y 67.
        use(leg(), edge, new Vec3(floor.getX() + 0.5, 67, floor.getZ() + 0.5), Direction.UP); // a fifth would reach three above
        // The body still has four parts, so the fifth leg did not join it.
        assertEquals(4, fleshAt(master).parts().size());
        FleshBlockEntity next = fleshAt(edge.above());
        assertEquals(List.of(BodyPart.RIGHT_LEG), next.parts().stream().map(FleshPart::part).toList());
        // The new body at y 67 holds only that leg, with its box starting at minY 0.
        assertEquals(0, next.parts().get(0).box().minY, 0.01, "stands on the cell's floor");
    }
}
