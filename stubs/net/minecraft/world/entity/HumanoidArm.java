// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what WaywardCraft uses.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() { return this == LEFT ? RIGHT : LEFT; }
}
