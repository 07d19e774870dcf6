// Stand-in for Minecraft's net.minecraft.world.Containers: only what WaywardCraft uses.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    /** Drops the stack into the level as item entities of at most a normal stack each. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            level.addFreshEntity(new ItemEntity(level, x, y, z, part));
        }
    }
}
