/*
 * Grants the caster a timed ward against sources tagged angelic through WardingAPI, then tells the
 * caster it worked. The spell targets only the caster, costs soul, and is cast by incantation.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.SoulCost;

import net.minecraft.network.chat.Component;

/**
 * Enochian Warding — wards the caster against sources tagged angelic for
 * 10 minutes.
 */
public class EnochianWardingSpell extends Spell {
    public EnochianWardingSpell() {
        super(new Properties()
                .category(SpellCategory.WARDING)
                .alignment(SpellAlignment.POSITIVE)
                .level(4)
                .tags(SpellTags.ENOCHIAN, SpellTags.NEUTRAL)
                .targeting(SpellTargeting.SELF)
                .cooldown(200)
                .costs(new SoulCost(20))
                .incantation());
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        io.github.gartetec.supernaturalcore.spell.warding.WardingAPI.wardAgainst(
                ctx.caster(), "enochian_warding", 4,
                null, SpellTags.ANGELIC, 2, 12000L);
        ctx.message(Component.literal("Enochian sigils burn beneath your skin." +
                " Heaven cannot find you (10 minutes)."));
        return SpellResult.SUCCESS;
    }
}
