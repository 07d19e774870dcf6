/*
 * Picks which standalone baked model draws the angel blade item for each display context and hands
 * it to the vanilla item renderer with that context and the left-hand flag. The flat model is
 * looked up once and cached on first use, while the in-hand model is fetched from the model
 * manager on every held render.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class AngelBladeBEWLR extends BlockEntityWithoutLevelRenderer {
    /**
     * Standalone model ids, resolved through the model manager by id, not through the item's own
     * model.
     */
    private static final ModelResourceLocation MODEL_FLAT = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel_blade_flat"));
    private static final ModelResourceLocation MODEL_IN_HAND = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel_blade_in_hand"));
    /**
     * Captured when the renderer is built, so construction needs a live client instance.
     */
    private final ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
    /**
     * Null until the first non-held render, then kept for this renderer's lifetime.
     */
    private BakedModel flatModel;

    public AngelBladeBEWLR(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // NONE counts as held, so it gets the in-hand model. GUI, ground, fixed and head contexts
        // fall through to the flat model.
        boolean held = transformType == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || transformType == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || transformType == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || transformType == ItemDisplayContext.NONE;
        // True only for the two left-hand contexts; NONE counts as held but is drawn right-handed.
        boolean leftHand = transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || transformType == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

        // Held: the in-hand model (the item's own model is this renderer's, so drawing it would
        // call back here). Everywhere else (inventory, ground, GUI): the flat model.
        BakedModel model = held ? Minecraft.getInstance().getModelManager().getModel(MODEL_IN_HAND) : getFlatModel();
        // Passing the model explicitly makes the item renderer use its transforms for this context
        // without resolving the item's own model.
        itemRenderer.render(stack, transformType, leftHand, pose, buffer, light, overlay, model);
    }

    /**
     * Lazy lookup, so the model manager is only queried once models are in use.
     */
    private BakedModel getFlatModel() {
        if (flatModel == null) {
            flatModel = Minecraft.getInstance().getModelManager().getModel(MODEL_FLAT);
        }
        return flatModel;
    }
}
