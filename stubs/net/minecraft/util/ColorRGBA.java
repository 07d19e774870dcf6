// Stand-in for Minecraft's net.minecraft.util.ColorRGBA: only what WaywardCraft uses.
package net.minecraft.util;

public record ColorRGBA(int rgba) {
}
