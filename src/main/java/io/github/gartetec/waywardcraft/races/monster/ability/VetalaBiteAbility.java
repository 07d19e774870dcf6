/*
 * Performs a close bite on the server. MonsterPowers.targetOf picks a target within three blocks,
 * which takes 4 damage as a player or mob attack depending on the biter. Slowness, weakness, the
 * sound, feeding and the cooldown follow only when that damage lands. A refused bite therefore
 * costs nothing and can be tried again at once.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.races.monster.MonsterPowers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** A close bite that slows and weakens the target and feeds a biting player. */
public class VetalaBiteAbility extends SupernaturalAbility {

    private static final double RANGE = 3.0;
    private static final int COOLDOWN = 80;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0);
    }

    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return 1;
    }

    @Override
    public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return CombatRole.CONTROL;
    }

    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return RANGE + 0.5;
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        LivingEntity target = MonsterPowers.targetOf(entity, RANGE);
        if (target == null) return;
        // hurt returns false when the damage is refused, for example on an invulnerable target or
        // during hurt-immunity frames.
        boolean landed = target.hurt(entity instanceof ServerPlayer p
                ? entity.damageSources().playerAttack(p) : entity.damageSources().mobAttack(entity), 4.0F);
        if (!landed) return;
        // Heavy slowness and weakness for ten seconds.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4, false, false, true));
        // Amplifier 4 is level V of each effect, and 200 ticks is ten seconds. The three flags
        // make the effect non-ambient, hide its particles and show its icon.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 4, false, false, true));
        entity.level().playSound(null, target.blockPosition(), SoundEvents.FOX_BITE,
                SoundSource.HOSTILE, 1.0F, 0.7F);
        if (entity instanceof ServerPlayer player) {
            // Restores 4 hunger points with a saturation modifier of 1.0, and only for a player
            // biter.
            player.getFoodData().eat(4, 1.0F); // the bite feeds the player
        }
        instance.setCooldown(mode, COOLDOWN);
    }
}
