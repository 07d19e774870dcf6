/*
 * Defines a thin, non-colliding chalk tile whose state holds the face it is drawn on and whether a
 * carpet hides it, while the circle's data sits in a MagicCircleBlockEntity. Placement takes
 * FACING from the clicked face, and both the outline and the survival check follow from that face.
 * On the server, placing a new tile or removing one makes MagicCircleBlockEntity invalidate the
 * nearby region so circles are recomputed. Removing a tile also reports the break with this
 * block's CircleType and drops the hiding carpet.
 */
package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.magic.MagicCircleBlockEntity;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One chalk tile of a magic circle, drawn flat on a floor, wall or ceiling; the circle's shape
 * and power live in its {@link MagicCircleBlockEntity}. A hidden tile lies under a carpet.
 */
public class MagicCircleBlock extends BaseEntityBlock {
    /** The face of the supporting block the tile is drawn on. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /** Drawn under a carpet: the carpet shows, and drops when the tile is broken. */
    public static final BooleanProperty HIDDEN = BooleanProperty.create("hidden");
    /**
     * Ignores the decoded properties and always builds a tile of the GENERIC circle type.
     */
    public static final MapCodec<MagicCircleBlock> CODEC = simpleCodec(p -> new MagicCircleBlock(CircleType.GENERIC));

    /**
     * Each shape is a one-pixel slab pressed against the supporting block: UP lies at y 0 to 1,
     * and DOWN hangs at y 15 to 16; a NORTH tile sits at z 15 to 16 because its support is the
     * block to the south.
     */
    private static final VoxelShape UP = Block.box(0, 0, 0, 16, 1, 16);
    private static final VoxelShape DOWN = Block.box(0, 15, 0, 16, 16, 16);
    private static final VoxelShape NORTH = Block.box(0, 0, 15, 16, 16, 16);
    private static final VoxelShape SOUTH = Block.box(0, 0, 0, 16, 16, 1);
    private static final VoxelShape WEST = Block.box(15, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST = Block.box(0, 0, 0, 1, 16, 16);

    /**
     * The circle kind is fixed per block instance, not kept in the block state, and is passed to
     * onCircleBroken when a tile goes.
     */
    private final CircleType circleType;

    public MagicCircleBlock(CircleType circleType) {
        super(BlockBehaviour.Properties.of()
                .noCollission()
                .noOcclusion()
                .instabreak()
                .sound(SoundType.STONE)
                .pushReaction(PushReaction.DESTROY));
        this.circleType = circleType;
        // By default the tile lies on a floor and is not hidden.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(HIDDEN, false));
    }

    public CircleType getCircleType() {
        return circleType;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HIDDEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face belongs to the supporting block, so clicking the underside of a ceiling
        // gives DOWN and the tile hangs from it.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case DOWN -> DOWN;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // UP is also the fallback, so floor tiles use the default branch.
            default -> UP;
        };
    }

    /** Drawn on a sturdy face of the block behind it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos support = pos.relative(facing.getOpposite());
        // Example: for FACING UP the support is the block below, and it needs a sturdy top face; a
        // NORTH tile checks the block to its south for a sturdy north face.
        return level.getBlockState(support).isFaceSturdy(level, support, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change rechecks the one support behind the tile, and once that support
        // fails the tile becomes air.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for any state of this block.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MagicCircleBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Runs only on the server, and only when a different block becomes a tile; a change of
        // FACING or HIDDEN on an existing tile does not rebuild the circle.
        if (!level.isClientSide() && !oldState.is(this)) MagicCircleBlockEntity.invalidateRegion(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same guard applies here: hiding or re-facing a tile is not a break.
        if (!level.isClientSide() && !newState.is(this)) {
            // The carpet is read before super.onRemove, which removes the block entity; after that
            // call the carpet could no longer be looked up.
            if (state.getValue(HIDDEN) && level.getBlockEntity(pos) instanceof MagicCircleBlockEntity be
                    && be.getCarpet() != null) {
                Block.popResource(level, pos, new ItemStack(be.getCarpet().getBlock()));
            }
            // Also runs before super.onRemove, while the block entity is still in place.
            MagicCircleBlockEntity.onCircleBroken(level, pos, circleType);
            super.onRemove(state, level, pos, newState, movedByPiston);
            // The circle this tile belonged to has a new shape: its other tiles recompute it.
            for (Direction d : Direction.values()) MagicCircleBlockEntity.invalidateRegion(level, pos.relative(d));
            return;
        }
        // Only state changes within this same block, or client-side removals, reach this plain
        // path.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
