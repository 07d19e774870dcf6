/*
 * Casts a timed scrying ward on the caster, with its strength taken from the first cast argument.
 * chosenLevel parses and clamps that argument for the energy cost, for the reported base level and
 * again inside cast, so all three agree.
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
import io.github.gartetec.supernaturalcore.spell.warding.WardEntry;
import io.github.gartetec.supernaturalcore.spell.warding.WardingAPI;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Ward against scrying. 30 minutes per cast. The ward level is taken from the first argument
 * (1–6, default 3), and the energy cost scales with it.
 */
public class LocalizationWardingSpell extends Spell {

    /**
     * Duration in game ticks: 20 per second × 60 × 30 gives 36000 ticks, thirty minutes.
     */
    public static final int DURATION = 20 * 60 * 30;

    public LocalizationWardingSpell() {
        super(new Properties()
                .category(SpellCategory.WARDING).alignment(SpellAlignment.POSITIVE)
                .level(3).tags(SpellTags.NEUTRAL).targeting(SpellTargeting.SELF)
                .cooldown(100)
                .costs(ctx -> List.of(new EnergyCost(5 * chosenLevel(ctx)))));
    }

    static int chosenLevel(SpellCastContext ctx) {
        try {
            // A missing argument falls back to "3". Parsed values are clamped to 1–6, so "9" gives
            // 6 and "0" gives 1, and text that is not a number gives 3. The cost is five energy
            // per level, so level 6 costs 30.
            return Math.max(1, Math.min(6, Integer.parseInt(ctx.arg(0, "3"))));
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    @Override
    public int getBaseLevel(SpellCastContext ctx) {
        // Without a context there is no argument to read, so the default level 3 is reported.
        return ctx == null ? 3 : chosenLevel(ctx);
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        int level = chosenLevel(ctx);
        long expires = ctx.caster().level().getGameTime() + DURATION;
        WardingAPI.addWard(ctx.caster(),
                WardEntry.timed("localization_warding", level, SpellCategory.SCRYING, expires));
        ctx.message(Component.literal("You are warded against scrying (level " + level + ", 30 minutes)."));
        return SpellResult.SUCCESS;
    }
}
