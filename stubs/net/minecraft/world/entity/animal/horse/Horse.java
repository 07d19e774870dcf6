// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.Horse: a horse a player can mount.
package net.minecraft.world.entity.animal.horse;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    /**
     * This stub accepts no food and breeds no foal, unlike Minecraft's horse, which eats feed such
     * as wheat and apples.
     */
    @Override
    public boolean isFood(ItemStack stack) { return false; }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
}
