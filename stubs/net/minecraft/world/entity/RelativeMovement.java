// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement: only what WaywardCraft uses.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
