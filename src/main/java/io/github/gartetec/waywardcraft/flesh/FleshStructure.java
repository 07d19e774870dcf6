package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

/**
 * The rules for putting a flesh body together in the world. A body is a set of pieces held by one
 * master block; every other block cell the pieces cover is either filled with a part block pointing
 * back at the master, or shared with a block already standing there when the pieces don't overlap it.
 */
public final class FleshStructure {
	private FleshStructure() {}

	/** The furthest any one piece may reach from the master block, in blocks. */
	public static final int REACH = 2;

	/** The most pieces one body can have. */
	public static final int MAX_PARTS = 32;

	/** Why a set of placements was or wasn't accepted. */
	public enum Result {
		/** It went in. */
		OK,
		/** Too many pieces, or no room for them where they should go. */
		NO_ROOM,
		/** A piece reaches further than {@link #REACH} from the master. */
		TOO_FAR,
		/** There were no pieces; the body was taken down. */
		EMPTY
	}

	/** Whether a block is part of a flesh body, master or piece. */
	public static boolean isFlesh(BlockState state) {
		return state.getBlock() instanceof FleshBlock || state.getBlock() instanceof FleshPartBlock;
	}

	/** The master block the thing at a position belongs to, if any. */
	@Nullable
	public static BlockPos master(BlockGetter level, BlockPos pos) {
		BlockState s = level.getBlockState(pos);
		if (s.getBlock() instanceof FleshBlock)
			return pos;
		if (s.getBlock() instanceof FleshPartBlock) {
			BlockPos m = FleshPartBlock.masterOf(s, pos);
			return level.getBlockState(m).getBlock() instanceof FleshBlock ? m : null;
		}
		return null;
	}

	/** The block entity of the body the thing at a position belongs to, if any. */
	@Nullable
	public static FleshBlockEntity at(BlockGetter level, BlockPos pos) {
		BlockPos m = master(level, pos);
		return m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be ? be : null;
	}

	/**
	 * The block cells, relative to the master, a set of placements covers. A piece that only touches a
	 * cell boundary doesn't count the cell beyond it. Null if anything strays further than
	 * {@value #REACH} from the master.
	 */
	@Nullable
	public static Set<BlockPos> cells(List<FleshPart> parts) {
		Set<BlockPos> out = new HashSet<>();
		for (FleshPart p : parts) {
			var b = p.box();
			// The 0.001 nudges keep a box edge lying exactly on a cell boundary out of the next
			// cell. A box from 0 to 16 pixels gives floor(0.001/16)=0 and floor(15.999/16)=0, so
			// one cell. A box from -8 to 8 gives cells -1 and 0.
			int x0 = cell(b.minX + 0.001);
			int x1 = cell(b.maxX - 0.001);
			int y0 = cell(b.minY + 0.001);
			int y1 = cell(b.maxY - 0.001);
			int z0 = cell(b.minZ + 0.001);
			int z1 = cell(b.maxZ - 0.001);
			for (int x = x0; x <= x1; x++)
				for (int y = y0; y <= y1; y++)
					for (int z = z0; z <= z1; z++) {
						// One cell out of reach rejects the whole list, even if other pieces fit.
						// The caller turns that into TOO_FAR.
						if (Math.abs(x) > REACH || Math.abs(y) > REACH || Math.abs(z) > REACH)
							return null;
						out.add(new BlockPos(x, y, z));
					}
		}
		return out;
	}

	private static int cell(double px) {
		// Uses floor rather than a cast so negative pixels land in negative cells: -0.5 pixels
		// gives cell -1, not 0.
		return (int) Math.floor(px / 16.0);
	}

