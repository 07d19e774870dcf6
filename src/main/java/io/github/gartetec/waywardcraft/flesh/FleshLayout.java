package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The body's joint model: where each part sits for every pose.
 * <p>
 * A pose is a basis (model-to-world rotation); a part at model joint {@code p} sits at
 * {@code B(p) + neck}.
 */
public final class FleshLayout {
    /**
     * Max gap between two parts' boxes still counted as joined.
     */
    public static final double HOLD = 16.0;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FleshLayout() {
    }

    // --- the joints (body-local, model orientation) --------------------------------------

    /**
     * Where each part's pivot sits on its body, in the body's local frame.
     */
    public static Vector3f joint(BodyPart part) {
        return switch (part) {
            // Model y points toward the feet, so legs at y = 12 sit below the arms at y = 2; arms
            // are 5 out on x, legs 1.9.
            case RIGHT_ARM -> new Vector3f(-5.0f, 2.0f, 0.0f);
            case LEFT_ARM -> new Vector3f(5.0f, 2.0f, 0.0f);
            case RIGHT_LEG -> new Vector3f(-1.9f, 12.0f, 0.0f);
            case LEFT_LEG -> new Vector3f(1.9f, 12.0f, 0.0f);
            default -> new Vector3f(); // head, torso and heart sit at the origin
        };
    }

