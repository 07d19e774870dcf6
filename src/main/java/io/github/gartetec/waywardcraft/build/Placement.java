package io.github.gartetec.waywardcraft.build;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * Where a blueprint stands in the world: an origin corner and a rigid
 * rotation/mirror.
 */
public record Placement(BlockPos origin, Rotation rotation, Mirror mirror) {

	public static final Placement ZERO = new Placement(BlockPos.ZERO, Rotation.NONE, Mirror.NONE);

	/** Where blueprint-local {@code p} lands, origin included. */
	public BlockPos world(BlockPos p) {
		// Transforms around local (0,0,0) and then shifts by origin, so with rotation or mirroring
		// the footprint may extend to the negative side of origin.
		return StructureTemplate.transform(p, mirror, rotation, BlockPos.ZERO).offset(origin);
	}

	/** Which blueprint-local cell {@code world} maps to. */
	public BlockPos local(BlockPos world) {
		BlockPos rel = world.subtract(origin);
		// Reverse the transform: undo the rotation, then the mirror.
		Rotation back = switch (rotation) {
			case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
			case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
			default -> rotation;
		};
		// The forward transform mirrors first, then rotates, so undo rotation first, then mirror.
		BlockPos unturned = StructureTemplate.transform(rel, Mirror.NONE, back, BlockPos.ZERO);
		// A mirror is its own inverse, so applying it again undoes it.
		return StructureTemplate.transform(unturned, mirror, Rotation.NONE, BlockPos.ZERO);
	}

	/** The blueprint block's state with this placement's rotation/mirror applied. */
	public BlockState state(BlockState s) {
		// Mirror then rotate, in the same order as world(), so states turn with positions.
		return s.mirror(mirror).rotate(rotation);
	}

	/** The world box the blueprint footprint occupies. */
	public AABB box(Blueprint bp) {
		BlockPos a = world(BlockPos.ZERO);
		BlockPos b = world(new BlockPos(bp.sizeX - 1, bp.sizeY - 1, bp.sizeZ - 1));
		// Min and max of opposite corners, plus one since the box's maximum is exclusive: size
		// 3x2x4 at (10,64,10) unturned spans 10..13, 64..66, 10..14.
		return new AABB(
			Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
			Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
	}

	/** The same footprint box, from dimensions alone. */
	public AABB box(int sx, int sy, int sz) {
		BlockPos a = world(BlockPos.ZERO);
		BlockPos b = world(new BlockPos(sx - 1, sy - 1, sz - 1));
		return new AABB(
			Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
			Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
	}

	// --- Edits (each returns a new placement) --------------------------------

	public Placement moved(int dx, int dy, int dz) {
		return new Placement(origin.offset(dx, dy, dz), rotation, mirror);
	}

	/** Quarter turns, around the blueprint's own up axis. */
	public Placement turned(Rotation by) {
		// Composes with the current rotation instead of replacing it.
		return new Placement(origin, rotation.getRotated(by), mirror);
	}

	public Placement mirrored(Mirror m) {
		// Applying the same mirror twice cancels it.
		return new Placement(origin, rotation, this.mirror == m ? Mirror.NONE : m);
	}

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.putLong("origin", origin.asLong());
		t.putString("rotation", rotation.name());
		t.putString("mirror", mirror.name());
		return t;
	}

	public static Placement load(CompoundTag t) {
		Rotation r;
		try {
			// A missing or unknown name falls back to NONE rather than failing the load.
			r = Rotation.valueOf(t.getString("rotation"));
		} catch (IllegalArgumentException e) {
			r = Rotation.NONE;
		}
		Mirror m;
		try {
			m = Mirror.valueOf(t.getString("mirror"));
		} catch (IllegalArgumentException e) {
			m = Mirror.NONE;
		}
		return new Placement(BlockPos.of(t.getLong("origin")), r, m);
	}

}
