// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: only what WaywardCraft uses.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view's culling volume; with no view to cull against, every box is visible. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
