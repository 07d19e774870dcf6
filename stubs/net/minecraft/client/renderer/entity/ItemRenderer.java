// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: only what WaywardCraft uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** Draws item stacks; drawing does nothing. */
public class ItemRenderer {
    private final ItemModelShaper itemModelShaper;

    public ItemRenderer(ModelManager modelManager) {
        this.itemModelShaper = new ItemModelShaper(modelManager);
    }

    public ItemModelShaper getItemModelShaper() {
        return itemModelShaper;
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack, MultiBufferSource buffer,
                       int light, int overlay, BakedModel model) {
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                             MultiBufferSource buffer, @Nullable Level level, int seed) {
    }

    /**
     * The game also resolves the model's overrides using the level, entity and seed; here those
     * arguments are ignored.
     */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable net.minecraft.world.entity.LivingEntity entity, int seed) {
        return itemModelShaper.getItemModel(stack);
    }
}
