/*
 * A block whose outline shape is taken from its LimbBlockEntity and which draws nothing from a
 * block model, leaving its look to the animated block-entity path.
 */
package io.github.gartetec.waywardcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The old block of placed limbs, shaped like the limbs it holds. Kept so that old worlds load:
 * its block entity turns the limbs into flesh when loaded.
 */
public class LimbBlock extends BaseEntityBlock {
    /**
     * Built from the block properties alone, since the block keeps no other fields.
     */
    public static final MapCodec<LimbBlock> CODEC = simpleCodec(LimbBlock::new);

    public LimbBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED means no baked model is drawn for this block; what shows comes
        // through its block entity.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With no block entity here, or one of another type, the shape is empty, so the block can
        // be neither targeted nor hit.
        return level.getBlockEntity(pos) instanceof LimbBlockEntity limbs ? limbs.shape() : Shapes.empty();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LimbBlockEntity(pos, state);
    }
}
