// Stand-in for Minecraft's net.minecraft.world.entity.animal.FlyingAnimal: only what WaywardCraft uses.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
