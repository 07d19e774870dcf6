package io.github.gartetec.waywardcraft.flesh;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One limb attached to a body.
 *
 * <p>It carries the point its joint hangs at, its turn stored as a quaternion, a home point that
 * is moved and rotated along with the part, and optionally the {@link #death} of the creature
 * it came from.
 */
public record FleshPart(BodyPart part, LimbSource source,
	float x, float y, float z,                 // where the joint hangs
	float qx, float qy, float qz, float qw,    // the stored turn
	float hx, float hy, float hz,              // the home point
	@Nullable RemainsComponent death,          // the creature behind it, if it has one
	boolean noseless) {

	/**
	 * Half a revolution about Z, applied after the stored turn to get the model-to-world turn
	 * ({@link #modelToWorld}).
	 */
	private static final Quaternionf FLIP = new Quaternionf().rotationZ((float) Math.PI);

	/**
	 * An unknown id decodes as the torso instead of failing the whole part; encoding writes the id
	 * back unchanged.
	 */
	private static final Codec<BodyPart> PART_CODEC = Codec.STRING.xmap(s -> {
		BodyPart p = BodyPart.byId(s);
		return p == null ? BodyPart.TORSO : p;
	}, BodyPart::id);

	/**
	 * Exactly three or four floats: a list of any other length fails decoding, and load then
	 * returns null.
	 */
	private static final Codec<List<Float>> THREE = Codec.FLOAT.listOf(3, 3);
	private static final Codec<List<Float>> FOUR = Codec.FLOAT.listOf(4, 4);

	// "turn" wins over "rot" when both are present; a missing "home" falls back to "pos".
	public static final Codec<FleshPart> CODEC = RecordCodecBuilder.create(i -> i.group(
			PART_CODEC.fieldOf("part").forGetter(FleshPart::part),
			LimbSource.CODEC.fieldOf("source").forGetter(FleshPart::source),
			THREE.fieldOf("pos").forGetter(p -> List.of(p.x, p.y, p.z)),
			FOUR.optionalFieldOf("turn")
					.forGetter(p -> Optional.of(List.of(p.qx, p.qy, p.qz, p.qw))),
			// Read only: Euler angles in degrees, turned into a quaternion on load.
			THREE.optionalFieldOf("rot").forGetter(p -> Optional.empty()),
			THREE.optionalFieldOf("home").forGetter(p -> Optional.of(List.of(p.hx, p.hy, p.hz))),
			RemainsComponent.CODEC.optionalFieldOf("death").forGetter(p -> Optional.ofNullable(p.death)),
			Codec.BOOL.optionalFieldOf("noseless", false).forGetter(FleshPart::noseless))
		.apply(i, FleshPart::create));

	public static final Codec<List<FleshPart>> LIST_CODEC = CODEC.listOf();

	/**
	 * A part placed by a model: a joint under the model's model-to-world turn, with the home point
	 * at the joint. The stored turn is that turn followed by the flip, so {@link #modelToWorld}
	 * gives the model's turn back.
	 */
	public static FleshPart oriented(BodyPart part, LimbSource source, Vector3f joint,
									 Quaternionf modelToWorld, @Nullable RemainsComponent death, boolean noseless) {
		// The flip is a half turn, so flip times flip is the negated identity: modelToWorld then
		// gives M·F·F = −M, the same rotation as M.
		Quaternionf q = new Quaternionf(modelToWorld).mul(FLIP).normalize();
		return new FleshPart(part, source, joint.x, joint.y, joint.z, q.x, q.y, q.z, q.w,
				joint.x, joint.y, joint.z, death, noseless);
	}

	/** Where it sits: the home point moves there too, and the turn is kept. */
	public FleshPart at(float x, float y, float z) {
		// Unlike posedTo, this resets the home point to the new position.
		return new FleshPart(part, source, x, y, z, qx, qy, qz, qw, x, y, z, death, noseless);
	}

	/** Moves the part to a point, keeping its home point and turn. */
	public FleshPart posedTo(float x, float y, float z) {
		return new FleshPart(part, source, x, y, z, qx, qy, qz, qw, hx, hy, hz, death, noseless);
	}

	/**
	 * A rigid move of the part. The home point carries the same delta, so the two points move
	 * as one.
	 */
	public FleshPart moved(float dx, float dy, float dz) {
		// The offset from joint to home is kept: joint (1,0,0) and home (1,2,0) moved by (0,1,0)
		// both rise one, and home stays two above the joint.
		return new FleshPart(part, source, x + dx, y + dy, z + dz, qx, qy, qz, qw, hx + dx, hy + dy, hz + dz, death, noseless);
	}

	/**
	 * Bent by a relative turn, about where it hangs. The turn is applied after the stored one, in
	 * the part's own frame, and the point where it hangs does not move.
	 */
	public FleshPart bentBy(Quaternionf turn) {
		// JOML's mul multiplies on the right, so the turn acts first on vectors, in the part's own
		// frame; rotatedAbout multiplies on the left instead, in world space.
		Quaternionf q = new Quaternionf(qx, qy, qz, qw).mul(turn).normalize();
		return new FleshPart(part, source, x, y, z, q.x, q.y, q.z, q.w, hx, hy, hz, death, noseless);
	}

	/** The same part with other remains behind it. */
	public FleshPart withDeath(@Nullable RemainsComponent death) {
		return new FleshPart(part, source, x, y, z, qx, qy, qz, qw, hx, hy, hz, death, noseless);
	}

	/** The same part with the noseless flag set or cleared. */
	public FleshPart withNoseless(boolean noseless) {
		return new FleshPart(part, source, x, y, z, qx, qy, qz, qw, hx, hy, hz, death, noseless);
	}

	/**
	 * Turned about a point in world space: the position, the home point and the turn are all
	 * swung by the same rotation.
	 */
	public FleshPart rotatedAbout(Vector3f centre, Quaternionf rotation) {
		// Points swing about the centre: a quarter turn about Y with the centre at the origin
		// takes (1,0,0) to (0,0,-1).
		Vector3f p = rotation.transform(new Vector3f(x, y, z).sub(centre)).add(centre);
		Vector3f h = rotation.transform(new Vector3f(hx, hy, hz).sub(centre)).add(centre);
		Quaternionf q = new Quaternionf(rotation).mul(new Quaternionf(qx, qy, qz, qw)).normalize();
		return new FleshPart(part, source, p.x, p.y, p.z, q.x, q.y, q.z, q.w, h.x, h.y, h.z, death, noseless);
	}

	/** The stored turn. */
	public Quaternionf turn() {
		// A new quaternion on each call, so callers may change it without touching the record.
		return new Quaternionf(qx, qy, qz, qw);
	}

	/**
	 * The turn a corner goes through: model frame to world. It is the stored turn followed by
	 * the flip.
	 */
	public Quaternionf modelToWorld() {
		return new Quaternionf(qx, qy, qz, qw).mul(FLIP);
	}

	/** The turn as YXZ Euler angles, in degrees. */
	public Vector3f angles() {
		// The components come back as the x, y and z angles, the same order the "rot" field is
		// read in, so these degrees load back as the same turn.
		Vector3f e = turn().getEulerAnglesYXZ(new Vector3f());
		return new Vector3f((float) Math.toDegrees(e.x), (float) Math.toDegrees(e.y),
				(float) Math.toDegrees(e.z));
	}

	/** This part's box, as {@link PartShapes} gives it for its source. */
	public PartShapes.Box shape() {
		return PartShapes.box(source, part);
	}

	/**
	 * The part's world bounds: the shape turned by the pose, about the place it hangs. The
	 * corners are snapped to the block grid where they are within float dust of it: a quaternion
	 * turned a right angle does not land on exact integers.
	 */
	public AABB box() {
		PartShapes.Box b = shape();
		Quaternionf q = modelToWorld();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
		// The maxima start at -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest
		// positive float; the first corner then sets every bound.
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		Vector3f v = new Vector3f();
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i pick the x, y and z end of the box; i = 5 takes x1, y0, z1.
			v.set((i & 1) == 0 ? b.x0() : b.x1(), (i & 2) == 0 ? b.y0() : b.y1(),
					(i & 4) == 0 ? b.z0() : b.z1());
			q.transform(v);
			minX = Math.min(minX, v.x);
			minY = Math.min(minY, v.y);
			minZ = Math.min(minZ, v.z);
			maxX = Math.max(maxX, v.x);
			maxY = Math.max(maxY, v.y);
			maxZ = Math.max(maxZ, v.z);
		}
		// The shape is relative to the joint, so the turned extents are shifted by x, y, z before
		// snapping.
		return new AABB(snap(x + minX), snap(y + minY), snap(z + minZ),
				snap(x + maxX), snap(y + maxY), snap(z + maxZ));
	}

	/** A value within a thousandth of a whole number becomes that number. */
	private static double snap(double v) {
		double r = Math.rint(v);
		// 2.9996 snaps to 3.0; 2.998 is two thousandths off and stays as it is.
		return Math.abs(v - r) < 1e-3 ? r : v;
	}

	/** The centre of the shape, swung the way the part stands. */
	public Vector3f centre() {
		PartShapes.Box b = shape();
		return modelToWorld().transform(new Vector3f(b.cx(), b.cy(), b.cz())).add(x, y, z);
	}

	/**
	 * How far along the segment from {@code from} to {@code to} it first enters this part, as a
	 * fraction from 0 to 1, or -1 when it misses. The part is tested in its own frame: the segment
	 * is brought into the model's space instead of the shape out into the world's.
	 */
	public double hit(Vector3f from, Vector3f to) {
		Quaternionf inv = modelToWorld().conjugate();
		// Undoing the model-to-world turn about the joint puts the segment in the shape's frame,
		// where the box is axis-aligned and a slab test works.
		Vector3f a = inv.transform(new Vector3f(from).sub(x, y, z));
		Vector3f b = inv.transform(new Vector3f(to).sub(x, y, z));
		PartShapes.Box box = shape();
		double t0 = 0, t1 = 1;
		float[] lo = {box.x0(), box.y0(), box.z0()};
		float[] hi = {box.x1(), box.y1(), box.z1()};
		float[] p = {a.x, a.y, a.z};
		// d is not normalized, so each t below is a fraction of the segment, not a distance.
		float[] d = {b.x - a.x, b.y - a.y, b.z - a.z};
		for (int k = 0; k < 3; k++) {
			// A segment almost parallel to this axis is not divided by; it misses unless its start
			// lies between the two faces.
			if (Math.abs(d[k]) < 1e-7) {
				if (p[k] < lo[k] || p[k] > hi[k]) return -1;
			} else {
				double ta = (lo[k] - p[k]) / d[k];
				double tb = (hi[k] - p[k]) / d[k];
				// With a negative direction the high face is reached first, so the pair is swapped
				// to keep ta as the entry.
				if (ta > tb) {
					double t = ta;
					ta = tb;
					tb = t;
				}
				t0 = Math.max(t0, ta);
				t1 = Math.min(t1, tb);
				// The intervals no longer overlap, so no point of the segment is inside all three
				// slabs.
				if (t0 > t1) return -1;
			}
		}
		// Zero when from already lies inside the box.
		return t0;
	}

	public CompoundTag save() {
		// An encode error yields an empty tag rather than an exception.
		return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).result().orElseGet(CompoundTag::new);
	}

	/**
	 * @return the part, or {@code null} when the tag does not decode
	 */
	public static @Nullable FleshPart load(CompoundTag tag) {
		return CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
	}

	/** The death riding on this part, if anything does. */
	public @Nullable RemainsComponent death() {
		return death;
	}

	private static FleshPart create(BodyPart part, LimbSource source, List<Float> pos,
									Optional<List<Float>> turn, Optional<List<Float>> rot,
									Optional<List<Float>> home, Optional<RemainsComponent> death,
									Boolean noseless) {
		Quaternionf q;
		if (turn.isPresent()) {
			List<Float> t = turn.get();
			// Normalized on load, so a stored turn whose length has drifted still reads as a pure
			// rotation.
			q = new Quaternionf(t.get(0), t.get(1), t.get(2), t.get(3)).normalize();
		} else if (rot.isPresent()) { // Euler angles in degrees, x/y/z applied as YXZ
			List<Float> r = rot.get();
			// rotationYXZ takes the Y angle first: "rot" (0, 90, 0) becomes a quarter turn about
			// Y.
			q = new Quaternionf().rotationYXZ((float) Math.toRadians(r.get(1)),
					(float) Math.toRadians(r.get(0)), (float) Math.toRadians(r.get(2)));
		} else {
			// With neither field, the part loads with no turn.
			q = new Quaternionf();
		}
		// Without "home", the home point is the joint itself, as at() would set it.
		List<Float> h = home.orElse(pos);
		// A stored heart loads as the torso.
		return new FleshPart(part == BodyPart.HEART ? BodyPart.TORSO : part, source, pos.get(0),
				pos.get(1), pos.get(2), q.x, q.y, q.z, q.w, h.get(0), h.get(1), h.get(2), death.orElse(null),
				noseless);
	}
}