	/**
	 * Puts the pieces on at the master block, replacing the body already there. Nothing changes if the
	 * placements don't fit. If the body has to move to a new master, its belongings are carried over,
	 * and whatever the new body can't take is dropped. {@code builder}, when not null, must be allowed
	 * to place blocks where the body goes.
	 */
	public static Result apply(Level level, BlockPos master, List<FleshPart> parts, @Nullable Entity builder) {
		// An empty list is not rejected: it takes the body down.
		if (parts.isEmpty()) {
			FleshStructure.clear(level, master);
			return Result.EMPTY;
		}
		if (parts.size() > MAX_PARTS)
			return Result.NO_ROOM;
		var cells = FleshStructure.cells(parts);
		if (cells == null)
			return Result.TOO_FAR;
		// Null when nothing flesh stands at the master. Otherwise, this body's own blocks count as
		// free for the plan.
		var own = master(level, master);
		var plan = plan(level, master, parts, cells, own, builder);
		if (plan == null)
			return Result.NO_ROOM;
		// No piece covers the master's own cell: move the master to the lowest (then nearest) cell the
		// pieces cover and can fill, and shift the pieces to stay where they are in the world.
		if (!cells.contains(BlockPos.ZERO) && plan.fill().stream().anyMatch(cells::contains)) {
			var shift = plan.fill().stream().filter(cells::contains)
					.min(Comparator.comparingInt(BlockPos::getY).thenComparingInt(c -> c.distManhattan(BlockPos.ZERO)))
					.orElseThrow();
			// Moving the master by one cell moves the pieces 16 pixels the other way. A shift of
			// (0,-1,0) adds 16 to every y. Pieces can now reach past REACH from the new master,
			// hence the second cells check.
			var shifted = FleshLayout.moved(parts, -16f * shift.getX(), -16f * shift.getY(), -16f * shift.getZ());
			var shiftedCells = FleshStructure.cells(shifted);
			if (shiftedCells == null)
				return Result.TOO_FAR;
			var newMaster = master.offset(shift);
			var shiftedPlan = plan(level, newMaster, shifted, shiftedCells, own, builder);
			if (shiftedPlan == null)
				return Result.NO_ROOM;
			// Belongings are taken out before clear removes the old master and its block entity;
			// otherwise they would be lost.
			var old = own == null ? null
					: level.getBlockEntity(own) instanceof FleshBlockEntity be ? be : null;
			var carried = old == null ? List.<ItemStack>of() : old.takeBelongings();
			if (own != null)
				FleshStructure.clear(level, own);
			place(level, newMaster, shifted, shiftedPlan);
			// Whatever the new body can't hold is dropped at the new master.
			if (level.getBlockEntity(newMaster) instanceof FleshBlockEntity newBe)
				for (var left : newBe.addBelongings(carried))
					net.minecraft.world.level.block.Block.popResource(level, newMaster, left);
			return Result.OK;
		}
		place(level, master, parts, plan);
		return Result.OK;
	}

	/* Which cells, relative to the master, get a part block (fill, always including the master's own)
	   and which are shared with a block already standing there. */
	record Plan(Set<BlockPos> fill, Set<BlockPos> shared) {}

	@Nullable
	private static Plan plan(Level level, BlockPos master, List<FleshPart> parts, Set<BlockPos> cells,
			@Nullable BlockPos own, @Nullable Entity builder) {
		// The master's own cell must be fillable, or there is no plan at all.
		if (!fillable(level, master, own, builder))
			return null;
		Set<BlockPos> fill = new HashSet<>(), shared = new HashSet<>();
		fill.add(BlockPos.ZERO);
		// World positions this body already shares. These stay shareable even if fitsBeside would
		// refuse them now.
		Set<BlockPos> had = new HashSet<>();
		if (own != null && level.getBlockEntity(own) instanceof FleshBlockEntity be)
			for (BlockPos c : be.shared())
				had.add(own.offset(c));
		for (BlockPos c : cells) {
			if (c.equals(BlockPos.ZERO))
				continue;
			var at = master.offset(c);
			// A single cell outside the world's height limits rejects the whole plan.
			if (!level.isInWorldBounds(at))
				return null;
			if (fillable(level, at, own, builder))
				fill.add(c);
			else if (had.contains(at) || fitsBeside(level, at, parts, c))
				shared.add(c);
			else
				return null;
		}
		return new Plan(fill, shared);
	}

	/* A place the body may put a block: part of its own body already, or replaceable and somewhere the
	   builder (if any) may place a block. */
	private static boolean fillable(Level level, BlockPos at, @Nullable BlockPos own, @Nullable Entity builder) {
		var m = master(level, at);
		if (m != null)
			return m.equals(own); // only this body's own blocks may be reused
		if (!level.getBlockState(at).canBeReplaced())
			return false;
		return builder == null || BlockPermission.mayPlace(level, at, builder);
	}

	/* Whether the pieces can share a cell with the block standing there: never with flesh, otherwise
	   only if the pieces' portion of the cell doesn't overlap the block's shape. */
	private static boolean fitsBeside(Level level, BlockPos at, List<FleshPart> parts, BlockPos cell) {
		var there = level.getBlockState(at);
		if (FleshStructure.isFlesh(there))
			return false;
		// Both the outline and the collision shape count, so a piece may overlap neither.
		var theirs = Shapes.or(there.getShape(level, at), there.getCollisionShape(level, at));
		// Inset slightly so a piece merely touching the block doesn't count as overlapping it.
		var ours = portionIn(parts, cell, 0.02);
		// A non-empty AND of the two shapes means the piece overlaps the block.
		return !Shapes.joinIsNotEmpty(ours, theirs, net.minecraft.world.phys.shapes.BooleanOp.AND);
	}

