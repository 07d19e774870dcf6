/*
 * Heals the looked-at entity, or the caster when none is targeted, with an instant heal, a timed
 * regeneration effect and a body-part heal, all scaled by spell level, then shows heart particles;
 * a target carrying the unhealable effect only gets a message.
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

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class RegenerationSpell extends Spell {

    public RegenerationSpell() {
        super(new Properties()
                .category(SpellCategory.HEALING)
                .alignment(SpellAlignment.POSITIVE)
                .level(1)
                .tags(new ResourceLocation[]{SpellTags.NEUTRAL})
                .targeting(SpellTargeting.LOOK_ENTITY_OR_SELF)
                .cooldown(100)
                .costs(SpellSupport.energyOrGrace(20.0, 0.25)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        // The fallback to the caster is what gives LOOK_ENTITY_OR_SELF its self case.
        LivingEntity target = ctx.target() != null ? ctx.target() : ctx.caster();
        if (target.hasEffect(WaywardEffects.UNHEALABLE)) {
            ctx.message(Component.literal("A curse refuses the healing.").withStyle(ChatFormatting.DARK_PURPLE));
            // Counts as a completed cast even though no healing happened.
            return SpellResult.SUCCESS;
        }
        int level = ctx.spellLevel();
        // Two health per spell level, so a level 3 cast heals 6.
        target.heal(2.0f * level);
        // Lasts 200 ticks. The amplifier is level / 3 by integer division, capped at 2: levels 1–2
        // give 0, levels 3–5 give 1, and level 6 or more gives 2.
        target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200,
                Math.min(2, level / 3), false, false, true));
        // Mend the body parts as well.
        SpellSystem.healBody(target, 10f * level);
        // Particles are sent only when the target's level is a ServerLevel.
        if (target.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART,
                    target.getX(), target.getY() + 1, target.getZ(), 6, 0.4, 0.5, 0.4, 0);
        }
        return SpellResult.SUCCESS;
    }
}
