package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.supernaturalcore.spell.cost.SpellCost;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.spell.WaywardSpellTags;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A telekinetic wave. Everything caught in the band ahead of the caster is struck and driven
 * back along the gaze.
 *
 * Higher spell levels lengthen the reach and raise the push force. The host the caster is
 * possessing is left unharmed, and so is anyone immune to the mind.
 */
public class PushSpell extends Spell {

    /** Base reach, before the spell level is added. */
    private static final double REACH = 5.0;
    /** How far off the gaze axis something can sit and still be caught, before its own size is added. */
    private static final double HALF_WIDTH = 4.0;
    private static final float DAMAGE = 5.0f;

    public PushSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK).alignment(SpellAlignment.NEGATIVE)
                .level(1).tags(SpellTags.NEUTRAL, WaywardSpellTags.TELEKINETIC)
                .targeting(SpellTargeting.NONE).range(6.0)
                .cooldown(40).combat()
                .costs(new EnergyCost(10)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        // Normalized so the dot product below is a distance along the gaze in blocks.
        Vec3 dir = caster.getLookAngle().normalize();
        // Reach grows one block per spell level: level 1 gives 6, level 5 gives 10.
        double reach = REACH + ctx.spellLevel();
        // The push speed is 2 × (2 + 0.3 × level): level 1 gives 4.6, level 5 gives 7.0.
        double power = 2.0 * (2.0 + 0.3 * ctx.spellLevel());
        // Possibly null; then the exclusion below never matches and only the caster is skipped.
        LivingEntity skip = PossessionAPI.getHost(caster);
        Vec3 eye = caster.getEyePosition();
        DamageSource src = caster.damageSources().source(SupernaturalDamageTypes.MAGIC, caster);

        // This box is only a coarse pre-filter; the projection tests below decide who is actually
        // in the band.
        List<LivingEntity> hit = caster.level().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(reach),
                e -> e != caster && e != skip && e.isAlive());
        for (LivingEntity e : hit) {
            // The mind-immune are left where they stand, as telekinesis leaves them.
            if (SpecialChild.isImmune(e)) continue;
            // Measured from the caster's eye to the vertical middle of the target.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double along = to.dot(dir);
            // Allows half a block behind the eye, so something overlapping the caster is still
            // caught. Anything past the reach is skipped.
            if (along < -0.5 || along > reach) {
                continue;
            }
            // Perpendicular distance from the gaze axis.
            double off = to.subtract(dir.scale(along)).length();
            // Tolerance grows by half the target's larger dimension. A 0.6 × 1.8 body gets 4 + 0.9
            // = 4.9 blocks.
            if (off > HALF_WIDTH + Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5) {
                continue;
            }
            e.hurt(src, DAMAGE);
            Vec3 shove = dir.scale(power);
            // Adds a small upward lift unless the gaze points steeply down (y ≤ -0.3).
            if (dir.y > -0.3) {
                shove = shove.add(0, 0.25, 0);
            }
            // Replaces the target's velocity instead of adding to it.
            e.setDeltaMovement(shove);
            // Clears fall distance built up before the shove, so any fall damage counts only from
            // the launch.
            e.fallDistance = 0;
            // Marks the entity so the server sends its new velocity to clients.
            e.hurtMarked = true;
        }

        // VFX: the push burst out in front of the caster, plus a low boom.
        if (ctx.level() instanceof ServerLevel sl) {
            // The burst sits at the caster's mid-height, half a block ahead along the gaze.
            Vec3 fx = caster.position().add(0, caster.getBbHeight() * 0.5, 0).add(dir.scale(0.5));
            S2CPlayFxPayload.sendToArea(sl, fx, WaywardEffects.PUSH, dir.scale(-1), 1.0f);
            sl.playSound(null, fx.x, fx.y, fx.z, SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 2.0f, 1.0f);
            // Vanilla fallback puff when Effekseer is not installed.
            if (!WaywardEffects.effekseerInstalled()) {
                Vec3 p = fx.add(dir.scale(1.5));
                sl.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 12, 0.5, 0.3, 0.5, 0.08);
            }
        }
        return SpellResult.SUCCESS;
    }
}
