/*
 * Spawns an energy orb owned by the caster and launches it from just ahead of the caster's eyes,
 * toward the context target if one is set or along the look direction otherwise. The constructor
 * fixes the spell's costs (energy or grace through SpellSupport), range and cooldown, while cast()
 * only builds, places and shoots the orb and then plays a chime. If the orb type cannot create an
 * instance, the cast fails before anything is spawned or heard.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.entity.EnergyOrbEntity;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Energy Projection — fires an orb of energy at the target, or where the caster
 * looks if there is none. Paid with energy or grace.
 */
public class EnergyProjectionSpell extends Spell {

    public EnergyProjectionSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK)
                .alignment(SpellAlignment.NEGATIVE)
                .level(4)
                .tags(SpellTags.ENOCHIAN, SpellTags.HOLY)
                .targeting(SpellTargeting.NONE)
                .range(32)
                .cooldown(50)
                .combat()
                .costs(SpellSupport.energyOrGrace(20, 0.25)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        EnergyOrbEntity orb = WaywardEntities.ENERGY_ORB.get().create(ctx.level());
        // Returning here means no entity is added and no sound plays.
        if (orb == null) return SpellResult.FAILED;

        Vec3 eye = caster.getEyePosition();
        // Fire at the target if there is one, otherwise where the caster looks.
        Vec3 dir;
        if (ctx.target() != null) {
            // Aims at 0.6 of the target's height above its feet, so for a 1.8-tall target the
            // point is 1.08 blocks up; normalizing makes dir a unit vector so the speed passed to
            // shoot() is not scaled by distance.
            Vec3 aim = ctx.target().position().add(0, ctx.target().getBbHeight() * 0.6, 0);
            dir = aim.subtract(eye).normalize();
        } else {
            dir = caster.getLookAngle();
        }

        orb.setOwner(caster);
        // The orb starts 0.8 blocks ahead of the eye along dir and 0.15 lower.
        orb.setPos(eye.x + dir.x * 0.8, eye.y - 0.15 + dir.y * 0.8, eye.z + dir.z * 0.8);
        // Speed 1.6 with inaccuracy 0, so the orb flies with no random spread.
        orb.shoot(dir.x, dir.y, dir.z, 1.6F, 0F);
        ctx.level().addFreshEntity(orb);

        // Soft chime so casting isn't silent.
        ctx.level().playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.8F, 2.0F);
        return SpellResult.SUCCESS;
    }
}
