package io.github.gartetec.waywardcraft.effect;

import io.github.gartetec.waywardcraft.registry.WaywardDamage;

import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Poppy — "the opposite of healing". An instant damage effect dealt under its own
 * {@link WaywardDamage#POPPY} damage type, so that death messages, logs and death-source effects
 * can name it as their cause.
 */
public class PoppyEffect extends InstantenousMobEffect {

    public PoppyEffect() { super(MobEffectCategory.HARMFUL, 0xC0392B); }

    @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Tick-driven application has no source entity and runs at full strength.
        hurt(null, null, entity, amplifier, 1);
        return true;
    }

    @Override public void applyInstantenousEffect(@Nullable Entity source, @Nullable Entity indirect,
            LivingEntity entity, int amplifier, double health) {
        hurt(source, indirect, entity, amplifier, health);
    }

    /** 6 damage, doubled per amplifier level (12 at level II, 24 at level III, …), scaled by {@code health}. */
    private static void hurt(@Nullable Entity source, @Nullable Entity indirect,
            LivingEntity entity, int amplifier, double health) {
        // health is the strength factor passed in for instant application. For example, amplifier
        // 1 with health 0.5 deals (6 << 1) * 0.5 = 6.
        float damage = (float) ((6 << amplifier) * health);
        // Uses the stack-free damage source built on the POPPY type, with source and indirect
        // possibly null.
        entity.hurt(entity.damageSources().source(WaywardDamage.POPPY, source, indirect), damage);
    }
}
