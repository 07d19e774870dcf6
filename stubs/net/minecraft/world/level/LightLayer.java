// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: only what WaywardCraft uses.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
