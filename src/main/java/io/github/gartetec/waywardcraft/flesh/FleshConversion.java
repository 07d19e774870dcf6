/*
 * Turns placed limbs, remains body blocks and skulls into flesh parts measured in pixels from a
 * block origin. Each converter clears the old block or blocks to air, sending the change to
 * clients without neighbour updates. It then passes the parts to `settle`, which hands them to
 * `FleshStructure.apply`. If that does not return OK, the parts become dropped items instead: one
 * remains item when a torso is among them, otherwise one item per part. `later` defers work to the
 * next server tick.
 */
package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.block.PlacedLimb;
import io.github.gartetec.waywardcraft.block.RemainsBodyBlock;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.races.ghost.RemainsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Turns placed limbs, remains bodies and skulls in the world into flesh. */
public final class FleshConversion {
    /**
     * Static helpers only.
     */
    private FleshConversion() { }

    /**
     * Queues `r` as a task due on the next server tick. On a client level nothing is queued and
     * `r` never runs.
     */
    public static void later(Level level, Runnable r) {
        if (level instanceof ServerLevel server) {
            server.getServer().tell(new TickTask(server.getServer().getTickCount() + 1, r));
        }
    }

    /** A part turned by {@code turn} and moved so its box is centred on {@code centre}. */
    private static FleshPart centredAt(BodyPart part, LimbSource src, Quaternionf turn, Vector3f centre,
                                       @Nullable RemainsComponent death) {
        // Built at the origin only to measure its turned box, then shifted so that box's centre
        // lands on `centre`.
        FleshPart probe = FleshPart.oriented(part, src, new Vector3f(), turn, death, false);
        AABB b = probe.box();
        // Example: with `centre` at (8,8,8) and the probe box centred on (2,-3,1), the part is
        // moved by (6,11,7).
        return probe.at((float) (centre.x - b.getCenter().x), (float) (centre.y - b.getCenter().y),
                (float) (centre.z - b.getCenter().z));
    }

    /** The placed limbs, put where they were placed. */
    public static void fromLimbs(ServerLevel level, BlockPos pos, List<PlacedLimb> limbs) {
        List<FleshPart> parts = new ArrayList<>();
        for (PlacedLimb l : limbs) {
            Quaternionf turn = FleshLayout.basis(FleshLayout.dir(l.facing()), FleshLayout.dir(l.back()));
            int[] s = l.size();
            // The centre is the placed corner plus half the limb's size on each axis. For example,
            // x = 4 with a width of 8 gives a centre x of 8.
            parts.add(centredAt(l.limb().part(), l.limb().source(), turn,
                    new Vector3f(l.x() + s[0] / 2f, l.y() + s[1] / 2f, l.z() + s[2] / 2f), null));
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        settle(level, pos, parts, List.of());
    }

    /** A remains body, laid out lying or hanging as its block was; only acts on the head half. */
    public static void fromBody(ServerLevel level, BlockPos head, BlockState state,
                                @Nullable UUID owner, String deathId, RemainsBody body) {
        // Acts only on the head half of a remains body, so a two-block body is converted once, not
        // once per half.
        if (!(state.getBlock() instanceof RemainsBodyBlock block) || state.getValue(RemainsBodyBlock.PART) != BedPart.HEAD)
            return;
        Direction facing = state.getValue(RemainsBodyBlock.FACING);
        RemainsComponent death = owner == null ? null : new RemainsComponent(owner, deathId);
        // A wall body hangs, so its foot is the block below the head. A lying body's foot is the
        // block behind the head, opposite its facing.
        BlockPos foot = block.onWall() ? head.below() : head.relative(facing.getOpposite());
        List<FleshPart> parts = block.onWall()
                ? FleshLayout.hanging(body, facing, death, false)
                : FleshLayout.lying(body, facing, death, false);
        RemainsHelper.untrack(level, head);
        level.setBlock(head, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // The foot is cleared only while it still holds a remains body block, so another block
        // standing there is left alone.
        if (level.getBlockState(foot).getBlock() instanceof RemainsBodyBlock)
            level.setBlock(foot, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // The new body is anchored at the foot, not the head.
        settle(level, foot, parts, List.of());
    }

    /** The head in the skull block — one part, at the angle the skull was placed. */
    public static void fromSkull(ServerLevel level, BlockPos pos, BlockState state, SkullBlockEntity skull) {
        ResolvableProfile profile = skull.getOwnerProfile();
        // A skull with an owner profile becomes a player head named after that profile, or with an
        // empty name if the profile has none. A skull without a profile becomes a skeleton head.
        LimbSource src = profile != null
                ? new LimbSource(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PLAYER),
                Optional.of(profile), -1, false, Optional.empty(), profile.name().orElse(""))
                : new LimbSource(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.SKELETON),
                Optional.empty(), -1, false, Optional.empty(), "");

        CompoundTag data = skull.getPersistentData();
        // The head carries a death record only when the skull's persistent data has an owner UUID.
        RemainsComponent death = data.hasUUID("remains_owner")
                ? new RemainsComponent(data.getUUID("remains_owner"), data.getString("remains_death_id"))
                : null;

        Vector3f down = new Vector3f(0, -1, 0);
        FleshPart head;
        if (state.hasProperty(WallSkullBlock.FACING)) {
            Direction out = state.getValue(WallSkullBlock.FACING);
            Quaternionf turn = FleshLayout.basis(down, FleshLayout.dir(out.getOpposite()));
            // The head is set 4 pixels back from (8,4,8), against the direction the skull faces.
            head = FleshPart.oriented(BodyPart.HEAD, src, new Vector3f(8, 4, 8).sub(FleshLayout.dir(out).mul(4)), turn, death, false);
        } else {
            // Floor skull: turned by its rotation segment.
            float deg = state.hasProperty(SkullBlock.ROTATION)
                    ? RotationSegment.convertToDegrees(state.getValue(SkullBlock.ROTATION)) : 0;
            // Rotation degrees give a facing on the horizontal plane. For example, 0° gives
            // (0,0,1) and 90° gives (-1,0,0). `negate` then flips this vector in place for the
            // basis.
            Vector3f facing = new Vector3f(-Mth.sin(deg * Mth.DEG_TO_RAD), 0, Mth.cos(deg * Mth.DEG_TO_RAD));
            head = FleshPart.oriented(BodyPart.HEAD, src, new Vector3f(8, 0, 8),
                    FleshLayout.basis(down, facing.negate()), death, false);
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        settle(level, pos, List.of(head), List.of());
    }

    /** Puts the body down, or drops it as items if {@link FleshStructure#apply} refuses it. */
    private static void settle(ServerLevel level, BlockPos at, List<FleshPart> parts, List<ItemStack> carried) {
        // Any result other than OK sends the parts to drops instead of placing them.
        if (FleshStructure.apply(level, at, parts, null) != FleshStructure.Result.OK) {
            boolean body = false;
            for (FleshPart p : parts) body |= p.part() == BodyPart.TORSO;
            if (body) {
                // A body with a torso drops as a single remains item holding all its parts and
                // what it carried.
                Block.popResource(level, at, FleshItems.remains(parts, carried));
            } else {
                for (FleshPart p : parts) Block.popResource(level, at, FleshItems.itemFor(p));
            }
        }
    }
}
