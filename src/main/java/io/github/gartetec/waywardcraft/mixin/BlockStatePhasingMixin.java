/*
 * Changes the collision shape every block state reports, depending on the entity asking. An empty
 * shape stays empty, except that a web becomes the shape ArachneWebs.shapeFor gives when an
 * arachne is the entity. A solid shape becomes empty for an entity that PhasingHelper counts as
 * phasing. Ghosts are the exception: they stay blocked by iron-named blocks, salt blocks, salt
 * lines and blocks just above salt lines. Any phasing entity whose feet are above the block top
 * keeps the solid shape unless it is sneaking. Contexts with no entity keep the vanilla shape.
 */
package io.github.gartetec.waywardcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.gartetec.waywardcraft.block.SaltLineBlock;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.PhasingHelper;
import io.github.gartetec.waywardcraft.races.monster.ArachneWebs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStatePhasingMixin {

    /**
     * Compares the entity's feet with the shape's top plus the block's Y, less a margin that is
     * wider on the ground. Example: for a full block at y=64 the top is 65. On the ground the
     * threshold is 65 - 0.503125 = 64.496875, so feet at 65.0 count as above. In the air the
     * threshold is 64.9985.
     */
    @Unique
    private boolean waywardcraft$isAbove(Entity entity, VoxelShape shape, BlockPos pos) {
        return entity.getY() > pos.getY()
            + shape.max(Direction.Axis.Y)
            - (entity.onGround() ? 0.503125 : 0.0015);
    }

    @SuppressWarnings("UnreachableCode")
    @ModifyReturnValue(
        method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
        at = @At("RETURN")
    )
    private VoxelShape waywardcraft$phaseThroughBlocks(
        VoxelShape original, BlockGetter getter, BlockPos pos, CollisionContext context
    ) {
        // a cobweb that wouldn't catch anyone: arachnes treat it as solid footing.
        if (original.isEmpty()) {
            // The double cast is needed because the mixin class is not a BlockState at compile
            // time. The entity must be present and be an arachne; every other case keeps the empty
            // shape.
            if (ArachneWebs.isWeb((BlockState) (Object) this)
                && context instanceof EntityCollisionContext webContext
                && webContext.getEntity() != null
                && ArachneWebs.isArachne(webContext.getEntity())) {
                return ArachneWebs.shapeFor(webContext.getEntity(), pos);
            }
            return original;
        }

        // Collision queries without an entity context, such as pathing or placement checks, fall
        // through to the vanilla shape at the end.
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            if (entity==null) { return original; }

            // The ghost checks below read the state at pos from the getter, not this state. The
            // iron test matches any block whose registry path contains "iron", e.g. iron_bars or
            // iron_door.
            if (!PhasingHelper.isPhasing(entity)) return original;

            //ghosts can't phase through iron blocks
            if ((entity instanceof LivingEntity livingEntity &&
                (GhostUtil.isGhost(livingEntity)) && (BuiltInRegistries.BLOCK.getKey(getter.getBlockState(pos).getBlock()).getPath().contains("iron")))) {
                return original;
            }

            //ghosts can't phase through salt blocks
            if ((entity instanceof LivingEntity livingEntity &&
                (GhostUtil.isGhost(livingEntity)) && (getter.getBlockState(pos).is(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("waywardcraft", "salt_block")))))) {
                return original;
            }

            //ghosts can't phase through salt lines
            if ((entity instanceof LivingEntity livingEntity &&
                (GhostUtil.isGhost(livingEntity)) && (getter.getBlockState(pos).getBlock() instanceof SaltLineBlock))) {
                return original;
            }

            //nor through blocks up to three above a salt line
            if ((entity instanceof LivingEntity livingEntity &&
            (GhostUtil.isGhost(livingEntity)) && (
                (getter.getBlockState(pos.below()).getBlock() instanceof SaltLineBlock) ||
                (getter.getBlockState(pos.below(2)).getBlock() instanceof SaltLineBlock) ||
                (getter.getBlockState(pos.below(3)).getBlock() instanceof SaltLineBlock)
            ))) {
                // Looking one to three blocks down means a salt line at y=64 keeps ghosts from
                // phasing through blocks at y=65, 66 and 67.
                return original;
            }

            boolean above = waywardcraft$isAbove(entity, original, pos);
            boolean canPhaseDown = entity.isShiftKeyDown();

            // A solid top lets a phasing entity stand on blocks. Sneaking drops that, so it sinks
            // through the floor. An entity beside or below the top passes through in either case.
            if (above && !canPhaseDown) {
                return original;
            }

            // An empty shape gives no collision at all for this entity and block.
            return Shapes.empty();
        }

        return original;
    }
}
