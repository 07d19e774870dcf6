package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.client.vfx.WaywardFX;
import io.github.gartetec.waywardcraft.config.WaywardConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Soul presence for a bodyless player, driven off the client tick:
 *
 * <ul>
 * <li><b>Angel</b> — a looped {@code angel_bodyless} effect on the body.</li>
 * <li><b>Demon</b> — a {@code demon_flight} effect, plus a {@code demon_trail} segment each time
 * the body has moved far enough.</li>
 * </ul>
 *
 * The effect is never shown in the player's own first-person view. Without Photon effects, demons
 * fall back to vanilla smoke particles.
 */
public final class BodylessParticleHandler {

    private BodylessParticleHandler() {
    }

    /**
     * This is only used from the client tick thread.
     */
    private static final Random RANDOM = new Random();

    /** Height of the soul effect above the entity's feet. */
    private static final float ORB_HEIGHT = 0.5f;
    /** Spawn a fresh demon trail segment each time the body has moved at least this far. */
    private static final double TRAIL_STEP = 0.6;

    /** A currently-playing soul effect for one body. */
    private static final class Soul {
        ResourceLocation effect;
        /**
         * The entity id is kept so that a new entity under the same UUID is detected. The old
         * effect is then dropped and a new one started on the new entity.
         */
        int entityId;
        /**
         * This stays null until the first trail call, which only records a start point.
         */
        Vec3 lastTrail;
    }

    /** Currently-playing soul effect per bodyless player, keyed by their UUID. */
    private static final Map<UUID, Soul> ACTIVE = new HashMap<>();

    /** Wires the soul effect onto the client tick bus. */
    public static void init() {
        NeoForge.EVENT_BUS.register(BodylessParticleHandler.class);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // After leaving the world the map is cleared without stopping anything, because the
            // level that held the effects is gone.
            ACTIVE.clear();
            return;
        }
        // Nothing to do while the game is paused.
        if (mc.isPaused()) return;
        // This is read once per tick, so a config change takes effect from the next tick.
        boolean fx = WaywardConfig.vfxUsePhoton() && WaywardFX.isAvailable();

