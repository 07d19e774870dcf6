// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy: only what WaywardCraft uses.
package net.minecraft.world.entity.monster;


public interface Enemy {
}
