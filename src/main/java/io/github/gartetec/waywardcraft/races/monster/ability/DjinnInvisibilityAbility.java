package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Djinn invisibility: a toggle that drains energy each tick and keeps the
 * holder wrapped in the vanilla invisibility effect, refreshed before it runs
 * out. Dropping the toggle or running dry lets it lapse.
 */
public class DjinnInvisibilityAbility extends SupernaturalAbility {
    /** Energy drained each tick while it holds (1 per second). */
    private static final double ENERGY_PER_TICK = 0.05;

    @Override public Category getCategory() { return Category.SPECIES; }
    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) { return true; }
    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) { return instance.isToggled(); }
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK;
    }

    /** Usable in combat as a buff. */
    @Override public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) { return true; }
    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) { return CombatRole.BUFF; }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Out of energy: the toggle is dropped and cleanup runs at once, so no invisibility is
        // applied this tick.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK)) {
            instance.setToggled(false);
            onToggleOff(instance, entity, 0);
            return;
        }
        // A longer invisibility already present, with 40 or more ticks left, is left as it is.
        MobEffectInstance cur = entity.getEffect(MobEffects.INVISIBILITY);
        // Refresh before it lapses.
        if (cur == null || cur.getDuration() < 40) {
            // Reapplied for 80 ticks whenever under 40 remain, so about 40–80 ticks are always
            // left. It is ambient, with no particles, and shows its icon.
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, true, false, true));
        }
    }

    @Override
    public void onToggleOff(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        MobEffectInstance cur = entity.getEffect(MobEffects.INVISIBILITY);
        // Only remove an ambient effect, like the one this ability applies.
        if (cur != null && cur.isAmbient()) {
            entity.removeEffect(MobEffects.INVISIBILITY);
        }
    }
}