        // Stop souls that no longer meet the conditions (returned, mimicking, left the level).
        Iterator<Map.Entry<UUID, Soul>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Soul> e = it.next();
            Player target = mc.level.getPlayerByUUID(e.getKey());
            // A changed entity id counts as a lost target, so the effect is restarted on the
            // current entity.
            if (target == null
                    || target.getId() != e.getValue().entityId
                    || !wanted(mc, target, e.getValue().effect)) {
                // An effect can only be stopped on a present entity. Entries for players who left
                // are simply dropped.
                if (target != null) {
                    WaywardFX.stop(e.getValue().effect, target, false);
                }
                // Removing through the iterator avoids ConcurrentModificationException while
                // looping.
                it.remove();
            }
        }
        // Ensure every bodyless player's soul is playing.
        for (Player target : mc.level.players()) {
            String type = soulTypeOf(target);
            if (type == null || !BodylessHelper.isBodylessOnClient(target)) continue;
            // The possessor never sees their own soul from the first-person view.
            if (target == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            ResourceLocation effect = switch (type) {
                case "angel" -> WaywardEffects.ANGEL_BODYLESS;
                case "demon" -> WaywardEffects.DEMON_FLIGHT;
                default -> null;
            };
            if (effect == null) continue;
            // The fallback path never adds an ACTIVE entry, so demon smoke is re-emitted every
            // tick.
            if (!fx) {
                // Photon off / unavailable — demons get vanilla smoke; angels have nothing to show.
                if ("demon".equals(type)) legacyParticles(mc, target, type);
                continue;
            }
            // Already playing: demons only add trail segments as they move.
            Soul soul = ACTIVE.get(target.getUUID());
            if (soul != null) {
                if ("demon".equals(type)) trail(mc, target, soul);
                continue; // angel soul already looping
            }
            // Angels get a looped effect on the body; demons an offset effect at orb height.
            boolean ok = switch (type) {
                case "angel" -> WaywardFX.playLooped(effect, target, ORB_HEIGHT);
                default -> WaywardFX.playOffset(effect, target, 0f, ORB_HEIGHT, 0f, WaywardFX.Rotate.NONE);
            };
            // A failed play is not recorded, so it is retried on the next tick.
            if (ok) {
                soul = new Soul();
                soul.effect = effect;
                soul.entityId = target.getId();
                ACTIVE.put(target.getUUID(), soul);
            }
        }
    }

    /**
     * Whether {@code target} is still bodyless, outside the possessor's first-person view, and
     * {@code effect} still matches their soul type.
     */
    private static boolean wanted(Minecraft mc, Player target, ResourceLocation effect) {
        if (!BodylessHelper.isBodylessOnClient(target)) return false;
        if (target == mc.player && mc.options.getCameraType().isFirstPerson()) return false;
        String type = soulTypeOf(target);
        // A null type is mapped to an empty string because switching on a null String throws
        // NullPointerException. An empty type yields null, which never equals a stored effect.
        ResourceLocation now = switch (type == null ? "" : type) {
            case "angel" -> WaywardEffects.ANGEL_BODYLESS;
            case "demon" -> WaywardEffects.DEMON_FLIGHT;
            default -> null;
        };
        // The stored effect is never null, because only non-null effects are put into ACTIVE.
        return effect.equals(now);
    }

    /** The soul type for {@code target}'s race, or {@code null} if they have no race. */
    private static String soulTypeOf(Player target) {
        SupernaturalRace race = RaceAPI.getRaceFrom(target).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        return race == null ? null : PossessionAPI.soulTypeFor(race);
    }

    /** Demon trail: spawn a fresh wake segment each time the body has carried the soul far enough. */
    private static void trail(Minecraft mc, Player target, Soul soul) {
        Vec3 here = target.position().add(0, ORB_HEIGHT, 0);
        // Squared distances avoid a square root. With a step of 0.6 the threshold is 0.36, so a
        // move of 0.5 (0.25 squared) spawns nothing.
        if (soul.lastTrail != null && soul.lastTrail.distanceToSqr(here) < TRAIL_STEP * TRAIL_STEP) return;
        if (soul.lastTrail != null) {
            // The segment is placed at the previous point, so the wake trails behind the body.
            WaywardFX.play(WaywardEffects.DEMON_TRAIL, mc.level, soul.lastTrail, null, 1f);
        }
        soul.lastTrail = here;
    }

    // ─── photon-disabled fallback (legacy vanilla particles) ─────────────────────────────────────

    private static void legacyParticles(Minecraft mc, Player target, String type) {
        // This point is 1.0 above the feet, not ORB_HEIGHT.
        Vec3 pos = target.position().add(0, 1.0, 0);
        if ("demon".equals(type)) {
            // Slowly rising smoke wisps around the body.
            for (int i = 0; i < 3; i++) {
                Vec3 off = randomInSphere(0.35);
                mc.level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        pos.x + off.x, pos.y + off.y, pos.z + off.z,
                        0, 0.002, 0);
            }
            // Large smoke is added only on even game ticks, so every other tick.
            if (mc.level.getGameTime() % 2L == 0L) {
                Vec3 off = randomInSphere(0.2);
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE,
                        pos.x + off.x, pos.y + off.y, pos.z + off.z,
                        0, 0, 0);
            }
        }
        // Angel has no vanilla equivalent — nothing to emit when disabled.
    }

    private static Vec3 randomInSphere(double radius) {
        Vec3 v;
        // Rejection sampling gives a uniform point inside the unit sphere. About 52% of cube
        // samples (π/6) are accepted, so a few loops at most are expected.
        do {
            v = new Vec3(
                    RANDOM.nextDouble() * 2 - 1,
                    RANDOM.nextDouble() * 2 - 1,
                    RANDOM.nextDouble() * 2 - 1);
        } while (v.lengthSqr() > 1);
        return v.scale(radius);
    }
}
