/*
 * Casts fire at range in one of two modes, chosen by whether the caster is sneaking. Sneaking
 * launches a fireball along the look direction; otherwise the entity the caster looks at is set
 * alight and hurt. An Angelic caster also gives that target holy fire, and a player caster is
 * recorded against it through SpellSystem. The look-target path fails with a message when there is
 * no other entity to hit.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.spell.SpellSupport;
import io.github.gartetec.waywardcraft.spell.SpellSystem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.phys.Vec3;

/**
 * Ignite at range. Look at a target within range to set it briefly ablaze (an Angelic caster
 * adds holy fire); sneak-cast to throw a fireball instead.
 */
public class PyrokinesisSpell extends Spell {

    public PyrokinesisSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK).alignment(SpellAlignment.NEGATIVE)
                .level(2).tags(SpellTags.ANGELIC)
                .targeting(SpellTargeting.LOOK_ENTITY_OR_SELF).range(12)
                .cooldown(60).combat()
                .costs(SpellSupport.energyOrGrace(15, 0.3)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        if (caster.isShiftKeyDown()) {
            Vec3 dir = caster.getLookAngle();
            // The int argument is the fireball's explosion power.
            LargeFireball fireball = new LargeFireball(ctx.level(), caster, dir, 3);
            // The fireball starts 1.2 blocks along the look direction from just below eye height,
            // which places it ahead of the caster's own body.
            fireball.setPos(caster.getX() + dir.x * 1.2, caster.getEyeY() - 0.2 + dir.y * 1.2,
                    caster.getZ() + dir.z * 1.2);
            ctx.level().addFreshEntity(fireball);
            ctx.level().playSound(null, caster.blockPosition(),
                    SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, 1f, 1.2f);
            return SpellResult.SUCCESS;
        }
        LivingEntity target = ctx.target();
        // Self-or-look targeting can hand back the caster, and this mode refuses that the same way
        // it refuses no target.
        if (target == null || target == caster) {
            ctx.message(Component.literal("Look at something to burn, or sneak to throw the fire."));
            return SpellResult.FAILED;
        }
        // 160 ticks at 20 per second is the eight seconds of burning.
        target.setRemainingFireTicks(4 * 20 * 2); // ~8 seconds
        // The fire damage source names the caster, so the 2 damage is credited to them.
        target.hurt(target.damageSources().source(DamageTypes.ON_FIRE, caster), 2f);
        if (SpellSupport.isAngelic(ctx.caster())) {
            // Holy fire, with the casting player remembered against the target.
            target.addEffect(new MobEffectInstance(WaywardEffects.HOLY_FIRE, 100, 0, false, false, true));
            if (ctx.casterPlayer() != null) {
                SpellSystem.rememberCaster(target, ctx.casterPlayer());
            }
        }
        // Flame particles are only sent from a server level.
        if (target.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 30, 0.3, 0.5, 0.3, 0.05);
        }
        return SpellResult.SUCCESS;
    }
}
