package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.morph.MimicShapeAccess;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Decides whether a player is in the formless, bodyless state. There is a separate check for each
 * side.
 */
public final class BodylessHelper {

    private BodylessHelper() {
    }

    /**
     * Client-side: is this player currently bodyless? True when the player's race is bodyless, the
     * player is invisible, not in the Ghost free realm and not mimicking a shape.
     */
    public static boolean isBodylessOnClient(Player player) {
        if (player == null) return false;
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A player with no race is never bodyless.
        if (race == null || !isBodylessRace(race)) return false;
        // This check reads invisibility, not PossessionAPI's disembodied state, so it can disagree
        // with the server-side isBodyless.
        if (!player.isInvisible()) return false;
        if (GhostUtil.isInFreeRealm(player)) return false;
        // A player that does not implement MimicShapeAccess counts as not mimicking.
        return !(player instanceof MimicShapeAccess access) || access.waywardcraft$getMimicShape() == null;
    }

    /**
     * Server-side: is this player a bodyless race and currently disembodied? Never true inside the
     * Ghost free realm.
     */
    public static boolean isBodyless(ServerPlayer player) {
        // The free-realm check runs before the race lookup, so a Ghost free-realm player is
        // rejected whatever their race.
        if (GhostUtil.isInFreeRealm(player)) return false; // not formless in the Ghost free realm
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // The race alone is not enough. A bodyless race that is not disembodied is reported as
        // embodied.
        return isBodylessRace(race) && PossessionAPI.isDisembodied(player);
    }

    public static boolean isBodylessRace(SupernaturalRace race) {
        // Races are compared by identity against the registered singletons.
        return race == WaywardRaces.ANGEL.get()
                || race == WaywardRaces.RIT_ZIEN.get()
                || race == WaywardRaces.SERAPHIM.get()
                || race == WaywardRaces.ARCH_ANGEL.get()
                || RaceUtil.isDemonRace(race);
    }

    /** Casts a bodyless race into the formless state by disembodying it. */
    public static void enterBodyless(ServerPlayer player) {
        // Never strip an existing possession.
        if (PossessionAPI.isPossessing(player)) return;
        PossessionAPI.disembody(player);
    }
}
