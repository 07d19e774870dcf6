// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what WaywardCraft uses.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
