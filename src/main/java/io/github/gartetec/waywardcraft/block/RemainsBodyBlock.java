/*
 * Base for a two-block body whose state pairs a foot and head part with a horizontal facing. Floor
 * and Wall differ only in what onWall() returns and in their own codecs. Only the head half
 * creates a RemainsBodyBlockEntity; the foot half has none. Both halves draw from their block
 * models.
 */
package io.github.gartetec.waywardcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The old two-block body remains, lying on the floor or hanging on a wall. Kept so that old worlds
 * load: its block entity turns the body into flesh when loaded.
 */
public abstract class RemainsBodyBlock extends BaseEntityBlock {
    /**
     * Reuses the bed's two-part property, so each body is a FOOT block and a HEAD block.
     */
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected RemainsBodyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states default to the foot half facing north.
        registerDefaultState(stateDefinition.any().setValue(PART, BedPart.FOOT).setValue(FACING, Direction.NORTH));
    }

    /** True when the body hangs on a wall, with the foot below the head. */
    public abstract boolean onWall();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn from the block model of each state, not through an animated block-entity renderer.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Gives one block entity per two-block body, on the head; the foot returns null and holds
        // no data.
        return state.getValue(PART) == BedPart.HEAD ? new RemainsBodyBlockEntity(pos, state) : null;
    }

    /** Lying on the floor. */
    public static class Floor extends RemainsBodyBlock {
        /**
         * Each subclass has its own codec, so decoding yields a Floor rather than the abstract
         * base.
         */
        public static final MapCodec<Floor> CODEC = simpleCodec(Floor::new);

        public Floor(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public boolean onWall() {
            return false;
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }
    }

    /** Hanging on a wall. */
    public static class Wall extends RemainsBodyBlock {
        /**
         * Builds a Wall, so the decoded block reports onWall() as true.
         */
        public static final MapCodec<Wall> CODEC = simpleCodec(Wall::new);

        public Wall(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public boolean onWall() {
            return true;
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }
    }
}
