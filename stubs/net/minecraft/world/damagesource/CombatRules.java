// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatRules: only what WaywardCraft uses.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /** Armour cuts damage by up to 80%: toughness makes armour hold against big hits. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.clamp(armor - damage / f, armor * 0.2F, 20.0F);
        return damage * (1.0F - g / 25.0F);
    }
}
