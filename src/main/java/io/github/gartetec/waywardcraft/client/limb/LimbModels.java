package io.github.gartetec.waywardcraft.client.limb;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.client.render.HumanNpcRenderer;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbEffects;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.flesh.PartShapes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Borrow a limb by letting someone else's model render it.
 *
 * A limb is an image plus a place to put it: every renderer draws through an instance
 * of its {@link EntityModel}, every model is a tree of {@link ModelPart}s, and a part
 * that copies another part's pose follows it for free.
 */
public final class LimbModels {

    private LimbModels() {}

    /** Who to borrow from, and what their limb sheet looks like. */
    public sealed interface Donor permits HumanoidDonor, NamedPartsDonor, GeoDonor {
        ResourceLocation texture();
    }

    /** Vanilla-shaped: slot fields. Players, humans, villagers, zombies — every biped. */
    public record HumanoidDonor(HumanoidModel<?> model, ResourceLocation texture) implements Donor {}

    /** Models whose parts are found by name under a root part. */
    public record NamedPartsDonor(ModelPart root, ResourceLocation texture) implements Donor {}

    /** GeckoLib: no vanilla model, drawn through its renderer, see {@link GeoLimbs}. */
    public record GeoDonor(EntityRenderer<?> renderer, LivingEntity stand, ResourceLocation texture) implements Donor {}

    // -- models ----------------------------------------------------------------------------

    // Wide (Steve) and slim (Alex) player models, baked on first use.
    @Nullable private static PlayerModel<LivingEntity> wide;
    @Nullable private static PlayerModel<LivingEntity> slim;

    private static PlayerModel<LivingEntity> wide() {
        if (wide == null) wide = new PlayerModel<>(Minecraft.getInstance()
                .getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        return wide;
    }

    private static PlayerModel<LivingEntity> slim() {
        if (slim == null) slim = new PlayerModel<>(Minecraft.getInstance()
                .getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
        return slim;
    }

    // -- renderers ---------------------------------------------------------------------------

    // One dummy entity per type, created in the client level and reused, so the
    // renderer can be asked for its model and texture.
    private static final Map<EntityType<?>, LivingEntity> DUMMIES = new HashMap<>();
    private static @Nullable ClientLevel dummyLevel;

    /**
     * Read once at class load. GeoLimbs is only reached when this is true.
     */
    private static final boolean GECKOLIB = ModList.get().isLoaded("geckolib");
    private static final ResourceLocation WOLF_SKIN =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/skins/werewolf.png");

    private static @Nullable LivingEntity dummy(EntityType<?> type) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level there is no dummy, and donor() falls back to the default player skin.
        if (level == null) return null;
        // Dummies belong to a level; start over when it changes.
        if (level != dummyLevel) {
            // The old level's dummies are dropped before any are created in the new one.
            DUMMIES.clear();
            dummyLevel = level;
        }
        // When the type does not create a LivingEntity, the function returns null and HashMap
        // stores nothing, so that type is tried again on the next call.
        return DUMMIES.computeIfAbsent(type, t -> t.create(level) instanceof LivingEntity le ? le : null);
    }

    private static boolean night() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        // floorMod keeps the time in 0..23999 even when day time is negative. 13000 through 22999
        // counts as night, so a day time of 37000 maps to 13000 and is night.
        long t = Math.floorMod(level.getDayTime(), 24000L);
        return t >= 13000 && t < 23000;
    }

