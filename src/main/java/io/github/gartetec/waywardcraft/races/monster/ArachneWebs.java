package io.github.gartetec.waywardcraft.races.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Arachne webbing: webs are solid only when an Arachne arrives from above,
 * sneaking falls through them, and Arachne can climb inside webs.
 */
public final class ArachneWebs {
    private ArachneWebs() {}

    public static boolean isArachne(Entity e) {
        return e instanceof LivingEntity living && MonsterUtil.isKind(living, MonsterKind.ARACHNE);
    }

    /**
     * What a web tile offers this entity: solid from above, a hole from below.
     */
    public static VoxelShape shapeFor(Entity entity, BlockPos pos) {
        // For a web at y=64 (top 65), an entity on the ground counts as above when y > 64.496875.
        // An airborne entity counts as above only when y > 64.9985.
        boolean above = entity.getY() > pos.getY() + 1.0D
                - (entity.onGround() ? 0.503125D : 0.0015D);
        // sneaking even above a web still falls through it
        return above && !entity.isShiftKeyDown() ? Shapes.block() : Shapes.empty();
    }

    /**
     * True while a non-sneaking Arachne has a web at its feet or at eye height.
     */
    public static boolean climbing(LivingEntity e) {
        // Sneaking players, spectators and non-Arachne never climb.
        if (e.isShiftKeyDown() || e.isSpectator() || !isArachne(e)) return false;
        // Both the feet block and the eye block are checked, so climbing goes on while only the
        // upper body is in a web.
        return isWeb(e.level().getBlockState(e.blockPosition()))
                || isWeb(e.level().getBlockState(BlockPos.containing(
                e.getX(), e.getEyeY(), e.getZ())));
    }

    public static boolean isWeb(BlockState state) {
        return state.getBlock() instanceof WebBlock;
    }
}
