// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what WaywardCraft uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; drawing does nothing, the culling and name checks are computed. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public boolean shouldRender(T entity, Frustum camera, double camX, double camY, double camZ) {
        // This check ignores noCulling and the view scale, and treats any size below 1 as 1,
        // unlike the game's distance check.
        double range = Math.max(1.0, entity.getBoundingBox().getSize()) * 64.0;
        if (entity.distanceToSqr(camX, camY, camZ) >= range * range) return false;
        return camera.isVisible(entity.getBoundingBox().inflate(0.5));
    }

    /**
     * This is empty here, whereas the game's version draws the name tag.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    protected boolean shouldShowName(T entity) {
        return entity.hasCustomName();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        return LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }

    public Font getFont() {
        return font;
    }

    public EntityRenderDispatcher getDispatcher() {
        return entityRenderDispatcher;
    }
}
