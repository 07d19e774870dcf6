package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.karma.KarmaSystem;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterPowers;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * An infectious bite: a short-range hit on the look-target that, when the
 * target can be turned and is not already cursed, plants the curse for
 * {@link #INFECTION_TICKS}. A venomous bite also poisons. The biter is fed
 * either way.
 */
public class InfectiousBiteAbility extends SupernaturalAbility {
    /** How long the curse lasts: 12000 ticks (10 minutes). */
    public static final int INFECTION_TICKS = 12_000;
    private static final double RANGE = 3.0;
    private static final int COOLDOWN = 60; // 3 s

    private final MonsterKind kind;
    /**
     * Resolved when the bite lands, not when the ability is built.
     */
    private final Supplier<Holder<MobEffect>> curse;
    private final float damage;
    /** Venomous bites also apply Poison II. */
    private final boolean venom;

    public InfectiousBiteAbility(MonsterKind kind,
                                 Supplier<Holder<MobEffect>> curse,
                                 float damage, boolean venom) {
        this.kind = kind;
        this.curse = curse;
        this.damage = damage;
        this.venom = venom;
    }

    @Override public Category getCategory() { return Category.SPECIES; }
    @Override public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) { return !instance.isOnCooldown(0); }
    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) { return 1; }

    @Override public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) { return true; }
    /**
     * Half a block past the bite reach.
     */
    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) { return RANGE + 0.5; }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        LivingEntity target = MonsterPowers.targetOf(entity, RANGE);
        if (target == null) return;
        // Players deal player-attack damage and any other biter deals mob-attack damage, so kill
        // credit and damage rules follow the biter.
        boolean hit = target.hurt(entity instanceof ServerPlayer p
                ? entity.damageSources().playerAttack(p) : entity.damageSources().mobAttack(entity), damage);
        // A bite that does not land has no effect at all and sets no cooldown.
        if (!hit) return;
        instance.setCooldown(mode, COOLDOWN);
        entity.level().playSound(null, target.blockPosition(),
                venom ? SoundEvents.SPIDER_HURT : SoundEvents.WOLF_GROWL,
                SoundSource.HOSTILE, 1.0f, 0.8f);
        // Venom poisons the target.
        if (venom) target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1, false, false, true));
        // The biter is fed.
        if (entity instanceof ServerPlayer player) player.getFoodData().eat(3, 0.6f);
        // Only a target that can be turned and is not already cursed takes the curse.
        if (MonsterPowers.canBeTurned(target) && !target.hasEffect(curse.get())) {
            // A target already carrying the curse is not bitten again. Its timer is not reset, and
            // karma and the infector are not recorded a second time.
            target.addEffect(new MobEffectInstance(curse.get(), INFECTION_TICKS, 0, false, false, true));
            if (target instanceof ServerPlayer bitten) {
                bitten.sendSystemMessage(Component.literal(venom
                        ? "The venom creeps through you. Milk might wash it out, if you're quick."
                        : "The bite festers. Something is taking root in you. Milk might wash it out, if you're quick."));
            }
            // Karma changes only when a curse is actually planted, not on every bite.
            KarmaSystem.onInfected(entity);
            // Remember who infected the target.
            MonsterPowers.noteInfector(target, entity, kind);
        }
    }
}
