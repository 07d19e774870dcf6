/*
 * Sets the level's weather for 12000 ticks: rain, thunder with rain, or a clear spell that holds
 * the weather off. Casting is refused in dimensions without sky light or with a ceiling. The
 * constructor scales alignment, spell level, cooldown and energy cost by the weather kind. `cast`
 * then plays a sound at the caster and sends a message that matches the kind.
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

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Calling the weather: rain, thunder or a clear sky for half a day, in
 * dimensions with an open sky.
 */
public class WeatherSpell extends Spell {

    public enum Weather { RAIN, THUNDER, CLEAR }

    /**
     * At 20 ticks per second this is ten real minutes; a full day is 24000 ticks.
     */
    private static final int DURATION = 12000; // half a day, in ticks
    private final Weather weather;

    public WeatherSpell(Weather weather) {
        // Thunder is level 5, with a 1200-tick cooldown and a cost of 60 energy. Rain and clear
        // are level 3, with a 600-tick cooldown and 35 energy. Only clear is positive.
        super(new Properties()
                .category(SpellCategory.UTILITY)
                .alignment(weather == Weather.CLEAR ? SpellAlignment.POSITIVE : SpellAlignment.NEGATIVE)
                .level(weather == Weather.THUNDER ? 5 : 3)
                .tags(SpellTags.DEMONIC)
                .targeting(SpellTargeting.NONE)
                .cooldown(weather == Weather.THUNDER ? 1200 : 600)
                .costs(new EnergyCost(weather == Weather.THUNDER ? 60.0 : 35.0)));
        this.weather = weather;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        var level = ctx.level();
        // In vanilla this refuses the Nether, which has a ceiling, and the End, which has no sky
        // light.
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            ctx.message(Component.literal("There is no sky here to turn."));
            return SpellResult.FAILED;
        }
        switch (weather) {
            // Arguments are clear time, weather time, raining and thundering. Rain and thunder set
            // the clear time to 0, while clear sets it to `DURATION` so no weather starts for that
            // long.
            case RAIN -> level.setWeatherParameters(0, DURATION, true, false);
            case THUNDER -> level.setWeatherParameters(0, DURATION, true, true); // thunder implies rain
            case CLEAR -> level.setWeatherParameters(DURATION, 0, false, false);
        }
        // A null player means no one is excluded from hearing it. Clear uses the beacon sound at a
        // raised pitch (1.4); rain and thunder use thunder at a low pitch (0.6).
        level.playSound(null, ctx.caster().blockPosition(),
                weather == Weather.CLEAR ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 1.2F, weather == Weather.CLEAR ? 1.4F : 0.6F);
        ctx.message(Component.literal(switch (weather) {
            case RAIN -> "The clouds come when you call them.";
            case THUNDER -> "The sky splits and roars for you.";
            case CLEAR -> "The sky clears at your word.";
        }));
        return SpellResult.SUCCESS;
    }
}
