// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only what WaywardCraft uses.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
