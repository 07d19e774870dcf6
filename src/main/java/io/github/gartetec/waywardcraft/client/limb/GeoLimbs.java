package io.github.gartetec.waywardcraft.client.limb;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.combat.BodyPart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Limbs for GeckoLib stands.
 *
 * GeckoLib renderers have no {@link ModelPart} tree, so limbs are found by bone name in
 * the baked model, measured, and drawn by walking the bone tree in its rest pose. Bones
 * of removed limbs are also hidden while a GeckoLib entity renders.
 *
 * A model that fails once marks its entity type as broken, and it is never tried again.
 */
final class GeoLimbs {
    private GeoLimbs() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Where one limb sits in a model's bone tree: its bone, the other parts' bones to skip,
     * and the centre and largest extent of its geometry, measured in render space.
     */
    private record Fit(GeoBone bone, Set<GeoBone> skip, Vector3f centre, float size) {}

    /** Measured once per model; the cache is cleared once it grows past 128 models. */
    private static final Map<BakedGeoModel, Map<BodyPart, Fit>> FITS = new IdentityHashMap<>();

    /** Entity types whose models failed once — never tried again. */
    private static final Set<EntityType<?>> BROKEN = new HashSet<>();

    static void init() {
        // The pre listener is registered at LOWEST, so it runs after other listeners on the same
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GeoLimbs::onPre);
        NeoForge.EVENT_BUS.addListener(GeoLimbs::onPost);
    }

    static boolean handles(EntityRenderer<?> renderer, Entity stand) {
        // Entity types already marked broken fall back to plain drawing here and are not tried
        // again.
        return renderer instanceof GeoEntityRenderer && stand instanceof GeoAnimatable
                && !BROKEN.contains(stand.getType());
    }

    @Nullable
    private static BakedGeoModel modelOf(GeoEntityRenderer renderer, Entity stand) {
        GeoModel model = renderer.getGeoModel();
        ResourceLocation res = model.getModelResource((GeoAnimatable) stand, renderer);
        // Null when the model names no resource, or when that resource has no baked model.
        return res == null ? null : GeckoLibCache.getBakedModels().get(res);
    }

    // --- Drawing --------------------------------------------------------------

    /**
     * Draw the asked-for limb of the donor's model, posed from {@code poseFrom} when given,
     * centred on the limb's slot and scaled so its largest extent matches the limb's length.
     */
    static boolean render(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                          LimbModels.GeoDonor donor, BodyPart part, @Nullable ModelPart poseFrom) {
        EntityType<?> type = donor.stand().getType();
        if (BROKEN.contains(type)) return false;
        // The pose to return to when drawing throws partway, however deep the walk had pushed.
        PoseStack.Pose base = poseStack.last();
        try {
            // Anything that throws from here on, including a failed cast, marks the whole entity
            // type as broken.
            BakedGeoModel model = modelOf((GeoEntityRenderer<?>) donor.renderer(), donor.stand());
            Fit fit = model == null ? null : fits(model).get(part);
            if (fit == null) return false;
            poseStack.pushPose();
            if (poseFrom != null) poseFrom.translateAndRotate(poseStack);
            // Move to the centre of the limb's slot.
            Vector3f c = LimbModels.centre(part, false);
            poseStack.translate(c.x() / 16f, c.y() / 16f, c.z() / 16f);
            // Uniform scale so the bone's largest extent fills the limb's length.
            float k = (LimbModels.length(part) / 16f) / fit.size();
            poseStack.scale(k, k, k);
            // Into render space (mirrored on X and Y), then the bone's geometry around its own centre.
            poseStack.scale(-1f, -1f, 1f);
            // Pose operations apply to vertices in reverse order. Geometry is first shifted so its
            // measured centre sits at the origin, then mirrored and scaled, and only then moved
            // onto the slot.
            poseStack.translate(-fit.centre().x(), -fit.centre().y(), -fit.centre().z());
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(donor.texture()));
            walk(poseStack, fit.bone(), fit.skip(), (pose, cube) -> emit(pose, cube, vc, light, overlay));
            poseStack.popPose();
            return true;
        } catch (Throwable t) {
            while (poseStack.last() != base) poseStack.popPose();
            BROKEN.add(type);
            LOGGER.warn("Couldn't draw a limb of {} from its GeckoLib model; drawing it plainly",
                    EntityType.getKey(type), t);
            return false;
        }
    }

    private interface CubeVisitor {
        void cube(PoseStack.Pose pose, GeoCube cube);
    }

    /**
     * Visit the cubes of {@code bone} and everything below it, except skipped bones and
     * bones that never render, with {@code poseStack} posed at each bone's initial
     * snapshot (or its own rotation when it has none).
     */
    private static void walk(PoseStack poseStack, GeoBone bone, Set<GeoBone> skip, CubeVisitor visitor) {
        // shouldNeverRender may be null, and null counts as false.
        if (skip.contains(bone) || Boolean.TRUE.equals(bone.shouldNeverRender())) return;

        poseStack.pushPose();

        // Rest pose: the snapshot's offset, then rotation (Z, Y, X) and scale about the pivot.
        var rest = bone.getInitialSnapshot();
        float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;

        if (rest != null) {
            poseStack.translate(-rest.getOffsetX() / 16f, rest.getOffsetY() / 16f, rest.getOffsetZ() / 16f);
        }
        // The pivot is entered here and left at the matching translate below. Rotation and scale
        // therefore act about the pivot, not the model origin.
        poseStack.translate(px, py, pz);

        float rx = rest != null ? rest.getRotX() : bone.getRotX();
        float ry = rest != null ? rest.getRotY() : bone.getRotY();
        float rz = rest != null ? rest.getRotZ() : bone.getRotZ();
        if (rz != 0f) poseStack.mulPose(Axis.ZP.rotation(rz));
        if (ry != 0f) poseStack.mulPose(Axis.YP.rotation(ry));
        if (rx != 0f) poseStack.mulPose(Axis.XP.rotation(rx));
        if (rest != null && (rest.getScaleX() != 1f || rest.getScaleY() != 1f || rest.getScaleZ() != 1f)) {
            poseStack.scale(rest.getScaleX(), rest.getScaleY(), rest.getScaleZ());
        }

        poseStack.translate(-px, -py, -pz);
        for (GeoCube cube : bone.getCubes()) {
            // Each cube gets its own push, so one cube's rotation does not carry over to the next
            // cube or to the children.
            poseStack.pushPose();
            RenderUtil.translateToPivotPoint(poseStack, cube);
            RenderUtil.rotateMatrixAroundCube(poseStack, cube);
            RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
            visitor.cube(poseStack.last(), cube);
            poseStack.popPose();
        }
        // Children inherit this bone's pose. The pop below keeps that pose from leaking to
        // siblings.
        for (GeoBone child : bone.getChildBones()) walk(poseStack, child, skip, visitor);

        poseStack.popPose();
    }

    /** Emit a cube's quads through {@code vc}, transformed by {@code pose}, in white. */
    private static void emit(PoseStack.Pose pose, GeoCube cube, VertexConsumer vc, int light, int overlay) {
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            // The normal is copied because JOML's transform writes into its argument. Without the
            // copy, the quad's stored normal would change.
            Vector3f n = pose.normal().transform(new Vector3f(quad.normal()));
            RenderUtil.fixInvertedFlatCube(cube, n);
            for (var v : quad.vertices()) {
                Vector4f p = pose.pose().transform(new Vector4f(v.position().x(),
                        v.position().y(), v.position().z(), 1f));
                // A colour of -1 is 0xFFFFFFFF: opaque white, leaving the texture's own colours as
                // they are.
                vc.addVertex(p.x(), p.y(), p.z(), -1, v.texU(), v.texV(), overlay, light, n.x(), n.y(), n.z());
            }
        }
    }

    // --- Measuring ------------------------------------------------------------

    private static Map<BodyPart, Fit> fits(BakedGeoModel model) {
        Map<BodyPart, Fit> known = FITS.get(model);
        if (known != null) return known;
        // The whole cache is dropped at once, not one entry at a time. Every model is then
        // measured again on next use.
        if (FITS.size() > 128) FITS.clear();
        Map<BodyPart, GeoBone> found = new EnumMap<>(BodyPart.class);
        // For example, a bone at depth 1 beats one at depth 2. At equal depth, "RightArm" (2
        // words) beats "RightArmUpper" (3 words).
        Map<BodyPart, int[]> rank = new EnumMap<>(BodyPart.class); // depth, then word count: outermost and shortest win
        for (GeoBone top : model.topLevelBones()) find(top, 0, found, rank);

        // Each part skips the other parts' bones, so a limb draws only its own geometry.
        Set<GeoBone> parts = new HashSet<>(found.values());

        Map<BodyPart, Fit> fits = new EnumMap<>(BodyPart.class);
        found.forEach((part, bone) -> {
            // When a torso bone holds the arm bones as children, the torso is drawn without them.
            Set<GeoBone> skip = new HashSet<>(parts);
            skip.remove(bone);
            Fit fit = measure(bone, skip);
            if (fit != null) fits.put(part, fit);
        });
        // The heart is drawn from the torso's bones.
        if (fits.containsKey(BodyPart.TORSO)) fits.put(BodyPart.HEART, fits.get(BodyPart.TORSO));
        FITS.put(model, fits);
        return fits;
    }

    private static void find(GeoBone bone, int depth, Map<BodyPart, GeoBone> found, Map<BodyPart, int[]> rank) {
        List<String> words = words(bone.getName());
        BodyPart part = partNamed(words);
        if (part != null) {
            int[] r = {depth, words.size()};
            int[] best = rank.get(part);
            // Only a strictly better rank replaces a bone. On a tie, the bone met first in
            // depth-first order keeps the part.
            if (best == null || r[0] < best[0] || (r[0] == best[0] && r[1] < best[1])) {
                found.put(part, bone);
                rank.put(part, r);
            }
        }
        for (GeoBone child : bone.getChildBones()) find(child, depth + 1, found, rank);
    }

    /** {@code RightArmBase2_22} -> [right, arm, base]. Camel case splits words; digits and symbols are dropped. */
    private static List<String> words(String name) {
        // The second pass splits a run of capitals before a capitalised word, so "HTMLParser"
        // becomes "HTML Parser".
        String spaced = name.replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2");
        List<String> out = new ArrayList<>();
        // A name starting with a symbol gives an empty first piece, which is dropped.
        for (String w : spaced.toLowerCase(Locale.ROOT).split("[^a-z]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** Words that mark a bone as something other than a whole limb, head or torso. */
    private static final Set<String> NOT_A_PART = Set.of("armor", "armour", "item", "held", "layer",
            "overlay", "sleeve", "wear", "outer", "cape", "hat", "locator", "fore", "forearm", "lower", "hand", "foot", "shin");

    @Nullable
    private static BodyPart partNamed(List<String> w) {
        if (w.isEmpty()) return null;
        for (String bad : NOT_A_PART) if (w.contains(bad)) return null;
        String flat = String.join("", w);
        // This also catches armour joined into one word, such as "leftarmorplate", which the word
        // check misses.
        if (flat.contains("armor") || flat.contains("armour")) return null;

        // Single letters count as sides, so "arm_r" is a right arm and "l_leg" a left leg.
        boolean right = w.contains("right") || w.contains("r") || flat.startsWith("right") || flat.endsWith("right") || flat.contains("bipedright");
        boolean left = w.contains("left") || w.contains("l") || flat.startsWith("left") || flat.endsWith("left") || flat.contains("bipedleft");

        if (named(w, flat, "arm")) {
            // A name that gives both sides or neither side cannot say which arm it is, so it is no
            // part.
            if (right == left) return null;
            return right ? BodyPart.RIGHT_ARM : BodyPart.LEFT_ARM;
        }
        if (named(w, flat, "leg")) {
            // Legs named front, back or hind are left out, as with "frontLeftLeg".
            if (right == left || w.contains("front") || w.contains("back") || w.contains("hind")) return null;
            return right ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG;
        }
        // Head and torso only match short names: "Head" and "UpperBody" match, "HeadFeatherTuft"
        // does not.
        if (w.size() <= 2 && (w.contains("head") || flat.equals("bipedhead"))) return BodyPart.HEAD;
        if (w.size() <= 2 && (w.contains("torso") || w.contains("chest") || w.contains("body") || flat.equals("bipedbody"))) return BodyPart.TORSO;
        return null;
    }

    private static boolean named(List<String> w, String flat, String limb) {
        if (w.contains(limb)) return true;
        for (String side : new String[]{"right", "left", "r", "l", "bipedright", "bipedleft"}) {
            // The whole flat name must match, like "rightarm", "legl" or "bipedleftarm".
            // "leftarmbig" does not.
            if (flat.equals(side + limb) || flat.equals(limb + side)) return true;
        }
        return false;
    }

    @Nullable
    private static Fit measure(GeoBone bone, Set<GeoBone> skip) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // A fresh PoseStack measures the bone in the same space that render's walk draws it in.
        // That keeps the centre and size consistent with the transforms render applies first.
        walk(new PoseStack(), bone, skip, (pose, cube) -> {
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (var v : quad.vertices()) {
                    Vector4f p = pose.pose().transform(new Vector4f(v.position().x(),
                            v.position().y(), v.position().z(), 1f));
                    min[0] = Math.min(min[0], p.x()); min[1] = Math.min(min[1], p.y()); min[2] = Math.min(min[2], p.z());
                    max[0] = Math.max(max[0], p.x()); max[1] = Math.max(max[1], p.y()); max[2] = Math.max(max[2], p.z());
                }
            }
        });
        // If no vertex is visited, each span is -MAX - MAX, which is negative infinity, so the
        // check below fails. NaN fails it too.
        float size = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
        // No usable geometry means no fit; the part is simply not drawn.
        if (!(size > 1e-4f) || size == Float.MAX_VALUE) return null;
        // The skip set is copied, so later edits to the working set do not reach the cached Fit.
        return new Fit(bone, Set.copyOf(skip), new Vector3f((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2), size);
    }

    // --- Hiding removed limbs while a GeckoLib entity renders -------------------

    /** A bone we hid for this render, with the state to restore once it is done. */
    private record Hidden(GeoBone bone, boolean hidden, boolean childrenHidden) {}

    private static final Deque<List<Hidden>> HIDDEN = new ArrayDeque<>();

    private static void onPre(GeoRenderEvent.Entity.Pre event) {
        List<Hidden> hidden = new ArrayList<>();
        // The list is pushed before any early return, so every pre has an entry for its post.
        // Nested renders each get their own entry, and post takes the most recent.
        HIDDEN.push(hidden);
        Entity e = event.getEntity();
        if (e == null || !ClientBodyParts.anyRemoved(e.getId())) return;
        Map<BodyPart, Fit> fits = fits(event.getModel());
        for (BodyPart part : BodyPart.LIMBS) {
            if (!ClientBodyParts.removed(e.getId(), part)) continue;
            Fit fit = fits.get(part);
            if (fit == null) continue;
            GeoBone bone = fit.bone();
            // The prior state is saved before changing it, so post restores what was there, not
            // plain visible.
            hidden.add(new Hidden(bone, bone.isHidden(), bone.isHidingChildren()));
            bone.setHidden(true);
            // A removed torso keeps its children visible; any other part hides its children too.
            bone.setChildrenHidden(part != BodyPart.TORSO);
        }
    }

    private static void onPost(GeoRenderEvent.Entity.Post event) {
        List<Hidden> hidden = HIDDEN.poll();
        if (hidden == null) return; // no matching pre-render
        // Restoring in reverse order means that when one bone was hidden twice, the state saved
        // first is written last.
        for (int i = hidden.size() - 1; i >= 0; i--) {
            Hidden h = hidden.get(i);
            h.bone().setHidden(h.hidden());
            h.bone().setChildrenHidden(h.childrenHidden());
        }
    }
}
