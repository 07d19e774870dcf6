// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain: only what WaywardCraft uses.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A loaded post-processing effect: only its name. */
public class PostChain {
    private final ResourceLocation location;

    public PostChain(ResourceLocation location) {
        this.location = location;
    }

    public String getName() {
        return location.toString();
    }
}