    public static Donor donor(LimbSource src) {
        Minecraft mc = Minecraft.getInstance();
        // Wolfish parts draw with the werewolf skin.
        if (LimbEffects.wolfish(src, night())) return new HumanoidDonor(wide(), WOLF_SKIN);
        // The wolfish check above runs first, so it overrides even a player's own skin.
        if (src.isPlayer()) {
            // Without a profile, the default skin for the nil UUID stands in.
            PlayerSkin skin = src.profile()
                    .map(p -> mc.getSkinManager().getInsecureSkin(p.gameProfile()))
                    .orElseGet(() -> DefaultPlayerSkin.get(Util.NIL_UUID));
            // The skin decides between slim and wide arms.
            return new HumanoidDonor(
                    skin.model() == PlayerSkin.Model.SLIM ? slim() : wide(),
                    skin.texture());
        }
        // A non-negative variant marks a human NPC. A negative one falls through to the mob path.
        if (src.variant() >= 0) {
            // Human NPCs: the NPC renderer's texture for this variant.
            return new HumanoidDonor(src.slim() ? slim() : wide(),
                    HumanNpcRenderer.texture(src.variant(), src.slim()));
        }
        // Other mobs: borrow the model and texture of a dummy of the same type.
        EntityType<?> type = src.type();
        LivingEntity stand = type == null ? null : dummy(type);
        if (stand != null) {
            EntityRenderer<? super LivingEntity> renderer = mc.getEntityRenderDispatcher().getRenderer(stand);
            // The texture is read once here and shared by whichever donor kind is built below.
            ResourceLocation texture = renderer.getTextureLocation(stand);
            if (renderer instanceof LivingEntityRenderer<?, ?> living) {
                EntityModel<?> model = living.getModel();
                // Humanoid slot fields are tried before the named-part tree.
                if (model instanceof HumanoidModel<?> humanoid)
                    return new HumanoidDonor(humanoid, texture);
                if (model instanceof HierarchicalModel<?> named)
                    return new NamedPartsDonor(named.root(), texture);
            }
            // GeckoLib renderers have no vanilla model; GeoLimbs is only touched when the
            // mod is loaded.
            if (GECKOLIB && GeoLimbs.handles(renderer, stand))
                return new GeoDonor(renderer, stand, texture);
        }
        // No usable donor: the default player skin.
        return new HumanoidDonor(wide(), DefaultPlayerSkin.getDefaultTexture());
    }

    // -- parts -----------------------------------------------------------------------------

    /** The limb a slot maps to. The layer hangs a graft on this part, so it swings with the arm. */
    public static ModelPart part(HumanoidModel<?> m, BodyPart part) {
        return switch (part) {
            case HEAD -> m.head;
            // The heart is a point in the torso; hang it on the body.
            case TORSO, HEART -> m.body;
            case RIGHT_ARM -> m.rightArm;
            case LEFT_ARM -> m.leftArm;
            case RIGHT_LEG -> m.rightLeg;
            case LEFT_LEG -> m.leftLeg;
        };
    }

    /**
     * The same slot looked up by child name instead of field — for models that have a
     * named part tree rather than the humanoid slots.
     */
    public static @Nullable ModelPart named(ModelPart root, BodyPart part) {
        String name = switch (part) {
            case HEAD -> "head";
            case TORSO, HEART -> "body";
            case RIGHT_ARM -> "right_arm";
            case LEFT_ARM -> "left_arm";
            case RIGHT_LEG -> "right_leg";
            case LEFT_LEG -> "left_leg";
        };
        // Children of the root win over children of the body.
        if (root.hasChild(name)) return root.getChild(name);
        // Also look one level down, under the body.
        if (root.hasChild("body") && root.getChild("body").hasChild(name))
            return root.getChild("body").getChild(name);
        return null;
    }

    /**
     * A slot's part on whichever model shape this is — humanoid fields or a named tree.
     */
    public static @Nullable ModelPart partOf(EntityModel<?> model, BodyPart part) {
        if (model instanceof HumanoidModel<?> h) return part(h, part);
        if (model instanceof HierarchicalModel<?> n) return named(n.root(), part);
        return null; // flat models with no part tree: nothing to hang a graft on
    }

    /** The slot's outer layer — hat, sleeve, jacket, trousers. The hat exists on any
     * humanoid; the rest only on players. */
    public static @Nullable ModelPart overlay(HumanoidModel<?> m, BodyPart part) {
        // The hat is a layer on the head — on anything, not just players.
        if (part == BodyPart.HEAD) return m.hat;
        // Any other humanoid has the hat only, so the remaining slots have no outer layer.
        if (!(m instanceof PlayerModel<?> p)) return null;
        return switch (part) {
            case TORSO, HEART -> p.jacket;
            case RIGHT_ARM -> p.rightSleeve;
            case LEFT_ARM -> p.leftSleeve;
            case RIGHT_LEG -> p.rightPants;
            case LEFT_LEG -> p.leftPants;
            default -> null;
        };
    }

    /**
     * The centre of a player-shaped part relative to its pivot, in model pixels. Slim
     * arms are narrower, so their centre sits closer to the pivot.
     */
    static Vector3f centre(BodyPart part, boolean slim) {
        // A wide right arm spanning x -3 to 1 centres at -1; a slim one spanning -2 to 1 centres
        // at -0.5. Every other part ignores slim.
        float arm = slim ? 0.5F : 1.0F;
        return switch (part) {
            case HEAD -> new Vector3f(0F, -4F, 0F);
            case RIGHT_ARM -> new Vector3f(-arm, 4F, 0F);
            case LEFT_ARM -> new Vector3f(arm, 4F, 0F);
            default -> new Vector3f(0F, 6F, 0F);
        };
    }

