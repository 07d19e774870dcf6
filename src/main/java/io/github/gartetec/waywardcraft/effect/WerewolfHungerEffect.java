/*
 * A mob effect that adds 0.015 food exhaustion each tick to players only.
 * shouldApplyEffectTickThisTick always returns true, so it fires on every tick; other living
 * entities are unaffected, and the amplifier is ignored.
 */
package io.github.gartetec.waywardcraft.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Werewolf hunger: adds food exhaustion to players every tick. */
public class WerewolfHungerEffect extends MobEffect {

    public WerewolfHungerEffect() { super(MobEffectCategory.HARMFUL, 0x6B3A1A); }

    @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity instanceof Player player) player.causeFoodExhaustion(0.015f);
        return true;
    }

    @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }
}
