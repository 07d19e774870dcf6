/*
 * An invisible placeholder block that records in its state how far it sits from a master block,
 * and defers everything else to that master. The shape comes from the master's FleshBlockEntity,
 * which is asked for the cell at this block's offset. Use, breaking and pick-block go through
 * FleshInteraction. When the block is replaced by another block, FleshStructure.lostBlock is told
 * about the master, provided the master is still a FleshBlock.
 */
package io.github.gartetec.waywardcraft.flesh;

import com.mojang.serialization.MapCodec;

import io.github.gartetec.waywardcraft.registry.WaywardBlocks;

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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible leaf that stands in a limb's place.
 *
 * <p>A leaf carries only its offset to the master block; its shape comes from the master's
 * {@link FleshBlockEntity}, and using, breaking or picking it is handed to {@link FleshInteraction}.
 */
public class FleshPartBlock extends Block {
	public static final MapCodec<FleshPartBlock> CODEC = simpleCodec(FleshPartBlock::new);

	/**
	 * Offsets are stored biased by R, so each axis covers -R to R and the state says directly
	 * where a leaf points.
	 */
	private static final int R = 2;
	/**
	 * Each axis runs 0 to 4, so a leaf can only point at a master up to two blocks away along each
	 * axis.
	 */
	public static final IntegerProperty DX = IntegerProperty.create("dx", 0, 2 * R);
	public static final IntegerProperty DY = IntegerProperty.create("dy", 0, 2 * R);
	public static final IntegerProperty DZ = IntegerProperty.create("dz", 0, 2 * R);

	public FleshPartBlock(final BlockBehaviour.Properties properties) {
		super(properties);

		// Every axis at R means a zero offset, so a fresh default state points at its own
		// position.
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(DX, R)
				.setValue(DY, R)
				.setValue(DZ, R));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(DX, DY, DZ);
	}

	/**
	 * Example: offset (-1, 0, 2) is stored as dx 1, dy 2, dz 4. An offset component outside -2..2
	 * gives a value the property does not allow, and setValue rejects it.
	 */
	public static BlockState pointing(final BlockPos offset) {
		return WaywardBlocks.FLESH_PART.get().defaultBlockState()
				.setValue(DX, offset.getX() + R)
				.setValue(DY, offset.getY() + R)
				.setValue(DZ, offset.getZ() + R);
	}

	/**
	 * The exact inverse of pointing, so offset(pointing(o)) gives back o for any o in range.
	 */
	public static BlockPos offset(final BlockState state) {
		return new BlockPos(
				state.getValue(DX) - R,
				state.getValue(DY) - R,
				state.getValue(DZ) - R
		);
	}

	/** The master a leaf points at, which is not necessarily the leaf's neighbour. */
	public static BlockPos masterOf(final BlockState state, final BlockPos pos) {
		// Example: a leaf at (10, 64, 5) storing offset (1, 0, -2) has its master at (9, 64, 7).
		return pos.subtract(offset(state));
	}

	@Override
	protected RenderShape getRenderShape(final BlockState state)  {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
								  final CollisionContext context) {
		final BlockPos o = offset(state);
		// The entity gets the leaf's offset from the master, not its world position. Without a
		// FleshBlockEntity at the master, the leaf falls back to an empty shape.
		if (level.getBlockEntity(pos.subtract(o)) instanceof FleshBlockEntity be) {
			return be.shapeAt(o.getX(), o.getY(), o.getZ());
		}

		return Shapes.empty();
	}

	@Override
	protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) {
		return true;
	}

	// full brightness, so the block does not darken its neighbours' shading
	@Override
	protected float getShadeBrightness(final BlockState state, final BlockGetter level, final BlockPos pos) {
		return 1;
	}

	@Override
	protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
											  final BlockPos pos, final Player player, final InteractionHand hand,
											  final BlockHitResult hit) {
		return FleshInteraction.useItemOn(stack, level, pos, player);
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
											   final Player player, final BlockHitResult hit) {
		return FleshInteraction.useWithoutItem(level, pos, player);
	}

	@Override
	public boolean onDestroyedByPlayer(final BlockState state, final Level level, final BlockPos pos,
									   final Player player, final boolean willHarvest, final FluidState fluid) {
		// super is not called, so the default removal does not run here and what happens to the
		// block is left to FleshInteraction.broken.
		FleshInteraction.broken(state, level, pos, player);

		return false;
	}

	@Override
	protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
		// A change among this block's own states, such as a new offset, does not count as losing a
		// block; only a different block does.
		if (!state.is(newState.getBlock())) {
			final BlockPos master = masterOf(state, pos);
			// only tell the structure when its master block is still there
			if (level.getBlockState(master).getBlock() instanceof FleshBlock) {
				FleshStructure.lostBlock(level, master);
			}
		}

		// super runs last, after the structure has been told while the master can still be
		// checked.
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	public ItemStack getCloneItemStack(final BlockState state, final HitResult target, final LevelReader level,
									   final BlockPos pos, final Player player) {
		return FleshInteraction.picked(level, pos, player, target);
	}
}
