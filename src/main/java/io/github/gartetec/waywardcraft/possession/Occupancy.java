package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Who is inside a player's body. Each body, keyed by its owner's UUID, has at most one driver (the
 * rider wearing it, see PossessionAPI.startPossessing) and any number of guest spirits. Guests do
 * not wear the body: they sit in the owner's Inner World, and PossessionAPI.getPossessorOf skips
 * them. The table lives only while the server runs; logout ejects everyone anyway.
 */
public final class Occupancy {
    private Occupancy() {}

    /** The spirits inside one body. */
    private static final class Occupants {
        @Nullable UUID driver;
        final Set<UUID> guests = new LinkedHashSet<>();

        boolean isEmpty() {
            return driver == null && guests.isEmpty();
        }
    }

    /** Keyed by the body owner's UUID. */
    private static final Map<UUID, Occupants> BODIES = new HashMap<>();

    /** Registers the logout and death clean-up on the game bus. */
    public static void init() {
        // Lowest priority: WaywardCraftEvents ejects a leaving body's spirits at normal priority,
        // and that needs the table still filled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Occupancy::onLoggedOut);
        // Lowest priority and uncancelled deaths only: a death PossessionSystem turned into "thrown
        // clear" is no death here.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Occupancy::onDeath);
    }

    /** The rider currently driving {@code body}, or null when none is online. */
    @Nullable
    public static ServerPlayer controllerOf(ServerPlayer body) {
        Occupants occ = BODIES.get(body.getUUID());
        if (occ == null || occ.driver == null) return null;
        return body.server.getPlayerList().getPlayer(occ.driver);
    }

    /** {@code rider} now drives {@code body}. */
    public static void onControlTaken(ServerPlayer rider, ServerPlayer body) {
        Occupants occ = BODIES.computeIfAbsent(body.getUUID(), id -> new Occupants());
        // A spirit is either the driver or a guest, never both.
        occ.guests.remove(rider.getUUID());
        occ.driver = rider.getUUID();
    }

    /**
     * Let {@code spirit} into {@code body}, which someone else already drives, as a guest: it is
     * sent to the owner's Inner World and recorded as riding the body there. Returns false when the
     * Inner World cannot be reached.
     */
    static boolean enterAsGuest(ServerPlayer spirit, ServerPlayer body) {
        if (!InnerWorldHelper.teleportInto(spirit, body.getUUID())) return false;
        PossessionData data = PossessionAPI.get(spirit);
        data.setBodyUuid(spirit.getUUID());
        data.setHostPlayer(true);
        data.setHostUuid(body.getUUID());
        BODIES.computeIfAbsent(body.getUUID(), id -> new Occupants()).guests.add(spirit.getUUID());
        WaywardDebug.log(WaywardDebug.POSSESSION, "{} entered {}'s body as a guest",
                spirit.getName().getString(), body.getName().getString());
        return true;
    }

    /**
     * {@code rider} left the body of {@code bodyId} (PossessionAPI.stopPossessing). A guest is
     * brought out of the Inner World to where the body stands, or to the world spawn when the
     * owner is offline.
     */
    public static void onSpiritLeft(ServerPlayer rider, UUID bodyId) {
        Occupants occ = BODIES.get(bodyId);
        if (occ == null) return;
        boolean wasGuest = occ.guests.remove(rider.getUUID());
        if (rider.getUUID().equals(occ.driver)) occ.driver = null;
        if (occ.isEmpty()) BODIES.remove(bodyId);
        if (!wasGuest) return;
        ServerPlayer owner = rider.server.getPlayerList().getPlayer(bodyId);
        if (owner == null) {
            InnerWorldHelper.teleportOut(rider);
            return;
        }
        // The body stands where its driver is; undriven, it is the owner itself.
        ServerPlayer driver = controllerOf(owner);
        ServerPlayer at = driver != null ? driver : owner;
        PossessionAPI.get(rider).setInInnerWorld(false);
        rider.teleportTo(at.serverLevel(), at.getX(), at.getY(), at.getZ(), rider.getYRot(), rider.getXRot());
    }

    /** Drop {@code driverId} as the driver of {@code body}, if it is that driver. */
    public static void forgetDriver(ServerPlayer body, UUID driverId) {
        Occupants occ = BODIES.get(body.getUUID());
        if (occ == null || !driverId.equals(occ.driver)) return;
        occ.driver = null;
        if (occ.isEmpty()) BODIES.remove(body.getUUID());
    }

    /** Every spirit inside {@code body}: the driver first, then the guests. */
    public static Collection<UUID> occupants(ServerPlayer body) {
        Occupants occ = BODIES.get(body.getUUID());
        List<UUID> all = new ArrayList<>();
        if (occ == null) return all;
        if (occ.driver != null) all.add(occ.driver);
        all.addAll(occ.guests);
        return all;
    }

    /** End the possession of every spirit inside {@code body}. */
    public static void ejectAll(ServerPlayer body) {
        ejectSpirits(body, spirit -> true);
    }

    /**
     * End the possession of each online spirit inside {@code body} that {@code which} accepts. The
     * driver goes first, so guests come out beside a body already handed back.
     */
    public static void ejectSpirits(ServerPlayer body, Predicate<ServerPlayer> which) {
        // A copy: each stopPossessing removes its spirit from the table while this loops.
        for (UUID id : occupants(body)) {
            ServerPlayer spirit = body.server.getPlayerList().getPlayer(id);
            if (spirit == null) {
                // An offline spirit can't be ejected; it is only dropped from the table.
                forget(body.getUUID(), id);
                continue;
            }
            if (which.test(spirit)) {
                PossessionAPI.stopPossessing(spirit, true);
                // stopPossessing reports back through onSpiritLeft; this covers a spirit whose
                // own state no longer named this body.
                forget(body.getUUID(), id);
            }
        }
    }

    /** Is {@code spirit} inside some body as a guest rather than as its driver? */
    public static boolean isInsideAsGuest(ServerPlayer spirit) {
        for (Occupants occ : BODIES.values()) {
            if (occ.guests.contains(spirit.getUUID())) return true;
        }
        return false;
    }

    /** Removes {@code spirit} from the body's record, as driver or guest. */
    private static void forget(UUID bodyId, UUID spirit) {
        Occupants occ = BODIES.get(bodyId);
        if (occ == null) return;
        occ.guests.remove(spirit);
        if (spirit.equals(occ.driver)) occ.driver = null;
        if (occ.isEmpty()) BODIES.remove(bodyId);
    }

    /** Removes {@code spirit} from every record it appears in. */
    private static void forgetSpirit(UUID spirit) {
        for (UUID bodyId : List.copyOf(BODIES.keySet())) forget(bodyId, spirit);
    }

    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Whatever the normal-priority handlers left behind for this player is dropped.
        BODIES.remove(player.getUUID());
        forgetSpirit(player.getUUID());
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Spirits inside a body that dies are thrown out of it.
        if (BODIES.containsKey(player.getUUID())) ejectAll(player);
        BODIES.remove(player.getUUID());
        // A dead spirit is inside nothing any more.
        forgetSpirit(player.getUUID());
    }
}
