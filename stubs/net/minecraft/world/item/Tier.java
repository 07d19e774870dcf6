// Stand-in for Minecraft's net.minecraft.world.item.Tier: only what WaywardCraft uses.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
