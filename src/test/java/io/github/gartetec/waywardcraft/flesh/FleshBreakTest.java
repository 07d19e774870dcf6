/*
 * Checks breaking and picking flesh blocks, and the conversion of old remains skull blocks into
 * flesh. Tests place single parts of a north-heading laid body onto the floor cell by hand, find
 * the flesh block entity by scanning the box above the floor, and aim the player straight down at
 * a part's centre. They then break the block or ask for its pick item, and read the parts left and
 * the items dropped. join picks a race and a name once for the class; restore returns the player
 * to survival and clears the area.
 */
package io.github.gartetec.waywardcraft.flesh;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.block.RemainsSkullBlockEntity;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mining flesh takes the part looked at (a body comes off whole), picking it names the part; old remains skulls load as flesh. */
class FleshBreakTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();
    /**
     * Parts are placed on top of this cell, so the flesh sits at y 64, inside the scanned box.
     */
    final BlockPos floor = new BlockPos(36, 63, -36);

    @BeforeAll
    static void join() {
        Start.boot("--op");
        // Sent through PacketDistributor as from the client, once before any test places flesh.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The box reaches six blocks around the floor on x and z and covers y 64 to 68; flag 3
        // notifies neighbours and clients.
        for (BlockPos at : BlockPos.betweenClosed(30, 64, -42, 42, 68, -30)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        // Players are kept out of the discard so the test player stays.
        level.getEntitiesOfClass(Entity.class, area(), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    AABB area() {
        // The floor cell grown by 12 each way, wider than the cleared box, so scattered drops are
        // caught.
        return new AABB(floor).inflate(12);
    }

    /**
     * Returns the first flesh block entity in scan order, or null when there is none, which tests
     * assert after the last part breaks.
     */
    FleshBlockEntity flesh() {
        for (BlockPos at : BlockPos.betweenClosed(30, 64, -42, 42, 68, -30))
            if (level.getBlockEntity(at) instanceof FleshBlockEntity be) return be;
        return null;
    }

    List<BodyPart> parts() {
        // Parts come in their stored order, which follows the order of placement.
        return flesh().parts().stream().map(FleshPart::part).toList();
    }

    /** A loose part of a laid body, placed by hand on the floor cell, standing south of it. */
    void place(BodyPart part) {
        // Takes the one part out of a body laid heading north and makes it an item.
        ItemStack held = FleshItems.itemFor(FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false).stream()
                .filter(x -> x.part() == part).findFirst().orElseThrow());
        // Stands three blocks south of the floor cell, yaw 180 facing north, pitch 30 looking down
        // at it.
        p.teleportTo(level, floor.getX() + 0.5, 64, floor.getZ() + 3.5, 180, 30);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit is on the top face of the floor block, half a block above its centre.
        p.gameMode.useItemOn(p, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        // Empties the hand so no leftover stack is used by a later step.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Looks straight down onto the part from just above it. */
    Vec3 lookDownOn(BodyPart part) {
        FleshBlockEntity be = flesh();
        // The centre is in sixteenths of a block, relative to the block's lower corner.
        Vector3f c = be.parts().stream().filter(x -> x.part() == part).findFirst().orElseThrow().centre();
        // Divides by 16 to get blocks: a centre of (8, 2, 4) becomes offsets 0.5, 0.125 and 0.25.
        Vec3 at = Vec3.atLowerCornerOf(be.getBlockPos()).add(c.x / 16, c.y / 16, c.z / 16);
        // The eye ends 0.6 above the part's centre, and pitch 90 looks straight down.
        p.teleportTo(level, at.x, at.y + 0.6 - p.getEyeHeight(), at.z, 0, 90);
        return at;
    }

    List<ItemStack> dropped() {
        return level.getEntitiesOfClass(ItemEntity.class, area()).stream().map(ItemEntity::getItem).toList();
    }

    @Test
    void miningLooseFleshTakesThePartLookedAt() {
        place(BodyPart.RIGHT_LEG);
        place(BodyPart.LEFT_LEG);
        assertEquals(List.of(BodyPart.RIGHT_LEG, BodyPart.LEFT_LEG), parts());
        Vec3 at = lookDownOn(BodyPart.RIGHT_LEG);
        // Breaks the cell holding the aimed point, which is the part the player is looking at.
        p.gameMode.destroyBlock(BlockPos.containing(at));
        assertEquals(List.of(BodyPart.LEFT_LEG), parts());
        // Only the aimed part drops, as one item.
        assertEquals(List.of(BodyPart.RIGHT_LEG), dropped().stream().map(i -> FleshItems.partOf(i).part()).toList());
    }

    @Test
    void unaimedMiningTakesTheLastPartAndCreativeMiningDropsNothing() {
        place(BodyPart.RIGHT_LEG);
        place(BodyPart.LEFT_LEG);
        BlockPos at = flesh().getBlockPos();
        p.teleportTo(level, floor.getX() + 0.5, 64, floor.getZ() + 3.5, 0, 0); // turned away from the flesh
        p.gameMode.destroyBlock(at);
        // With no part aimed at, the last one placed (LEFT_LEG) goes and RIGHT_LEG stays.
        assertEquals(List.of(BodyPart.RIGHT_LEG), parts());
        assertEquals(List.of(BodyPart.LEFT_LEG), dropped().stream().map(i -> FleshItems.partOf(i).part()).toList());
        // Clears the survival drop so the creative check sees only new items.
        level.getEntitiesOfClass(ItemEntity.class, area()).forEach(Entity::discard);

        // In creative mode the breaks below must drop nothing.
        p.setGameMode(GameType.CREATIVE);
        p.gameMode.destroyBlock(flesh().getBlockPos()); // the last part takes the structure with it
        assertNull(flesh());
        // A fresh torso makes a new flesh block for a second creative break.
        place(BodyPart.TORSO);
        p.gameMode.destroyBlock(flesh().getBlockPos());
        assertNull(flesh());
        assertEquals(List.of(), dropped());
    }

    /** The middle-click pick the host asks the block for, aiming at the given point. */
    ItemStack pick(BlockPos cell, Vec3 at) {
        BlockState state = level.getBlockState(cell);
        // The hit point is passed in so the block can choose which part the pick gives.
        return state.getBlock().getCloneItemStack(state, new BlockHitResult(at, Direction.UP, cell, false), level, cell, p);
    }

    @Test
    void pickingAPartGivesThatPartAndPickingABodyGivesItsRemains() {
        place(BodyPart.RIGHT_LEG);
        place(BodyPart.LEFT_LEG);
        Vec3 at = lookDownOn(BodyPart.LEFT_LEG);
        assertEquals(BodyPart.LEFT_LEG, FleshItems.partOf(pick(BlockPos.containing(at), at)).part());
        place(BodyPart.TORSO);
        // Adding the torso to the two legs makes isBody report true.
        assertTrue(flesh().isBody());
        // A body picks as the remains item, even when aimed where the leg was.
        assertTrue(pick(flesh().getBlockPos(), at).is(WaywardItems.REMAINS_ITEM.get()));
    }

    @Test
    void anOldRemainsSkullLoadsAsAFleshHeadOfTheSameDeath() {
        BlockPos at = floor.above();
        // Rotation 4 of the skull's 16 steps.
        BlockState state = WaywardBlocks.REMAINS.get().defaultBlockState().setValue(SkullBlock.ROTATION, 4);
        level.setBlock(at, state, 3);
        RemainsSkullBlockEntity saved = new RemainsSkullBlockEntity(at, state); // as read from the chunk
        saved.setOwner(new ResolvableProfile(p.getGameProfile()));
        // Owner UUID and death id are stored under the keys the conversion reads.
        saved.getPersistentData().putUUID("remains_owner", p.getUUID());
        saved.getPersistentData().putString("remains_death_id", "an-old-death");
        level.setBlockEntity(saved);
        // One tick lets the conversion run.
        s.run("tick 1");
        assertFalse(level.getBlockState(at).is(WaywardBlocks.REMAINS.get()));
        FleshPart head = flesh().parts().get(0);
        assertEquals(List.of(BodyPart.HEAD), parts());
        // The source name comes from the owner's profile, which is named Player.
        assertEquals("Player", head.source().name());
        assertEquals(p.getUUID(), head.death().ownerUuid());
        assertEquals("an-old-death", head.death().deathId());
    }

    @Test
    void anUnownedWallSkullLoadsAsASkeletonHeadAgainstTheWall() {
        BlockPos at = floor.above();
        // A wall skull facing south, with no owner or death data set.
        level.setBlock(at, WaywardBlocks.REMAINS_WALL.get().defaultBlockState().setValue(WallSkullBlock.FACING, Direction.SOUTH), 3);
        s.run("tick 1");
        FleshPart head = flesh().parts().get(0);
        // An unowned skull falls back to a skeleton source.
        assertEquals("minecraft:skeleton", head.source().entityType().toString());
        // No death is linked when no death id was stored.
        assertNull(head.death());
        assertEquals(at, flesh().getBlockPos());
        assertEquals(4, head.centre().z, 0.01); // pushed back north, against the wall
    }
}
