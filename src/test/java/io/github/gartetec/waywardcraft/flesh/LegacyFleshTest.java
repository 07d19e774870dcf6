/*
 * Tests that blocks of the old body system become flesh. Each test puts an old block in the world,
 * then sets a block entity built by hand as if loaded from a chunk, runs one tick and scans the
 * test region for the first flesh entity. The limb test checks the part and its source; the
 * remains test checks that the death owner and id carry over. `restore` sets the 9 by 4 by 9
 * region around (30, 64, 30) back to air.
 */
package io.github.gartetec.waywardcraft.flesh;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.block.LimbBlockEntity;
import io.github.gartetec.waywardcraft.block.PlacedLimb;
import io.github.gartetec.waywardcraft.block.RemainsBodyBlock;
import io.github.gartetec.waywardcraft.block.RemainsBodyBlockEntity;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blocks of the old body system, once their chunk loads, become flesh. */
class LegacyFleshTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();

    @AfterEach
    void restore() {
        // Covers x and z 26 to 34 and y 64 to 67, the cells the old blocks and any flesh made from
        // them can occupy.
        for (BlockPos at : BlockPos.betweenClosed(26, 64, 26, 34, 67, 34)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        s.take();
    }

    /** The first flesh body found about the test spot. */
    FleshBlockEntity flesh() {
        // Scans the same region as `restore` and returns the first match in iteration order; it
        // returns null if no flesh is found, so a failed conversion shows up as a
        // NullPointerException in the test.
        for (BlockPos at : BlockPos.betweenClosed(26, 64, 26, 34, 67, 34))
            if (level.getBlockEntity(at) instanceof FleshBlockEntity be) return be;
        return null;
    }

    @Test
    void placedLimbsBecomeFleshWhenTheirBlockLoads() {
        BlockPos at = new BlockPos(30, 64, 30);
        BlockState state = WaywardBlocks.LIMBS.get().defaultBlockState();
        level.setBlock(at, state, 3);
        // `setBlockEntity` replaces the entity `setBlock` made, so the limb data comes only from
        // this object.
        LimbBlockEntity saved = new LimbBlockEntity(at, state); // as read from the chunk
        saved.add(new PlacedLimb(new LimbComponent(BodyPart.RIGHT_ARM, LimbSource.of(p)), Direction.UP, Direction.NORTH, 6, 0, 6));
        level.setBlockEntity(saved);
        // One tick is all the conversion is given.
        s.run("tick 1");
        assertFalse(level.getBlockState(at).is(WaywardBlocks.LIMBS.get()));
        FleshBlockEntity flesh = flesh();
        // The converted body holds exactly the one placed arm.
        assertEquals(1, flesh.parts().size());
        assertEquals(BodyPart.RIGHT_ARM, flesh.parts().get(0).part());
        assertEquals("Player", flesh.parts().get(0).source().name());
    }

    @Test
    void aRemainsBodyBecomesAFleshBodyOfTheSameDeathWhenLoaded() {
        BlockPos head = new BlockPos(30, 64, 30);
        BlockState state = WaywardBlocks.REMAINS_BODY.get().defaultBlockState()
                .setValue(RemainsBodyBlock.PART, BedPart.HEAD).setValue(RemainsBodyBlock.FACING, Direction.NORTH);
        level.setBlock(head, state, 3);
        // The foot half lies south of the head, as the two halves of a bed facing north do.
        level.setBlock(head.south(), state.setValue(RemainsBodyBlock.PART, BedPart.FOOT), 3);
        RemainsBodyBlockEntity saved = new RemainsBodyBlockEntity(head, state);
        // Stores the owner's UUID, the death id and the player's body; the assertions below read
        // the first two back from the flesh parts.
        saved.set(p.getUUID(), "an-old-death", RemainsBody.of(p, false));
        level.setBlockEntity(saved);
        s.run("tick 1");
        assertFalse(level.getBlockState(head).getBlock() instanceof RemainsBodyBlock);
        assertFalse(level.getBlockState(head.south()).getBlock() instanceof RemainsBodyBlock);
        FleshBlockEntity body = flesh();
        assertTrue(body.isBody());
        // `deathOf` gets the death from the parts list, so owner and id must survive the
        // conversion.
        assertEquals(p.getUUID(), FleshItems.deathOf(body.parts()).ownerUuid());
        assertEquals("an-old-death", FleshItems.deathOf(body.parts()).deathId());
    }
}