    /**
     * The model-to-world rotation mapping the model's y and z axes to the given world vectors.
     */
    public static Quaternionf basis(Vector3f y, Vector3f z) {
        // x = y × z gives a right-handed frame; y and z must be unit and perpendicular, as
        // setFromNormalized expects.
        Vector3f x = new Vector3f(y).cross(z);
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z)).normalize();
    }

    /**
     * A direction as a unit world vector.
     */
    public static Vector3f dir(Direction d) {
        return new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /**
     * The standing pose facing {@code facing}.
     */
    public static Quaternionf standing(Direction facing) {
        // Model y maps to world down and model z to the side opposite facing.
        return basis(dir(Direction.DOWN), dir(facing.getOpposite()));
    }

    /**
     * The pose lying on the back with the crown toward {@code head}.
     */
    public static Quaternionf lyingOnBack(Direction head) {
        // Model y, toward the feet, points away from the crown; model z points down.
        return basis(dir(head.getOpposite()), dir(Direction.DOWN));
    }

    // --- poses — where the parts sit -----------------------------------------------------

    /**
     * Build one body at {@code neck} (world position of the neck base, where head meets torso) in
     * the given orientation — every pose builder below is this with a basis.
     */
    public static List<FleshPart> body(RemainsBody body, Vector3f neck, Quaternionf turn,
                                       @Nullable RemainsComponent death, boolean noseless) {
        List<FleshPart> out = new ArrayList<>();
        for (BodyPart part : RemainsBody.SLOTS) {
            LimbSource src = body.get(part);
            if (src != null) {
                // joint() returns a fresh vector each call, so transforming it in place changes
                // nothing shared.
                Vector3f at = turn.transform(joint(part)).add(neck);
                boolean head = part == BodyPart.HEAD;
                out.add(FleshPart.oriented(part, src, at, turn,
                        head ? death : null, head && noseless));
            }
        }
        return out;
    }

    /**
     * The body lying on its back with the crown toward {@code head}, the neck one block from
     * the block's centre in that direction.
     */
    public static List<FleshPart> lying(RemainsBody body, Direction head,
                                        @Nullable RemainsComponent death, boolean noseless) {
        // Block centre at height 4, pushed one block toward the crown; head north gives (8, 4,
        // -8).
        Vector3f neck = new Vector3f(8.0f, 4.0f, 8.0f).add(dir(head).mul(16.0f));
        return body(body, neck, lyingOnBack(head), death, noseless);
    }

    /**
     * The body upright facing {@code out}, the neck near the block's top and set back from
     * {@code out}.
     */
    public static List<FleshPart> hanging(RemainsBody body, Direction out,
                                          @Nullable RemainsComponent death, boolean noseless) {
        // Out north gives (8, 24, 12).
        Vector3f neck = new Vector3f(8.0f, 24.0f, 8.0f).sub(dir(out).mul(4.0f));
        return body(body, neck, standing(out), death, noseless);
    }

    /**
     * The body standing, facing {@code facing}.
     */
    public static List<FleshPart> upright(RemainsBody body, Direction facing,
                                          @Nullable RemainsComponent death, boolean noseless) {
        return body(body, new Vector3f(8.0f, 24.0f, 8.0f), standing(facing), death, noseless);
    }

    /**
     * A part placed at its joint on an existing body, oriented like its torso. Null if the
     * list carries no torso.
     */
    @Nullable
    public static FleshPart onJoint(List<FleshPart> parts, BodyPart part, LimbSource src,
                                    @Nullable RemainsComponent death, boolean noseless) {
        FleshPart torso = null;
        // With no break, the last torso in the list is the one used.
        for (FleshPart p : parts) {
            if (p.part() == BodyPart.TORSO) {
                torso = p;
            }
        }
        if (torso == null) {
            return null;
        }
        Quaternionf turn = torso.modelToWorld();
        Vector3f at = turn.transform(joint(part)).add(torso.x(), torso.y(), torso.z());
        return FleshPart.oriented(part, src, at, turn, part == BodyPart.HEAD ? death : null, noseless);
    }

    // --- the score's tools ---------------------------------------------------------------

    /**
     * The union of the parts' boxes, null for none.
     */
    @Nullable
    public static AABB bounds(List<FleshPart> parts) {
        AABB all = null;
        for (FleshPart p : parts) {
            all = all == null ? p.box() : all.minmax(p.box());
        }
        return all;
    }

    /**
     * Closest distance between two boxes; 0 when they touch or overlap.
     */
    public static double gap(AABB a, AABB b) {
        // Separation on each axis, clamped at 0 where the ranges overlap; x ranges [0,2] and [5,6]
        // give dx = 3.
        double dx = Math.max(0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * How many parts are joined to the root (the heads if any, else the torsos) through
     * anatomical edges whose boxes lie within {@link #HOLD}; 0 with neither.
     */
    public static int attached(List<FleshPart> parts) {
        // An empty list gives 0.
        int n = parts.size();
        AABB[] boxes = new AABB[n];
        for (int i = 0; i < n; i++) {
            boxes[i] = parts.get(i).box();
        }
        boolean[] held = new boolean[n];
        boolean anyHead = false;
        for (FleshPart p : parts) {
            anyHead |= p.part() == BodyPart.HEAD;
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            BodyPart k = parts.get(i).part();
            // Root at the heads; with no head, root at the torsos.
            if (anyHead ? k == BodyPart.HEAD : k == BodyPart.TORSO) {
                held[i] = true;
                queue.add(i);
            }
        }
        // The roots count as attached themselves.
        int count = queue.size();
        while (!queue.isEmpty()) {
            int i = queue.poll();
            BodyPart from = parts.get(i).part();
            for (int j = 0; j < n; j++) {
                if (held[j]) {
                    continue;
                }
                BodyPart to = parts.get(j).part();
                // The anatomical edges: a torso from a head or torso, arms/legs from a torso or
                // another arm/leg, a head from a torso.
                boolean may = to == BodyPart.TORSO
                        ? (from == BodyPart.HEAD || from == BodyPart.TORSO)
                        : ((to.isArm() || to.isLeg()) ? (from == BodyPart.TORSO || from.isArm() || from.isLeg())
                        : (to == BodyPart.HEAD && from == BodyPart.TORSO));
                // A part is held at most once, so each part adds to the count only once; the edges
                // run only from a held part to an unheld one.
                if (may && gap(boxes[i], boxes[j]) <= HOLD) {
                    held[j] = true;
                    count++;
                    queue.add(j);
                }
            }
        }
        return count;
    }

    /**
     * The parts shifted bodily.
     */
    public static List<FleshPart> moved(List<FleshPart> parts, float dx, float dy, float dz) {
        List<FleshPart> out = new ArrayList<>(parts.size());
        for (FleshPart p : parts) {
            out.add(p.moved(dx, dy, dz));
        }
        return out;
    }

    /**
     * The parts turned as rigid bodies about a vertical through {@code centre}, by
     * {@code quarters} quarter-turns clockwise seen from above (quarters=1 = heading east
     * becomes heading south).
     */
    public static List<FleshPart> turned(List<FleshPart> parts, Vector3f centre, int quarters) {
        // Negative turns wrap round; -1 becomes 3.
        int q = Math.floorMod(quarters, 4);
        if (q == 0) {
            // With no turn, the same list is returned, not a copy.
            return parts;
        }
        // A negative angle about +y turns clockwise seen from above: east (+x) goes to south (+z).
        Quaternionf r = new Quaternionf().rotationY((float) (-Math.PI / 2 * q));
        List<FleshPart> out = new ArrayList<>(parts.size());
        for (FleshPart p : parts) {
            out.add(p.rotatedAbout(centre, r));
        }
        return out;
    }

    /**
     * The horizontal direction the first torso heads. Null when there is no torso.
     */
    @Nullable
    public static Direction heading(List<FleshPart> parts) {
        FleshPart torso = null;
        for (FleshPart p : parts) {
            if (p.part() == BodyPart.TORSO) {
                torso = p;
                break;
            }
        }
        if (torso == null) {
            return null;
        }
        Quaternionf q = torso.modelToWorld();
        // Model -y runs from feet to crown, so this is the spine's upward direction.
        Vector3f up = q.transform(new Vector3f(0, -1, 0));
        // A spine lying near flat gives the heading itself; otherwise use the model's +z axis.
        Vector3f ref = Math.abs(up.y) < 0.7f ? up : q.transform(new Vector3f(0, 0, 1));
        // y is dropped so the result is always a horizontal direction.
        return Direction.getNearest(ref.x, 0, ref.z);
    }
}
