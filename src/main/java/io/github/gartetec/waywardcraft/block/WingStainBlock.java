/*
 * A flat ground-mark block that keeps a horizontal facing, cannot be collided with, breaks
 * instantly, can be replaced by other placements and is destroyed when pushed. Its FACING property
 * is declared in createBlockStateDefinition, and the constructor makes north the default. getShape
 * returns one thin slab whatever the facing.
 */
package io.github.gartetec.waywardcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The scorched print of an angel's wings, burnt into the ground where it died, facing the way it
 * faced. Flat, walk-through, and replaced by anything placed on it.
 */
public class WingStainBlock extends HorizontalDirectionalBlock {
    /**
     * The decoded properties p are ignored, so a block built from the codec takes all its settings
     * from the no-argument constructor.
     */
    public static final MapCodec<WingStainBlock> CODEC = simpleCodec(p -> new WingStainBlock());
    /**
     * Block.box counts in sixteenths of a block, so this is the full footprint, 1/32 block high.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 0.5, 16);

    public WingStainBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .noCollission()
                .noOcclusion()
                .instabreak()
                .replaceable()
                .sound(SoundType.SAND)
                .pushReaction(PushReaction.DESTROY));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, setValue(FACING, ...) in the constructor would throw, because the state
        // would not know the property.
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
