/*
 * A block that draws nothing itself and leaves rendering to its block entity, with an outline and
 * hit shape taken from that entity's parts. Item use, empty-hand use, breaking and pick-block are
 * each handed to `FleshInteraction`. A player strike never removes the block here;
 * `FleshInteraction.broken` decides what changes. When the block is replaced by a different block,
 * `FleshStructure.lostBlock` is told before the block entity goes away.
 */
package io.github.gartetec.waywardcraft.flesh;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** One block of a body. It draws nothing of its own — the {@linkplain FleshBlockEntity entity}
 * is rendered instead.
 *
 * <p>Its hitbox is the limbs themselves, not the block cell. */
public class FleshBlock extends Block implements EntityBlock {
    /**
     * Built from the constructor alone: the block has no settings of its own to encode beyond its
     * properties.
     */
    public static final MapCodec<FleshBlock> CODEC = simpleCodec(FleshBlock::new);

    public FleshBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FleshBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With no baked model, the block entity's renderer draws the limbs.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Uses the origin section, which also takes in the portions lying in shared blocks. With
        // no `FleshBlockEntity` here yet, the shape is empty, so there is nothing to aim at.
        return level.getBlockEntity(pos) instanceof FleshBlockEntity be
                ? be.shapeAt(0, 0, 0) : Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The shape is only the limbs, not a full cube, so skylight passes down through the cell.
        return true;
    }

    /** No uniform cube to shade from. */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return FleshInteraction.useItemOn(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return FleshInteraction.useWithoutItem(level, pos, player);
    }

    // Never removes the block itself: `FleshInteraction.broken` decides what a strike takes.
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        FleshInteraction.broken(state, level, pos, player);
        // Returning false leaves the block where it is; any removal is left to
        // `FleshInteraction.broken`.
        return false;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // State changes within this same block are skipped. It runs before `super.onRemove`, which
        // is where the block entity is dropped.
        if (!state.is(newState.getBlock())) FleshStructure.lostBlock(level, pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return FleshInteraction.picked(level, pos, player, target);
    }
}
