// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: only what WaywardCraft uses.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    /** Whether a crossbow stack is loaded; kept on the stack like the host's charged projectiles. */
    private static final DataComponentType<Boolean> CHARGED = DataComponentType.<Boolean>builder().build();

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** Ticks to load a crossbow (1.25 seconds). */
    public static int getChargeDuration(ItemStack stack, LivingEntity shooter) {
        return 25;
    }

    /** Held for the charge and a few ticks more, as the host's crossbow. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }

    public static boolean isCharged(ItemStack stack) {
        return stack.getOrDefault(CHARGED, false);
    }

    public static void setCharged(ItemStack stack, boolean charged) {
        stack.set(CHARGED, charged ? Boolean.TRUE : null);
    }
}
