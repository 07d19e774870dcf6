/*
 * An invisible, instantly broken barrier with no outline shape that blocks movement only for
 * living entities that SaltWardUtil.isRepelled reports; everything else passes through.
 * Replacement follows the same check: placing the block's own item never replaces it, and any
 * other placement may replace it unless the placing player is repelled.
 */
package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SaltBarrierBoundaryBlock extends Block {
    private static final VoxelShape FULL = Shapes.block();
    private static final VoxelShape NONE = Shapes.empty();

    public SaltBarrierBoundaryBlock() {
        super(BlockBehaviour.Properties.of()
                .instabreak()
                .noOcclusion()
                .noLootTable()
                .sound(SoundType.SAND));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty outline gives the block no selection box and nothing for the player's aim to
        // hit.
        return NONE;
    }

    /** Solid only for living entities that the salt ward repels. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Contexts without a living entity, such as dropped items, get NONE and pass through.
        if (context instanceof EntityCollisionContext ec
                && ec.getEntity() instanceof LivingEntity entity) {
            return SaltWardUtil.isRepelled(entity) ? FULL : NONE;
        }
        return NONE;
    }

    @Override
    public boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // The collision shape depends on the entity, so the block is never reported as a full
        // collision cube.
        return false;
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        if (context.getItemInHand().is(this.asItem())) {
            return false;
        }
        Player player = context.getPlayer();
        // A placement with no player may replace the barrier, while a repelled player cannot.
        return player == null || !SaltWardUtil.isRepelled(player);
    }
}
