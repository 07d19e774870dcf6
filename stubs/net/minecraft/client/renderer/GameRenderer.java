// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what WaywardCraft uses.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Keeps which post effect is loaded; nothing is drawn. */
public class GameRenderer {
    private static final ShaderInstance TRANSLUCENT = new ShaderInstance("rendertype_translucent");
    @Nullable private PostChain postEffect;

    public static ShaderInstance getRendertypeTranslucentShader() {
        return TRANSLUCENT;
    }

    @Nullable
    public PostChain currentEffect() {
        return postEffect;
    }

    public void loadEffect(ResourceLocation location) {
        this.postEffect = new PostChain(location);
    }

    public void shutdownEffect() {
        this.postEffect = null;
    }
}