	/* The union of what the pieces cover inside one block cell, in that cell's own coordinates, with
	   every box inset by shrink; boxes left thinner than 0.001 are skipped. */
	static net.minecraft.world.phys.shapes.VoxelShape portionIn(List<FleshPart> parts, BlockPos cell, double shrink) {
		var s = Shapes.empty();
		// Cell origin in pixels: cell (1,0,-1) starts at (16,0,-16).
		double ox = cell.getX() * 16.0, oy = cell.getY() * 16.0, oz = cell.getZ() * 16.0;
		for (FleshPart p : parts) {
			var b = p.box();
			// Each box is clipped to the cell, then inset. A box spanning x 4..20 in cell x=1 with
			// shrink 0.02 becomes 16.02..19.98, which is local 0.02..3.98.
			double x0 = Math.max(b.minX, ox) + shrink, y0 = Math.max(b.minY, oy) + shrink, z0 = Math.max(b.minZ, oz)
					+ shrink;
			double x1 = Math.min(b.maxX, ox + 16) - shrink, y1 = Math.min(b.maxY, oy + 16) - shrink,
					z1 = Math.min(b.maxZ, oz + 16) - shrink;
			// A box that misses the cell ends up with a zero or negative size here and is skipped.
			if (x1 - x0 < 0.001 || y1 - y0 < 0.001 || z1 - z0 < 0.001)
				continue;
			s = Shapes.or(s, Block.box(x0 - ox, y0 - oy, z0 - oz, x1 - ox, y1 - oy, z1 - oz));
		}
		return s;
	}

	/* Set while this class changes blocks itself, so losing a block doesn't break the whole body. */
	static boolean changing;

	private static void place(Level level, BlockPos master, List<FleshPart> parts, Plan plan) {
		var cells = plan.fill();
		// Set before the first setBlock so that lostBlock ignores the changes made here. The
		// finally block clears it even if a setBlock throws.
		changing = true;
		try {
			// A master that is already flesh is left alone, so its block entity and belongings
			// stay.
			if (!(level.getBlockState(master).getBlock() instanceof FleshBlock))
				level.setBlock(master, WaywardBlocks.FLESH.get().defaultBlockState(), Block.UPDATE_ALL);
			for (var c : cells) {
				if (c.equals(BlockPos.ZERO))
					continue;
				var at = master.offset(c);
				var want = FleshPartBlock.pointing(c);
				// Only changed cells are written, which avoids needless block updates.
				if (level.getBlockState(at) != want)
					level.setBlock(at, want, Block.UPDATE_ALL);
			}
			// Sweeps the whole reach cube and removes this body's part blocks that are no longer
			// filled. Parts pointing at other masters are untouched. betweenClosed reuses one
			// mutable position, hence immutable().
			for (var at : BlockPos.betweenClosed(master.offset(-REACH, -REACH, -REACH), master.offset(REACH, REACH, REACH))) {
				var c = at.subtract(master);
				if (cells.contains(c))
					continue;
				var s = level.getBlockState(at);
				if (s.getBlock() instanceof FleshPartBlock && FleshPartBlock.masterOf(s, at).equals(master))
					level.setBlock(at.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		} finally {
			changing = false;
		}
		// Parts and shared cells are stored only after every block is in place.
		if (level.getBlockEntity(master) instanceof FleshBlockEntity be) {
			be.setParts(parts, plan.shared());
			io.github.gartetec.waywardcraft.races.ghost.RemainsHelper.track(level, master, be);
		}
	}

	/** Takes a body down: removes every part block it owns and the master itself, without drops. */
	public static void clear(Level level, BlockPos master) {
		// Untracked before the blocks go, whatever happens to them after.
		io.github.gartetec.waywardcraft.races.ghost.RemainsHelper.untrack(level, master);
		changing = true;
		try {
			for (var at : BlockPos.betweenClosed(master.offset(-REACH, -REACH, -REACH), master.offset(REACH, REACH, REACH))) {
				var s = level.getBlockState(at);
				if (s.getBlock() instanceof FleshPartBlock && FleshPartBlock.masterOf(s, at).equals(master))
					level.setBlock(at.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
			// The master is removed last, and only if it is still a FleshBlock.
			if (level.getBlockState(master).getBlock() instanceof FleshBlock)
				level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		} finally {
			changing = false;
		}
	}

	/** What a body drops: a remains item holding its belongings if it is a body, otherwise an item per piece plus its belongings. */
	public static List<ItemStack> dropsOf(FleshBlockEntity be) {
		var out = new ArrayList<ItemStack>();
		if (be.isBody()) {
			out.add(FleshItems.remains(be.parts(), be.takeBelongings()));
		} else {
			for (var p : be.parts())
				out.add(FleshItems.itemFor(p));
			out.addAll(be.takeBelongings());
		}
		return out;
	}

	/** Takes a whole body down, dropping its items at its centre if asked to. */
	public static void breakAll(Level level, BlockPos master, boolean drops) {
		// Drops and their spot are worked out before clear, because clear removes the block entity
		// they come from. Without a block entity, nothing drops and the spot is the master.
		FleshBlockEntity be = level.getBlockEntity(master) instanceof FleshBlockEntity e ? e : null;
		var items = be != null && drops ? dropsOf(be) : List.<ItemStack>of();
		var spot = be == null ? master : BlockPos.containing(be.worldBounds().getCenter());
		clear(level, master);
		for (var s : items)
			net.minecraft.world.level.block.Block.popResource(level, spot, s);
	}

	/* One of a body's blocks was lost from outside this class: the whole body breaks, with drops. */
	static void lostBlock(Level level, BlockPos master) {
		// Skipped while this class is changing blocks itself, and on the client.
		if (changing || level.isClientSide())
			return;
		breakAll(level, master, true);
	}
}
