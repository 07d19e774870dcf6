// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: only what WaywardCraft uses.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** A named piece of render state with its set-up and clear actions (GL work: none here). */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final ShaderStateShard RENDERTYPE_END_PORTAL_SHADER = new ShaderStateShard("rendertype_end_portal");
    protected static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_translucent");

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shaderName) {
            super("shader[" + shaderName + "]", () -> { }, () -> { });
        }
    }

    protected abstract static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    protected static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]", () -> { }, () -> { });
            this.texture = texture;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.of(texture);
        }
    }

    /** Several textures bound at once (e.g. the end portal's two layers). */
    protected static class MultiTextureStateShard extends EmptyTextureStateShard {
        private final List<ResourceLocation> textures;

        MultiTextureStateShard(List<ResourceLocation> textures) {
            super("multi_texture" + textures, () -> { }, () -> { });
            this.textures = textures;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return textures.isEmpty() ? Optional.empty() : Optional.of(textures.get(0));
        }

        public static final class Builder {
            private final List<ResourceLocation> textures = new ArrayList<>();

            Builder() {
            }

            public Builder add(ResourceLocation texture, boolean blur, boolean mipmap) {
                textures.add(texture);
                return this;
            }

            public MultiTextureStateShard build() {
                return new MultiTextureStateShard(List.copyOf(textures));
            }
        }
    }
}
