package io.github.gartetec.waywardcraft.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Heart Attack: magic damage once per second, attributed to the caster when one is recorded. */
public class HeartAttackEffect extends MobEffect {

    /** Persistent-NBT key holding the caster's UUID, used for damage attribution. */
    public static final String CASTER_KEY = "waywardcraft:heart_attack_caster";

    public HeartAttackEffect() { super(MobEffectCategory.HARMFUL, 0x7A0000); }

    @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires only on ticks where the remaining duration is a multiple of 20, i.e. once per
        // second.
        return duration % 20 == 0;
    }

    @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level() instanceof ServerLevel sl) {
            // The caster is looked up by UUID in this level only. If it is absent or elsewhere,
            // the damage falls back to unattributed magic.
            Entity caster = entity.getPersistentData().hasUUID(CASTER_KEY)
                    ? sl.getEntity(entity.getPersistentData().getUUID(CASTER_KEY)) : null;
            // 2 damage per level: amplifier 0 deals 2, amplifier 1 deals 4.
            entity.hurt(caster == null ? sl.damageSources().magic()
                    : sl.damageSources().indirectMagic(caster, caster),
                    2.0f * (amplifier + 1));
        }
        return true;
    }
}
