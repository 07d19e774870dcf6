// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what WaywardCraft uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public abstract boolean isFood(ItemStack stack);

    /**
     * Minecraft also requires both animals to be in love; this stub only checks for a different
     * animal of the same class.
     */
    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass(); }
}
