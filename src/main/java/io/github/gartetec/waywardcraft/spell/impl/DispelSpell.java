/*
 * Defines a level-5 utility spell on the looked-at entity or on the caster, costing 30 energy with
 * a 100-tick cooldown. It reads the curse level stored by CurseOfUnhealingSpell. If that level
 * does not exceed the spell's, it removes unhealable, servitude (along with the stored servant
 * master) and sedated, clears the stored level and reports whether anything was broken.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Dispel / riddance. Ends the long burdens: servitude, the curse of
 * unhealing, sedation — unless the curse's level is above the spell's.
 */
public class DispelSpell extends Spell {

    public DispelSpell() {
        super(new Properties()
                .category(SpellCategory.UTILITY)
                .alignment(SpellAlignment.POSITIVE)
                .level(5)
                .tags(SpellTags.HOLY, SpellTags.NEUTRAL, SpellTags.ANGELIC)
                .targeting(SpellTargeting.LOOK_ENTITY_OR_SELF)
                .cooldown(100)
                .costs(new EnergyCost(30)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        // A cast with no entity in view falls back to the caster, which is how self-dispel works.
        LivingEntity target = ctx.target() == null ? ctx.caster() : ctx.target();
        // A missing key reads 0, so an uncursed target always passes the level check.
        int curse = target.getPersistentData()
                .getInt("waywardcraft:curse_level");
        // The comparison is strict, so equal levels break. A curse of 4 against a spell of 4 is
        // dispelled; a curse of 6 against 5 is refused. The refusal still returns SUCCESS, not
        // FAILED.
        if (curse > ctx.spellLevel()) {
            ctx.message(Component.literal("The curse (level " + curse
                    + ") is stronger than your working."));
            return SpellResult.SUCCESS;
        }
        boolean any = false;
        if (target.hasEffect(WaywardEffects.UNHEALABLE)) {
            target.removeEffect(WaywardEffects.UNHEALABLE);
            any = true;
        }
        if (target.hasEffect(WaywardEffects.SERVITUDE)) {
            target.removeEffect(WaywardEffects.SERVITUDE);
            // The master link stored with servitude is removed together with the effect, so no
            // stale owner is left behind.
            target.getPersistentData().remove("waywardcraft:servant_master");
            any = true;
        }
        if (target.hasEffect(WaywardEffects.SEDATED)) {
            target.removeEffect(WaywardEffects.SEDATED);
            any = true;
        }
        // The stored curse level is cleared even when no effect was found, so the next curse
        // starts from its own level.
        target.getPersistentData().remove("waywardcraft:curse_level");
        ctx.message(Component.literal(any ? "The curse is broken."
                : "There was nothing to break."));
        return SpellResult.SUCCESS;
    }
}