    /** Length of the part along its axis, in model pixels. */
    static float length(BodyPart part) {
        // The head is 8 pixels long; every other slot is 12.
        return part == BodyPart.HEAD ? 8F : 12F;
    }

    /** Draw one limb wherever the model puts it. */
    public static void renderPart(PoseStack poseStack, MultiBufferSource buffer, int light,
                                  int overlay, LimbSource src, BodyPart part,
                                  @Nullable ModelPart poseFrom) {
        renderPart(poseStack, buffer, light, overlay, donor(src), part, poseFrom, false);
    }

    /**
     * As above, but with the source's nose optionally left out.
     */
    public static void renderPart(PoseStack poseStack, MultiBufferSource buffer, int light,
                                  int overlay, LimbSource src, BodyPart part,
                                  @Nullable ModelPart poseFrom, boolean noseless) {
        renderPart(poseStack, buffer, light, overlay, donor(src), part, poseFrom, noseless);
    }

    /**
     * Draw one limb at a given pose instead of a part's.
     */
    public static void renderPartAt(PoseStack poseStack, MultiBufferSource buffer, int light,
                                    int overlay, LimbSource src, BodyPart part, PartPose pose) {
        // A bare part with no cubes or children, there only to carry the pose that draw() copies.
        ModelPart at = new ModelPart(List.of(), Map.of());
        at.loadPose(pose);
        renderPart(poseStack, buffer, light, overlay, donor(src), part, at, false);
    }

    /**
     * Draw one limb centred on the origin — for a consumer that places the result
     * itself.
     */
    public static void renderCentred(PoseStack poseStack, MultiBufferSource buffer, int light,
                                     int overlay, LimbSource src, BodyPart part) {
        renderCentred(poseStack, buffer, light, overlay, src, part, false);
    }

    /**
     * As above, optionally without the nose.
     */
    public static void renderCentred(PoseStack poseStack, MultiBufferSource buffer, int light,
                                     int overlay, LimbSource src, BodyPart part, boolean noseless) {
        Donor d = donor(src);
        Vector3f c;
        // Players, NPCs and GeckoLib donors use the fixed player-shaped centres. Slim is detected
        // by identity with the cached slim model.
        if (src.isPlayer() || src.variant() >= 0 || d instanceof GeoDonor) {
            c = centre(part, d instanceof HumanoidDonor h && h.model == slim);
        } else {
            // A mob: centre on the part's box from its own shape.
            PartShapes.Box box = PartShapes.box(src, part);
            c = new Vector3f(box.cx(), box.cy(), box.cz());
        }
        poseStack.pushPose();
        // Model pixels become blocks at 16 per block: a head centre at y -4 translates by +0.25 in
        // y.
        poseStack.translate(-c.x() / 16F, -c.y() / 16F, -c.z() / 16F);
        renderPart(poseStack, buffer, light, overlay, d, part, null, noseless);
        poseStack.popPose();
    }

    /**
     * Whether the donor's head has a nose part.
     */
    public static boolean hasNose(LimbSource src) {
        ModelPart head = headOf(donor(src));
        return head != null && head.hasChild("nose");
    }

    /**
     * Draw the donor's nose on its own, centred on itself. Reads the part's own cube
     * bounds rather than a hardcoded box.
     */
    public static void renderNose(PoseStack poseStack, MultiBufferSource buffer, int light,
                                  int overlay, LimbSource src) {
        Donor d = donor(src);
        ModelPart head = headOf(d);
        if (head == null || !head.hasChild("nose")) return;
        ModelPart nose = head.getChild("nose");
        // The pose is stored here and reloaded before drawing; draw() zeroes it again itself.
        PartPose before = nose.storePose();
        nose.loadPose(PartPose.ZERO);
        // These are sentinels. If the nose has no cubes they stay untouched and nothing is drawn.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Bounds of the nose part's cubes only.
        nose.visit(new PoseStack(), (pose, path, index, cube) -> {
            min[0] = Math.min(min[0], cube.minX);
            min[1] = Math.min(min[1], cube.minY);
            min[2] = Math.min(min[2], cube.minZ);
            max[0] = Math.max(max[0], cube.maxX);
            max[1] = Math.max(max[1], cube.maxY);
            max[2] = Math.max(max[2], cube.maxZ);
        });
        nose.loadPose(before);
        if (min[0] == Float.MAX_VALUE) return;
        // Centre it on itself.
        poseStack.pushPose();
        // Dividing the sum by 32 halves it to the midpoint and converts it to blocks. Bounds -1 to
        // 1 give 0; bounds 0 to 2 give -0.0625.
        poseStack.translate(
                -(min[0] + max[0]) / 32.0F, -(min[1] + max[1]) / 32.0F, -(min[2] + max[2]) / 32.0F);
        draw(poseStack, buffer, light, overlay, d.texture(), nose, null, false);
        poseStack.popPose();
    }

