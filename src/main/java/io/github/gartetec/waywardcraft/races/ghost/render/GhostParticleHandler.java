package io.github.gartetec.waywardcraft.races.ghost.render;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.client.vfx.WaywardFX;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;

import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Handles ghost-specific particle effects on the client tick.
 *
 * <p>Particle logic:
 * <ul>
 *   <li><b>Materialized:</b> ash particles around the player every tick.</li>
 *   <li><b>Not materialized:</b> a sparse burst of snowflakes every 200 ticks.</li>
 * </ul>
 * Nothing is spawned in first person. Any running {@code GHOST_BOUNDARY} effect is stopped.
 */
public final class GhostParticleHandler {

    /**
     * Shared across ticks; only the particle jitter below draws from it.
     */
    private static final Random RANDOM = new Random();

    /** Current active boundary effect pos, so we can stop it later. */
    private static BlockPos activeBoundaryPos;

    private GhostParticleHandler() {}

    public static void init() {
        // Registers the class, not an instance, so only static @SubscribeEvent methods like
        // onClientTick receive events.
        NeoForge.EVENT_BUS.register(GhostParticleHandler.class);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) {
            // Never carry a boundary effect across world leaves.
            stopBoundaryFx();
            return;
        }
        if (!GhostUtil.isGhost(player)) {
            stopBoundaryFx();
            return; // Not a ghost — nothing to do.
        }

        // In a free realm: no boundary FX and no particles.
        if (GhostUtil.isInFreeRealm(player)) {
            stopBoundaryFx();
            return;
        }

        // The boundary effect is not started from the tick; stop any running one.
        stopBoundaryFx();

        // Skip the body-local speck-burst in first person so we don't
        // paint particles on the player's own eye.
        if (mc.options.getCameraType().isFirstPerson()) {
            return;
        }

        // ── Local "ghost feel" speck-burst (player-position-anchored). ──
        Level level = mc.level;
        Vec3 pos = player.position();

        if (GhostUtil.isMaterialized(player)) {
            // Materialized: constant ash-particle companion.
            for (int i = 0; i < 4; i++) {
                // Offset is ±0.4 blocks on x/z and 0 to 1.8 up, roughly the player's body. For
                // example, nextFloat 0.75 gives (0.75 - 0.5) * 0.8 = 0.2.
                Vec3 off = new Vec3(
                        (RANDOM.nextFloat() - 0.5f) * 0.8,
                        RANDOM.nextFloat() * 1.8,
                        (RANDOM.nextFloat() - 0.5f) * 0.8);
                // Each velocity axis falls in ±0.1, so the ash drifts slowly in any direction.
                Vec3 vel = new Vec3(
                        (RANDOM.nextFloat() - 0.5f) * 0.2,
                        (RANDOM.nextFloat() - 0.5f) * 0.2,
                        (RANDOM.nextFloat() - 0.5f) * 0.2);
                level.addParticle(ParticleTypes.ASH,
                        pos.x + off.x, pos.y + off.y, pos.z + off.z,
                        vel.x, vel.y, vel.z);
            }
        } else {
            // Resting: Sparse snowflake drift — ~10 seconds interval.
            if (player.tickCount % 200 == 0) {
                for (int i = 0; i < 8; i++) {
                    // Wider than the ash spread (±0.6 on x/z), with slower drift of ±0.05 per
                    // axis.
                    Vec3 off = new Vec3(
                            (RANDOM.nextFloat() - 0.5f) * 1.2,
                            RANDOM.nextFloat() * 1.8,
                            (RANDOM.nextFloat() - 0.5f) * 1.2);
                    level.addParticle(ParticleTypes.SNOWFLAKE,
                            pos.x + off.x, pos.y + off.y, pos.z + off.z,
                            (RANDOM.nextFloat() - 0.5f) * 0.1,
                            (RANDOM.nextFloat() - 0.5f) * 0.1,
                            (RANDOM.nextFloat() - 0.5f) * 0.1);
                }
            }
        }
    }

    /**
     * Starts the GHOST_BOUNDARY effect at the ghost's anchor when it has a positive
     * bind radius and the anchor is in the player's current dimension; otherwise
     * stops it and clears {@link #activeBoundaryPos}.
     */
    private static void updateBoundaryFx(Minecraft mc, Player player) {
        // Stays null unless the radius is positive, anchor and dimension are set, and the
        // dimension matches; null means stop.
        BlockPos anchor = null;
        Optional<SupernaturalRaceInstance> inst = GhostUtil.getGhostInstance(player);
        if (inst.isPresent()) {
            int bindRadius = GhostData.getBindRadius(inst.get());
            BlockPos boundPoint = GhostData.getAnchorPos(inst.get());
            String anchorDim = GhostData.getAnchorDim(inst.get());
            if (bindRadius > 0 && boundPoint != null && anchorDim != null) {
                // Compared as the "namespace:path" string, so the stored anchor dimension must use
                // the same form.
                String clientDim = player.level().dimension().location().toString();
                if (anchorDim.equals(clientDim)) {
                    anchor = boundPoint;
                }
            }
        }

        if (anchor == null) {
            stopBoundaryFx();
            return;
        }
        // Requires both the same position and a still-playing effect, so an effect that ended on
        // its own is started again.
        if (anchor.equals(activeBoundaryPos) && WaywardFX.isPlaying(WaywardEffects.GHOST_BOUNDARY, anchor)) {
            // Already running for this anchor — leave it alone.
            return;
        }
        // New anchor (first contact or bind moved) — restart cleanly.
        stopBoundaryFx();
        // activeBoundaryPos is set only when play succeeds, so a failed start is retried on the
        // next call.
        if (WaywardConfig.vfxUsePhoton() && WaywardFX.isAvailable()) {
            boolean ok = WaywardFX.play(WaywardEffects.GHOST_BOUNDARY, mc.level, anchor);
            if (ok) activeBoundaryPos = anchor;
        }
    }

    private static void stopBoundaryFx() {
        // No-op when nothing is recorded, so calling this on every tick costs nothing.
        if (activeBoundaryPos == null) return;
        WaywardFX.stop(WaywardEffects.GHOST_BOUNDARY, activeBoundaryPos, false);
        activeBoundaryPos = null;
    }

}
