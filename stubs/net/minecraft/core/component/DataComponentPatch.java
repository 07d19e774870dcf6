// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: only what WaywardCraft uses.
package net.minecraft.core.component;

public final class DataComponentPatch {
}
