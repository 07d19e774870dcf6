// Stand-in for Minecraft's net.minecraft.world.inventory.tooltip.TooltipComponent: only what WaywardCraft uses.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
