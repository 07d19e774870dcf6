// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: only what WaywardCraft uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
