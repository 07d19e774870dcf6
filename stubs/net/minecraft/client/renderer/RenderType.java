// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: only what WaywardCraft uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Objects;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** A named render state with its vertex format (and texture, if any); equal name and texture give an equal type. */
public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType entity(String name, ResourceLocation texture) {
        // Each call builds a new instance with no shader state, whereas the game caches one
        // instance per texture and gives each type its shader.
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true));
    }

    private static RenderType plain(String name, VertexFormat format, VertexFormat.Mode mode) {
        // No shader is set here, unlike the game's solid, cutout, translucent and lines types.
        return create(name, format, mode, 256, false, false, CompositeState.builder().createCompositeState(false));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture);
    }

    public static RenderType outline(ResourceLocation texture) {
        return entity("outline", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture);
    }

    public static RenderType lines() {
        return plain("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);
    }

    public static RenderType translucent() {
        return plain("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType solid() {
        return plain("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static RenderType cutout() {
        return plain("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public String name() {
        return name;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /** A render type made of state shards. */
    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            // Setup and clear are empty here, whereas the game's composite type runs each shard's
            // setup and clear.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Nullable
        private ResourceLocation texture() {
            return state.textureState == null ? null : state.textureState.cutoutTexture().orElse(null);
        }

        @Override
        public boolean equals(Object o) {
            // The game's render types compare by identity; here two separately created types with
            // the same name and texture are equal.
            return o instanceof CompositeRenderType r && r.name.equals(name) && Objects.equals(r.texture(), texture());
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, texture());
        }

        @Override
        public String toString() {
            ResourceLocation t = texture();
            return t == null ? name : name + "[" + t + "]";
        }
    }

    /** The shards a composite type is made of. */
    public static final class CompositeState {
        @Nullable final ShaderStateShard shaderState;
        @Nullable final EmptyTextureStateShard textureState;
        final boolean outline;

        private CompositeState(@Nullable ShaderStateShard shaderState, @Nullable EmptyTextureStateShard textureState, boolean outline) {
            this.shaderState = shaderState;
            this.textureState = textureState;
            this.outline = outline;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            @Nullable private ShaderStateShard shaderState;
            @Nullable private EmptyTextureStateShard textureState;

            Builder() {
            }

            public Builder setShaderState(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public Builder setTextureState(EmptyTextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(shaderState, textureState, outline);
            }
        }
    }
}
