package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Electrokinesis — strikes the spot the caster looks at with lightning, hurting
 * and briefly locking up every living entity within the radius.
 */
public class ElectrokinesisSpell extends Spell {

    /**
     * Ray length in blocks. If the ray hits nothing, the strike lands at its far end, even in
     * mid-air.
     */
    private static final double REACH = 40;
    /**
     * Blocks around the strike point. The distance check in cast() trims the query box down to this sphere.
     */
    private static final double RADIUS = 6;
    private static final float DAMAGE = 8f;   // ~4 hearts

    public ElectrokinesisSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK)
                .alignment(SpellAlignment.NEGATIVE)
                .level(3)
                .tags(SpellTags.WITCHCRAFT)
                .targeting(SpellTargeting.NONE)
                .cooldown(100)
                .combat()
                .costs(new EnergyCost(25)));
    }

    /**
     * Always reports SUCCESS, even when nothing is in range.
     */
    @Override
    public SpellResult cast(SpellCastContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();

        // Strike where the caster looks, at the nearest block within reach.
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().scale(REACH));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A MISS falls back to the ray's end point, so the strike still happens at full reach.
        Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;

        S2CPlayFxPayload.sendToArea(level, at, WaywardEffects.ELECTROKINESIS);
        // Without Effekseer, a vanilla bolt stands in for the strike's visuals.
        if (!WaywardEffects.effekseerInstalled()) {
            // If creation returns null, only the bolt visual is skipped; sounds and damage still
            // follow.
            LightningBolt visual = EntityType.LIGHTNING_BOLT.create(level);
            if (visual != null) {
                visual.moveTo(at.x, at.y, at.z);
                visual.setVisualOnly(true);   // no fire / entity damage from the bolt itself
                visual.setCause(ctx.casterPlayer());
                level.addFreshEntity(visual);
            }
        } else {
            // Effekseer draws the strike; only the thunder sounds are played here.
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 5.0F, 0.8F + level.random.nextFloat() * 0.2F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2.0F, 0.5F + level.random.nextFloat() * 0.2F);
        }

        // Hurt everything alive within the radius, except the caster.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(RADIUS), o -> o != caster && o.isAlive())) {
            // The box is a 12-block cube. Anything farther than 6 blocks (squared distance above
            // 36) sits in a corner and is skipped.
            if (e.distanceToSqr(at) > RADIUS * RADIUS) continue;
            // After the hit comes one second (20 ticks) of Slowness at amplifier 9, with particles
            // and icon hidden.
            e.hurt(level.damageSources().source(DamageTypes.LIGHTNING_BOLT, caster), DAMAGE);
            e.setRemainingFireTicks(0);   // electric damage, no burning
            // A sharp jolt that briefly locks them up.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 9, false, false, false));
        }
        return SpellResult.SUCCESS;
    }
}
