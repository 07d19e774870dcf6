package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's own render types. The class extends {@link RenderType} only to reach its protected
 * state shards; it is never instantiated.
 */
public final class WaywardRenderTypes extends RenderType {

    /** The two layers the portal shader scrolls: the sky behind and the speckle in front. */
    private static final ResourceLocation PORTAL_SKY = ResourceLocation.withDefaultNamespace("textures/environment/end_sky.png");
    private static final ResourceLocation PORTAL_SPECKLE = ResourceLocation.withDefaultNamespace("textures/entity/end_portal.png");

    /**
     * The Hell portal surface, built like the vanilla end portal type: position-only quads (the
     * shader works out its pattern from screen position) drawn with the portal shader over its two
     * textures. No custom shader is registered, so it shares the end portal's look.
     */
    private static final RenderType HELL_PORTAL = create(
            "waywardcraft_hell_portal",
            DefaultVertexFormat.POSITION,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_END_PORTAL_SHADER)
                    .setTextureState(MultiTextureStateShard.builder()
                            .add(PORTAL_SKY, false, false)
                            .add(PORTAL_SPECKLE, false, false)
                            .build())
                    .createCompositeState(false));

    private WaywardRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                               boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        throw new UnsupportedOperationException("holder of static render types only");
    }

    /** The Hell portal surface used by {@link HellPortalRenderer}; vertices are position only. */
    public static RenderType hellPortal() {
        return HELL_PORTAL;
    }
}
