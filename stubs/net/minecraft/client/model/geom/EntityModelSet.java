// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: only what WaywardCraft uses.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Bakes model layers into part trees. The vanilla layers the mod asks for (player, slim player,
 * player armour, wolf) are built here with the game's part names, pivots and boxes; others can be
 * added with register.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<ModelPart>> layers = new HashMap<>();

    /**
     * Layers are built in code here, whereas Minecraft bakes them from layer definitions loaded on
     * resource reload and has no register method.
     */
    public EntityModelSet() {
        layers.put(ModelLayers.PLAYER, () -> player(false));
        layers.put(ModelLayers.PLAYER_SLIM, () -> player(true));
        layers.put(ModelLayers.PLAYER_INNER_ARMOR, () -> humanoid(0.5F));
        layers.put(ModelLayers.PLAYER_OUTER_ARMOR, () -> humanoid(1.0F));
        layers.put(ModelLayers.WOLF, EntityModelSet::wolf);
    }

    public void register(ModelLayerLocation location, Supplier<ModelPart> root) {
        layers.put(location, root);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<ModelPart> s = layers.get(location);
        if (s == null) throw new IllegalArgumentException("No model for layer " + location);
        return s.get();
    }

    /**
     * Each cube is built from its corner coordinates only, grown by box[6] on every side, with no
     * texture offsets as Minecraft's part definitions carry.
     */
    private static ModelPart part(PartPose pose, Map<String, ModelPart> children, float... box) {
        List<ModelPart.Cube> cubes = box.length == 0 ? List.of()
                : List.of(new ModelPart.Cube(box[0] - box[6], box[1] - box[6], box[2] - box[6],
                box[0] + box[3] + box[6], box[1] + box[4] + box[6], box[2] + box[5] + box[6]));
        ModelPart p = new ModelPart(cubes, children);
        p.setInitialPose(pose);
        p.loadPose(pose);
        return p;
    }

    private static ModelPart leaf(PartPose pose, float... box) {
        return part(pose, Map.of(), box);
    }

    private static Map<String, ModelPart> humanoidParts(float g, float armWidth, float armY) {
        Map<String, ModelPart> m = new LinkedHashMap<>();
        m.put("head", leaf(PartPose.ZERO, -4, -8, -4, 8, 8, 8, g));
        m.put("hat", leaf(PartPose.ZERO, -4, -8, -4, 8, 8, 8, g + 0.5F));
        m.put("body", leaf(PartPose.ZERO, -4, 0, -2, 8, 12, 4, g));
        m.put("right_arm", leaf(PartPose.offset(-5, armY, 0), -armWidth + 1, -2, -2, armWidth, 12, 4, g));
        m.put("left_arm", leaf(PartPose.offset(5, armY, 0), -1, -2, -2, armWidth, 12, 4, g));
        m.put("right_leg", leaf(PartPose.offset(-1.9F, 12, 0), -2, 0, -2, 4, 12, 4, g));
        m.put("left_leg", leaf(PartPose.offset(1.9F, 12, 0), -2, 0, -2, 4, 12, 4, g));
        return m;
    }

    private static ModelPart humanoid(float g) {
        return part(PartPose.ZERO, humanoidParts(g, 4, 2));
    }

    private static ModelPart player(boolean slim) {
        float w = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2;
        Map<String, ModelPart> m = humanoidParts(0, w, armY);
        m.put("ear", leaf(PartPose.ZERO, -3, -6, -1, 6, 6, 1, 0));
        m.put("cloak", leaf(PartPose.offset(0, 0, 0), -5, 0, -1, 10, 16, 1, 0));
        m.put("left_sleeve", leaf(PartPose.offset(5, armY, 0), -1, -2, -2, w, 12, 4, 0.25F));
        m.put("right_sleeve", leaf(PartPose.offset(-5, armY, 0), -w + 1, -2, -2, w, 12, 4, 0.25F));
        m.put("left_pants", leaf(PartPose.offset(1.9F, 12, 0), -2, 0, -2, 4, 12, 4, 0.25F));
        m.put("right_pants", leaf(PartPose.offset(-1.9F, 12, 0), -2, 0, -2, 4, 12, 4, 0.25F));
        m.put("jacket", leaf(PartPose.ZERO, -4, 0, -2, 8, 12, 4, 0.25F));
        return part(PartPose.ZERO, m);
    }

    private static ModelPart wolf() {
        Map<String, ModelPart> m = new LinkedHashMap<>();
        Map<String, ModelPart> head = new LinkedHashMap<>();
        // The head holds one box here; Minecraft's wolf head also carries ear and snout boxes.
        head.put("real_head", leaf(PartPose.ZERO, -2, -3, -2, 6, 6, 4, 0));
        m.put("head", part(PartPose.offset(-1, 13.5F, -7), head));
        m.put("body", leaf(PartPose.offsetAndRotation(0, 14, 2, (float) (Math.PI / 2), 0, 0), -3, -2, -3, 6, 9, 6, 0));
        m.put("upper_body", leaf(PartPose.offsetAndRotation(-1, 14, -3, (float) (Math.PI / 2), 0, 0), -3, -3, -3, 8, 6, 7, 0));
        m.put("right_hind_leg", leaf(PartPose.offset(-2.5F, 16, 7), 0, 0, -1, 2, 8, 2, 0));
        m.put("left_hind_leg", leaf(PartPose.offset(0.5F, 16, 7), 0, 0, -1, 2, 8, 2, 0));
        m.put("right_front_leg", leaf(PartPose.offset(-2.5F, 16, -4), 0, 0, -1, 2, 8, 2, 0));
        m.put("left_front_leg", leaf(PartPose.offset(0.5F, 16, -4), 0, 0, -1, 2, 8, 2, 0));
        m.put("tail", leaf(PartPose.offsetAndRotation(-1, 12, 8, (float) (Math.PI / 5), 0, 0), 0, 0, -1, 2, 8, 2, 0));
        return part(PartPose.ZERO, m);
    }
}