    // The donor's head part, if its model has one.
    private static @Nullable ModelPart headOf(Donor d) {
        return switch (d) {
            case HumanoidDonor h -> h.model.head;
            case NamedPartsDonor n -> named(n.root, BodyPart.HEAD);
            // GeckoLib donors have no part tree.
            case GeoDonor ignored -> null;
        };
    }

    private static void renderPart(PoseStack poseStack, MultiBufferSource buffer, int light,
                                   int overlay, Donor d, BodyPart part,
                                   @Nullable ModelPart poseFrom, boolean noseless) {
        // When GeoLimbs declines, the code below finds no part and draws the wide player model's
        // part instead.
        if (d instanceof GeoDonor g) {
            // No baked part to read: let GeoLimbs draw it from the gecko model, and fall
            // back below if it can't.
            if (GeoLimbs.render(poseStack, buffer, light, overlay, g, part, poseFrom)) return;
        }
        // Kept only to find an outer layer, so named-part donors never get one.
        HumanoidModel<?> humanoid = d instanceof HumanoidDonor h ? h.model : null;
        ModelPart mp = d instanceof HumanoidDonor h ? part(h.model, part)
                : d instanceof NamedPartsDonor n ? named(n.root, part) : null;
        // A donor without the part falls back to the wide player model's.
        if (mp == null) {
            // The texture stays the donor's, laid on the wide player model's part.
            humanoid = wide();
            mp = part(humanoid, part);
        }
        // With noseless, hide the head's nose part for this draw and restore it afterwards.
        ModelPart nose = noseless && part == BodyPart.HEAD && mp.hasChild("nose")
                ? mp.getChild("nose") : null;
        // Records the prior visibility, so a nose that was already hidden stays hidden.
        boolean noseWas = nose != null && nose.visible;
        if (nose != null) nose.visible = false;
        draw(poseStack, buffer, light, overlay, d.texture(), mp, poseFrom, false);
        if (nose != null) nose.visible = noseWas;
        // Whatever the donor wears there too, or the arm strips to its underlayer.
        ModelPart outer = humanoid == null ? null : overlay(humanoid, part);
        // Drawn after the base part, translucent, over it.
        if (outer != null) draw(poseStack, buffer, light, overlay, d.texture(), outer, poseFrom, true);
        // Models with one shared "arms" part and no separate arms: draw it with the torso.
        if (part == BodyPart.TORSO && d instanceof NamedPartsDonor n
                && n.root.hasChild("arms") && !n.root.hasChild("right_arm")) {
            ModelPart arms = n.root.getChild("arms");
            poseStack.pushPose();
            // Follows the parent's pose; without one, it sits at the current origin.
            if (poseFrom != null) poseFrom.translateAndRotate(poseStack);
            // Draw it in its initial pose, then restore its state.
            PartPose before = arms.storePose();
            boolean visible = arms.visible;
            // The initial pose, so whatever animation the donor's own renderer last left does not
            // carry over.
            arms.loadPose(arms.getInitialPose());
            arms.visible = true;
            arms.render(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(d.texture())),
                    light, overlay, tint);
            arms.loadPose(before);
            arms.visible = visible;
            poseStack.popPose();
        }
    }

    /** Colour multiplier applied while drawing parts; -1 means no tint. */
    public static int tint = -1;

    /** Draws one part; outer layers draw translucent, the rest cutout. */
    private static void draw(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                             ResourceLocation texture, ModelPart mp,
                             @Nullable ModelPart poseFrom, boolean outer) {
        // Pose from poseFrom, or at zero; the part's own pose and visibility are restored after.
        PartPose before = mp.storePose();
        // A donor model can be the live model of its own renderer, so its pose and visibility must
        // be put back after this borrow.
        boolean visible = mp.visible;
        if (poseFrom != null) {
            mp.copyFrom(poseFrom);
        } else {
            // With no poseFrom, the part sits at its pivot with no rotation, and renderCentred
            // offsets it from there.
            mp.loadPose(PartPose.ZERO);
        }
        mp.visible = true;
        // Outer layers blend their semi-transparent pixels. The base part stays cutout and draws
        // both faces.
        RenderType type = outer ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
        // tint is the static that callers set; -1 is opaque white and leaves the texture's colour
        // unchanged.
        mp.render(poseStack, buffer.getBuffer(type), light, overlay, tint);
        mp.loadPose(before);
        mp.visible = visible;
    }
}
