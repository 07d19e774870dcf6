/*
 * Launches the entity the caster is looking at horizontally away from the caster with a fixed
 * upward lift, then records the throw with SpellSystem; casting fails without a target.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.spell.SpellSupport;
import io.github.gartetec.waywardcraft.spell.SpellSystem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Throws a looked-at mob away from the caster. */
public class ThrowSpell extends Spell {
    public ThrowSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK).alignment(SpellAlignment.NEGATIVE).level(2)
                .tags(new ResourceLocation[]{SpellTags.ANGELIC, SpellTags.DEMONIC})
                .targeting(SpellTargeting.LOOK_ENTITY).range(12).cooldown(40).combat()
                .costs(SpellSupport.energyOrGrace(15, 0.3)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return SpellResult.FAILED;

        Vec3 dir = target.position().subtract(ctx.caster().position());
        // Zeroing the vertical part before normalizing keeps the push horizontal whatever the
        // height gap; at identical x and z, normalize gives a zero vector, so only the lift
        // applies.
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        // Horizontal speed grows with spell level, e.g. level 2 gives 1.6 + 0.3 * 2 = 2.2.
        double power = 1.6 + 0.3 * ctx.spellLevel();
        target.setDeltaMovement(dir.x * power, 0.55, dir.z * power);
        // Flags the entity so the new velocity is sent to clients.
        target.hurtMarked = true;
        // Receives the flattened unit direction, not the raw offset.
        SpellSystem.markThrown(target, dir, ctx.caster());
        return SpellResult.SUCCESS;
    }
}
