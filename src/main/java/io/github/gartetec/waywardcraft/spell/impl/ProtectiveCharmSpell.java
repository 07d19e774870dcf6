/*
 * Applies a five-minute protective charm to the looked-at entity or to the caster. It sets a
 * status effect, stores a copy of the spell level in the target's persistent data, and adds a
 * timed ward with the same expiry as the effect. charmLevel reads the stored level back only while
 * the effect is active, so a value left in persistent data after expiry counts as zero.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.warding.WardEntry;
import io.github.gartetec.supernaturalcore.spell.warding.WardingAPI;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * A protective charm on the looked-at entity, or on the caster. Grants Protective Charm at the
 * spell level, remembers that level under {@link #LEVEL_KEY}, and adds a timed
 * {@link io.github.gartetec.supernaturalcore.spell.warding.WardEntry} three levels below it.
 */
public class ProtectiveCharmSpell extends Spell {

    /**
     * Ticks: 20 × 60 × 5 = 6000, five minutes; used for both the effect duration and the ward
     * expiry.
     */
    public static final int DURATION = 20 * 60 * 5;
    public static final String LEVEL_KEY = "waywardcraft:protective_charm_level";

    public ProtectiveCharmSpell() {
        super(new Properties()
                .category(SpellCategory.PROTECTION).alignment(SpellAlignment.POSITIVE)
                .level(5).tags(SpellTags.HOLY).targeting(SpellTargeting.LOOK_ENTITY_OR_SELF)
                .cooldown(600).costs(SpellSupport.energyOrGrace(40, 0.4)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target() == null ? ctx.caster() : ctx.target();
        int level = ctx.spellLevel();
        // Effect amplifiers count from zero, so level 5 becomes amplifier 4; the max keeps level 0
        // from producing a negative amplifier.
        target.addEffect(new MobEffectInstance(WaywardEffects.PROTECTIVE_CHARM, DURATION,
                Math.max(0, level - 1), false, false, true));
        target.getPersistentData().putInt(LEVEL_KEY, level);
        long expires = target.level().getGameTime() + DURATION;
        // Ward strength is three below the spell level and never negative: level 5 gives 2, and
        // any level up to 3 gives 0.
        WardingAPI.addWard(target, WardEntry.timed("protective_charm", Math.max(0, level - 3), null, expires));
        ctx.message(Component.literal((target == ctx.caster() ? "You are" : target.getName().getString() + " is")
                + " under a protective charm (level " + level + ")."));
        return SpellResult.SUCCESS;
    }

    public static int charmLevel(LivingEntity entity) {
        return entity.hasEffect(WaywardEffects.PROTECTIVE_CHARM)
                ? entity.getPersistentData().getInt(LEVEL_KEY) : 0;
    }
}
