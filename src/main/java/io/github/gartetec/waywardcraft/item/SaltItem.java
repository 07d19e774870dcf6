package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A handful of salt. Striking with it drives ghost and demon spirits out (WaywardCraftEvents)
 * and leaves whatever it hits salty for a while.
 */
public class SaltItem extends Item {
    /** Ten seconds of salt. */
    private static final int SALTY_TICKS = 200;

    public SaltItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        target.addEffect(new MobEffectInstance(WaywardEffects.SALTY, SALTY_TICKS, 0), attacker);
        return true;
    }
}
