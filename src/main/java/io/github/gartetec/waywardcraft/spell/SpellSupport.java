/*
 * Provides race lookups and a spell cost builder for spell code. The angel and demon checks go
 * through raceOf, which looks up the entity's race in the race API. energyOrGrace uses the angel
 * check to decide, at cast time, whether a spell costs grace or energy.
 */
package io.github.gartetec.waywardcraft.spell;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.supernaturalcore.spell.cost.GraceCost;
import io.github.gartetec.supernaturalcore.spell.cost.SpellCost;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class SpellSupport {
    private SpellSupport() {}

    public static SupernaturalRace raceOf(LivingEntity entity) {
        // An entity with no race instance yields null rather than an empty value, so callers and
        // the RaceUtil checks receive null for race-less entities.
        return RaceAPI.getRaceFrom(entity).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
    }

    public static boolean isAngelic(LivingEntity entity) {
        return RaceUtil.isAngelicRace(raceOf(entity));
    }

    public static boolean isDemonic(LivingEntity entity) {
        return RaceUtil.isDemonRace(raceOf(entity));
    }

    /** Costs grace (energy scaled by graceRatio) for angels, energy for everyone else, plus any extra costs. */
    public static Function<SpellCastContext, List<SpellCost>> energyOrGrace(
            double energy, double graceRatio, SpellCost... extra) {
        return ctx -> {
            List<SpellCost> costs = new ArrayList<>();
            // Only the first cost switches on the caster's race. For example, energy 10 with
            // graceRatio 0.5 costs an angel 5 grace and anyone else 10 energy. The extra costs
            // follow in the order given, and a new list is built for every cast.
            if (isAngelic(ctx.caster())) costs.add(new GraceCost(energy * graceRatio));
            else costs.add(new EnergyCost(energy));
            for (SpellCost c : extra) costs.add(c);
            return costs;
        };
    }

    public static ServerPlayer asPlayer(LivingEntity entity) {
        // Returns null for any entity that is not a server-side player, including client-side
        // players and mobs.
        return entity instanceof ServerPlayer sp ? sp : null;
    }
}
