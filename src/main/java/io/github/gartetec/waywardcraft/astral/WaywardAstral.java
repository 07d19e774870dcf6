package io.github.gartetec.waywardcraft.astral;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.ClientPossessedHosts;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.AstralPerceptionAbility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * SupernaturalCore Astral API integration: registers the astral, perception and possession
 * providers.
 */
public final class WaywardAstral {

    /** Persistent-data key flagging a player as actively projecting. */
    public static final String PROJECTING_KEY = "waywardcraft:astral_projecting";

    private WaywardAstral() {}

    /**
     * Each astral provider covers a separate way of being astral: a bodiless ghost, a
     * bodyless-race soul, or a projecting player.
     */
    public static void init() {
        AstralAPI.registerAstralProvider(WaywardAstral::isAstralGhost);
        AstralAPI.registerAstralProvider(WaywardAstral::isBodylessSoul);
        AstralAPI.registerAstralProvider(WaywardAstral::isProjecting);
        AstralAPI.registerPerceptionProvider(AstralPerceptionAbility::has);
        // Built-in perception: a spirit perceives spirits.
        AstralAPI.registerPerceptionProvider(AstralAPI::isAstral);
        // Possession host oracle.
        AstralAPI.registerPossessionProvider(WaywardAstral::isPossessedHost);
    }

    /**
     * An astral ghost is a ghost outside the Free Realm that currently has no body. On the client
     * the ghost's invisibility stands in for that.
     */
    public static boolean isAstralGhost(LivingEntity entity) {
        // A ghost inside the Free Realm is never astral, whatever its body state.
        if (!GhostUtil.isGhost(entity)) return false;
        if (GhostUtil.isInFreeRealm(entity)) return false;
        // The client cannot check for a body, so any invisible ghost counts here, whatever made it
        // invisible.
        if (entity.level().isClientSide()) return entity.isInvisible();
        return !GhostUtil.hasBody(entity);
    }

    /**
     * A bodiless soul is a player of a bodyless race, outside the Free Realm, whose soul is out of
     * its body and not possessing anything. On the client invisibility stands in for that.
     *
     * @return true if the entity is a soul currently out of a body
     */
    public static boolean isBodylessSoul(LivingEntity entity) {
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (!BodylessHelper.isBodylessRace(race)) return false;
        if (GhostUtil.isInFreeRealm(entity)) return false;
        if (entity.level().isClientSide()) return entity.isInvisible();
        // On the server only players can qualify; a soul that is possessing something is not
        // counted as loose.
        return entity instanceof ServerPlayer sp && BodylessHelper.isBodyless(sp) && !PossessionAPI.isPossessing(sp);
    }

    /**
     * A player counts as projecting while the projection flag is set; the client also consults
     * {@link ClientAstralState}.
     *
     * @return true if the entity is a player that is projecting
     */
    public static boolean isProjecting(LivingEntity entity) {
        if (entity instanceof Player player) {
            if (entity.level().isClientSide()) {
                // On the client either source is enough: the persistent flag or the mirrored
                // projecting set.
                return player.getPersistentData().getBoolean(PROJECTING_KEY) || ClientAstralState.isProjecting(player.getUUID());
            }
            // The server relies solely on the persistent-data flag.
            return player.getPersistentData().getBoolean(PROJECTING_KEY);
        }
        return false;
    }

    /**
     * True when {@code entity}'s body is currently possessed. The server reads the possession
     * table; the client reads the {@link ClientPossessedHosts} mirror.
     */
    public static boolean isPossessedHost(LivingEntity entity) {
        // The client mirror maps a host UUID to a soul-type string, and an empty value means the
        // host is not possessed.
        if (entity.level().isClientSide()) return !ClientPossessedHosts.get(entity.getUUID()).isEmpty();
        return PossessionAPI.getPossessorOf(entity) != null;
    }

    /**
     * The soul type of whatever currently possesses {@code host}, or empty when nothing does. The
     * server reads the possession table; the client reads the {@link ClientPossessedHosts} mirror.
     */
    public static String possessorSoulType(LivingEntity host) {
        if (host.level().isClientSide()) {
            // The client returns the mirror value unchanged.
            return ClientPossessedHosts.get(host.getUUID());
        }
        var possessor = PossessionAPI.getPossessorOf(host);
        // The server returns an empty string instead of null when no possessor exists or the
        // possessor has no soul type.
        if (possessor == null) return "";
        String soulType = PossessionAPI.get(possessor).getSoulType();
        return soulType == null ? "" : soulType;
    }
}
