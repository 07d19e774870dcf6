package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for talking about monster races without a cast at every call site, and for
 * moving an entity between tiers/kinds via its SNC {@link SupernaturalRaceInstance}.
 */
public final class MonsterUtil {
    private MonsterUtil() {}

    /** The entity's monster race, or {@code null} if it isn't a monster. */
    @Nullable
    public static MonsterRace monsterRace(LivingEntity entity) {
        if (entity == null) return null;
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // Yields null both for an entity with no race and for a race that is not a MonsterRace.
        return race instanceof MonsterRace m ? m : null;
    }

    public static boolean isMonster(LivingEntity entity) {
        return monsterRace(entity) != null;
    }

    public static boolean isKind(LivingEntity entity, MonsterKind kind) {
        MonsterRace r = monsterRace(entity);
        return r != null && r.getKind() == kind;
    }

    public static boolean isVampire(LivingEntity entity) { return isKind(entity, MonsterKind.VAMPIRE); }
    public static boolean isWerewolf(LivingEntity entity) { return isKind(entity, MonsterKind.WEREWOLF); }
    public static boolean isShapeshifter(LivingEntity entity) { return isKind(entity, MonsterKind.SHAPESHIFTER); }

    /** The live race instance if this entity is a monster; empty otherwise. */
    public static Optional<SupernaturalRaceInstance> monsterInstance(LivingEntity entity) {
        // Returns the instance rather than the race so callers can read per-instance state such as
        // the grace flag.
        return RaceAPI.getRaceFrom(entity).getRace()
                .filter(i -> i.getRace() instanceof MonsterRace);
    }

    public static boolean isThrall(LivingEntity entity) {
        MonsterRace r = monsterRace(entity);
        // Checks the tier only, so a thrall of any kind counts.
        return r != null && r.getTier() == MonsterTier.THRALL;
    }

    /** The ungraced race for the given kind and tier. */
    public static SupernaturalRace raceFor(MonsterKind kind, MonsterTier tier) {
        return raceFor(kind, tier, false);
    }

    /**
     * Picks the race for a tier, choosing the graced variant when {@code graced}.
     * Vampire/Werewolf/Shapeshifter resolve to their registered races; the rest are MORE
     * registry entries, where untiered kinds and thralls collapse to NORMAL.
     */
    public static SupernaturalRace raceFor(MonsterKind kind, MonsterTier tier, boolean graced) {
        return switch (kind) {
            case VAMPIRE -> switch (tier) {
                case THRALL -> WaywardRaces.THRALL.get();
                case NORMAL -> graced ? WaywardRaces.GRACED_VAMPIRE.get() : WaywardRaces.VAMPIRE.get();
                case ELITE  -> graced ? WaywardRaces.GRACED_ELITE_VAMPIRE.get() : WaywardRaces.ELITE_VAMPIRE.get();
                case ALPHA  -> graced ? WaywardRaces.GRACED_ALPHA_VAMPIRE.get() : WaywardRaces.ALPHA_VAMPIRE.get();
            };
            case WEREWOLF -> switch (tier) {
                // Only vampires have a separate thrall race; werewolf and shapeshifter thralls
                // resolve to the normal race.
                case THRALL, NORMAL -> graced ? WaywardRaces.GRACED_WEREWOLF.get() : WaywardRaces.WEREWOLF.get();
                case ELITE -> graced ? WaywardRaces.GRACED_ELITE_WEREWOLF.get() : WaywardRaces.ELITE_WEREWOLF.get();
                case ALPHA -> graced ? WaywardRaces.GRACED_ALPHA_WEREWOLF.get() : WaywardRaces.ALPHA_WEREWOLF.get();
            };
            case SHAPESHIFTER -> switch (tier) {
                case THRALL, NORMAL -> graced ? WaywardRaces.GRACED_SHAPESHIFTER.get() : WaywardRaces.SHAPESHIFTER.get();
                case ELITE -> graced ? WaywardRaces.GRACED_ELITE_SHAPESHIFTER.get() : WaywardRaces.ELITE_SHAPESHIFTER.get();
                case ALPHA -> graced ? WaywardRaces.GRACED_ALPHA_SHAPESHIFTER.get() : WaywardRaces.ALPHA_SHAPESHIFTER.get();
            };
            default -> {
                // Untiered kinds and thralls both fall back to NORMAL. For example, an untiered
                // kind asked for ALPHA looks up the bare kind id.
                MonsterTier t = kind.tiered() && tier != MonsterTier.THRALL ? tier : MonsterTier.NORMAL;
                // Builds the key as "elite_" + id or "alpha_" + id. NORMAL's empty prefix adds no
                // underscore.
                String prefix = t.prefix().isEmpty() ? "" : t.prefix() + "_";
                // The grace flag is not consulted for these kinds.
                yield WaywardRaces.MORE_MONSTERS.get(prefix + kind.id()).get();
            }
        };
    }

    /** Transforms an entity into the given kind/tier, keeping its current grace flag. */
    public static void become(LivingEntity entity, MonsterKind kind, MonsterTier tier) {
        // A current non-monster has no instance here, so it becomes ungraced.
        boolean grace = monsterInstance(entity).map(MonsterRace::isGraceEnhanced).orElse(false);
        become(entity, kind, tier, grace);
    }

    /** As {@link #become(LivingEntity, MonsterKind, MonsterTier)} with an explicit grace flag. */
    public static void become(LivingEntity entity, MonsterKind kind, MonsterTier tier, boolean graced) {
        RaceAPI.getRaceFrom(entity).setRace(raceFor(kind, tier, graced), false);
    }
}
