package io.github.gartetec.waywardcraft.client.vfx;

import io.github.gartetec.supernaturalcore.debug.SupernaturalDebug;
import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.api.common.ParticleEmitterInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side Effekseer (AAA Particles) play/stop helpers.
 *
 * <p>A plain {@code spawnInWorld} does not hand back its emitter, so it could never be stopped.
 * We capture the fresh emitters by diffing the effect's world-emitter set around the spawn, and
 * keep whatever is still {@link ParticleEmitter#exists() alive}. That gives real
 * {@link #isPlaying} and a working {@link #stop}.
 */
@OnlyIn(Dist.CLIENT)
public final class WaywardFX {
    private WaywardFX() {}

    /** Rotation mode: {@link #LOOK} follows the entity's head orientation, {@link #NONE}
     *  leaves the authored orientation alone. */
    public enum Rotate {NONE, LOOK}

    /**
     * Holds ids already reported as unavailable, so the fallback message is logged once per id.
     */
    private static final Set<ResourceLocation> REPORTED = ConcurrentHashMap.newKeySet();
    /**
     * Holds ids already reported as loaded, so the success message is logged once per id.
     */
    private static final Set<ResourceLocation> LOADED = ConcurrentHashMap.newKeySet();
    /** Live emitters per effect+anchor, for stop/isPlaying. */
    private static final Map<String, List<ParticleEmitter>> RUNNING = new ConcurrentHashMap<>();
    /**
     * Null means the mod check has not run yet.
     */
    private static Boolean available;

    /** True when Effekseer is installed; checked once and cached. */
    public static boolean isAvailable() {
        if (available == null) {
            available = ModList.get().isLoaded("aaa_particles");
            WaywardCraft.LOG.info("WaywardFX: AAA Particles (Effekseer) present = {}", available);
        }
        return available;
    }

    /**
     * Resolves the effect, loading it when its holder is not yet present, so playback can
     * be synchronous. Logs availability once per effect.
     */
    private static EffectDefinition load(ResourceLocation id) {
        if (!isAvailable()) return null;
        var holder = EffectRegistry.get(id);
        // Loads the holder now, so lazyGet below returns a definition on the very first play
        // instead of an empty result.
        if (holder != null && !holder.isPresent()) {
            holder.load();
        }
        // An id unknown to the registry gives a null holder, so the result is null and callers
        // fall back.
        EffectDefinition def = holder == null ? null
                : holder.lazyGet().orElse(null);
        if (def == null) {
            if (REPORTED.add(id)) {
                WaywardCraft.LOG.info("Effekseer effect {} is not available; falling back", id);
            }
        } else if (LOADED.add(id)) {
            WaywardCraft.LOG.info("Effekseer effect {} loaded", id);
        }
        return def;
    }

    /** Resolve and load every effect once. */
    public static void preloadAll() {
        if (!isAvailable()) return;
        for (ResourceLocation id : WaywardEffects.all()) load(id);
    }

    /** Tracking key: an effect on one entity is a single emitter set. */
    private static String key(ResourceLocation id, Entity entity) {
        // Entity keys carry a UUID, which contains hyphens; position keys are a plain long. The
        // two kinds of key for one id never collide.
        return id + "@" + entity.getUUID();
    }

    private static String key(ResourceLocation id, BlockPos pos) {
        return id + "@" + pos.asLong();
    }

    /**
     * Spawns the effect and records the emitters it created, for
     * {@link #stop}/{@link #isPlaying}.
     */
    private static boolean spawn(EffectDefinition def, ParticleEmitterInfo info, Level level, String key) {
        // Snapshot of the effect's live world emitters. Anything present after the spawn but not
        // in this set belongs to this play.
        Set<ParticleEmitter> before = new HashSet<>(def.emitters(ParticleEmitter.Type.WORLD).toList());
        info.spawnInWorld(level, Minecraft.getInstance().player);
        List<ParticleEmitter> fresh = def.emitters(ParticleEmitter.Type.WORLD)
                .filter(e -> !before.contains(e)).toList();
        // If the spawn created no emitter synchronously, nothing is recorded, and isPlaying stays
        // false for this key.
        if (!fresh.isEmpty()) {
            prune(key);
            RUNNING.computeIfAbsent(key, k -> new ArrayList<>()).addAll(fresh);
        }
        return true;
    }

    /** Drops dead emitters for {@code key} and erases the key once empty. */
    private static void prune(String key) {
        List<ParticleEmitter> list = RUNNING.get(key);
        if (list == null) return;
        // Emitters that finished on their own are dropped, so the key only survives while
        // something is alive.
        list.removeIf(e -> !e.exists());
        if (list.isEmpty()) RUNNING.remove(key);
    }

    // ---- Entity anchors --------------------------------------------------------------

    /**
     * Plays the Effekseer effect once on the entity (bound to it, so it tracks them).
     * Returns {@code false} when Effekseer or the effect is unavailable; callers then fall back.
     */
    public static boolean play(ResourceLocation id, Entity entity, Rotate rotate, boolean allowMulti) {
        return playOffset(id, entity, 0f, 0f, 0f, rotate, allowMulti);
    }

    /** Plays once and ignores repeats while it is playing; see {@link #play(ResourceLocation, Entity, Rotate, boolean)}. */
    public static boolean play(ResourceLocation id, Entity entity) {
        return play(id, entity, Rotate.NONE, false);
    }

    /** Plays an effect anchored on the entity but offset by a vector in the entity's space.
     *  Repeats are ignored while it is playing. */
    public static boolean playOffset(ResourceLocation id, Entity entity, float x, float y, float z, Rotate rotate) {
        return playOffset(id, entity, x, y, z, rotate, false);
    }

    private static boolean playOffset(ResourceLocation id, Entity entity, float x, float y, float z,
                                      Rotate rotate, boolean allowMulti) {
        // A scale of 1 means info.scale is never called.
        return playOffset(id, entity, x, y, z, rotate, allowMulti, 1f);
    }

    private static boolean playOffset(ResourceLocation id, Entity entity, float x, float y, float z,
                                      Rotate rotate, boolean allowMulti, float scale) {
        if (entity == null || entity.level() == null) return false;
        EffectDefinition def = load(id);
        if (def == null) return false;

        String key = key(id, entity);
        // A held loop counts as playing, so a single play of a looping effect on the same entity
        // is a no-op.
        if (!allowMulti && isPlaying(id, entity)) return true; // already going: quiet no-op
        ParticleEmitterInfo info = new ParticleEmitterInfo(id).bindOnEntity(entity);
        // An all-zero offset skips the call and keeps the plain entity binding.
        if (x != 0f || y != 0f || z != 0f) {
            info.entitySpaceRelativePosition(x, y, z);
        }
        if (rotate == Rotate.LOOK) {
            info.useEntityHeadSpace(true);
        }
        // At 1 the authored size is kept.
        if (scale != 1f) info.scale(scale);
        return spawn(def, info, entity.level(), key);
    }

    /** Plays the effect on the entity at a playback {@code speed}; values that are not
     *  positive or equal 1 leave the default speed. */
    public static boolean play(ResourceLocation id, Entity entity, float speed) {
        // This overload never checks isPlaying, so repeated calls stack emitters under the same
        // key. Stopping that key stops all of them.
        if (entity == null || entity.level() == null) return false;
        EffectDefinition def = load(id);
        if (def == null) return false;

        ParticleEmitterInfo info = new ParticleEmitterInfo(id).bindOnEntity(entity);
        if (speed > 0f && speed != 1f) info.speed(speed);
        return spawn(def, info, entity.level(), key(id, entity));
    }

    // ---- One-shots -------------------------------------------------------------------

    /** World-space one-shot oriented to {@code forward}. Not tracked, so it cannot be stopped. */
    public static boolean play(ResourceLocation id, Level level, Vec3 pos, Vec3 forward, float speed) {
        if (level == null || pos == null) return false;
        EffectDefinition def = load(id);
        if (def == null) return false;

        ParticleEmitterInfo info = new ParticleEmitterInfo(id).position(pos);
        // A near-zero forward vector (squared length at most 1e-6) cannot be normalised usefully,
        // so the authored orientation is kept.
        if (forward != null && forward.lengthSqr() > 1e-6) {
            // Effects listed in X_AXIS_CLIMB take the X-axis aim. All others use
            // rotationFromForward.
            Float climb = X_AXIS_CLIMB.get(id);
            if (climb != null) aimAlongX(info, forward.normalize(), climb);
            else info.rotationFromForward(forward.normalize());
        }
        if (speed > 0f && speed != 1f) info.speed(speed);
        // Not passed through spawn, so nothing is recorded in RUNNING.
        info.spawnInWorld(level, Minecraft.getInstance().player);
        return true;
    }

    /** Effects aimed along their local X with a fixed angle in degrees, instead of the default
     *  {@code rotationFromForward}: {@link WaywardEffects#WIND}. */
    private static final Map<ResourceLocation, Float> X_AXIS_CLIMB = Map.of(WaywardEffects.WIND, 30f);

    /** Overlap fraction for {@link #playLooped(ResourceLocation, Entity, float, Rotate, float, float)}. */
    public static final float OVERLAP_HALF = 0.5f;

    /**
     * Orient an effect so its local X faces {@code forward}, with the pitch lowered by
     * {@code climbDegrees}.
     */
    private static void aimAlongX(ParticleEmitterInfo info, Vec3 forward, float climbDegrees) {
        // Example: for forward (1, 0, 0) with climb 30, horizontal is 1, elevation is 0 and yaw is
        // 0. The third rotation argument is then -30° (≈ -0.524 rad).
        double horizontal = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        float elevation = (float) Math.atan2(forward.y, horizontal);
        // Straight up/down has no horizontal direction, so yaw falls back to 0.
        float yaw = horizontal < 1e-6 ? 0f : (float) Math.atan2(-forward.z, forward.x);
        info.rotation(0f, yaw, elevation - (float) Math.toRadians(climbDegrees));
    }

    // ---- Held loops ------------------------------------------------------------------

    // Re-trigger cadence is derived from the effect's measured term: each tick spans
    // FRAMES_PER_TICK effect frames and the next play fires at least LOOP_OVERLAP_FRAMES
    // before the term ends, so consecutive plays overlap.
    private static final int FRAMES_PER_TICK = 3; // 60 fps / 20 tps
    /**
     * Lower bound on overlap: even with overlap 0, a retrigger comes at least 5 frames (under 2
     * ticks) before term-end.
     */
    private static final int LOOP_OVERLAP_FRAMES = 5; // re-cast this many effect frames before term-end

    /**
     * Holds everything onClientTick needs to re-play the effect without the caller.
     */
    private record Loop(ResourceLocation id, Entity entity, int periodTicks, float yOffset, Rotate rotate, float scale) {}

    private static final Map<String, Loop> LOOPS = new ConcurrentHashMap<>();
    /**
     * Ticks since the last trigger, per loop key. It is reset to 0 on every retrigger.
     */
    private static final Map<String, Integer> LOOP_CLOCK = new ConcurrentHashMap<>();

    /** Starts (or no-ops if already held) a loop on the entity, retriggered at the
     *  cadence above. {@code yOffset} shifts the anchor vertically. */
    public static boolean playLooped(ResourceLocation id, Entity entity, float yOffset) {
        return playLooped(id, entity, yOffset, Rotate.NONE);
    }

    /** {@link #playLooped(ResourceLocation, Entity, float)} with a rotation mode. */
    public static boolean playLooped(ResourceLocation id, Entity entity, float yOffset, Rotate rotate) {
        return playLooped(id, entity, yOffset, rotate, 1f);
    }

    /** {@link #playLooped} at a size {@code scale}. */
    public static boolean playLooped(ResourceLocation id, Entity entity, float yOffset, Rotate rotate, float scale) {
        return playLooped(id, entity, yOffset, rotate, scale, 0f);
    }

    /** {@link #playLooped} retriggered {@code overlap} (fraction of the animation's
     *  measured term) before it ends, but never less than {@code LOOP_OVERLAP_FRAMES}. */
    public static boolean playLooped(ResourceLocation id, Entity entity, float yOffset, Rotate rotate, float scale, float overlap) {
        if (entity == null || entity.level() == null) return false;
        EffectDefinition def = load(id);
        if (def == null) return false;

        String key = key(id, entity);
        // One loop per effect and entity. A second call keeps the original period, offset and
        // scale.
        if (LOOPS.containsKey(key)) return true;

        // Tick count at FRAMES_PER_TICK effect frames per tick, stopping overlapFrames
        // before the animation's end. Falls back to 2 s if the term is unknown.
        int term = def.getEffect() == null ? 0 : def.getEffect().maxTerm();
        // Example: term 60 with overlap 0 gives overlapFrames = max(5, 0) = 5 and period (60-5)/3
        // = 18 ticks. With overlap 0.5 it gives max(5, 30) = 30 and period 10.
        int overlapFrames = Math.max(LOOP_OVERLAP_FRAMES, Math.round(term * overlap));
        // A term of 5 frames or less makes (term - overlapFrames)/3 zero or negative. Math.max
        // then clamps the period to 1 tick.
        int period = term > 0
                ? Math.max(1, (term - overlapFrames) / FRAMES_PER_TICK)
                : 40;
        SupernaturalDebug.log(
                WaywardDebug.VFX,
                "loop {} on {}: term {} frames, retrigger every {} ticks, scale {}",
                id, entity.getName().getString(), term, period, scale);
        LOOPS.put(key, new Loop(id, entity, period, yOffset, rotate, scale));
        LOOP_CLOCK.put(key, 0);
        // Fires the first instance with overlap forced, since isPlaying would count the
        // just-registered loop and no-op otherwise.
        return playOffset(id, entity, 0f, yOffset, 0f, rotate, true, scale);
    }

    public static boolean isLooping(ResourceLocation id, Entity entity) {
        return entity != null && LOOPS.containsKey(key(id, entity));
    }

    /** Drives held loops each client tick: retrigger at cadence while the anchor lives
     *  in the player's level; drop loops whose anchor is gone or left the level. */
    public static void onClientTick(ClientTickEvent.Post event) {
        if (LOOPS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no client level (for example after leaving a world), all loops are dropped.
        // Emitters already tracked in RUNNING are left as they are.
        if (mc.level == null) {
            LOOPS.clear();
            LOOP_CLOCK.clear();
            return;
        }
        // The loop clock does not advance while the game is paused.
        if (mc.isPaused()) return;
        // LOOPS is a ConcurrentHashMap, so stopKey may remove entries while this loop iterates
        // without throwing ConcurrentModificationException.
        for (Map.Entry<String, Loop> entry : LOOPS.entrySet()) {
            Loop loop = entry.getValue();
            // An anchor that was removed or sits in another level ends the loop and stops its
            // emitters.
            if (loop.entity().isRemoved() || loop.entity().level() != mc.level) {
                stopKey(entry.getKey());
                continue;
            }
            // The clock counts up first, so with period N the next play fires on the Nth tick
            // after the previous one.
            int clock = LOOP_CLOCK.getOrDefault(entry.getKey(), 0) + 1;
            if (clock >= loop.periodTicks()) {
                clock = 0;
                // Overlapping retrigger (not gated on isPlaying): the new play starts
                // over the old one's tail.
                playOffset(loop.id(), loop.entity(), 0f, loop.yOffset(), 0f, loop.rotate(), true, loop.scale());
            }
            LOOP_CLOCK.put(entry.getKey(), clock);
        }
    }

    /** World-space effect at the bottom centre of a block position, tracked on that position. */
    public static boolean play(ResourceLocation id, Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        EffectDefinition def = load(id);
        if (def == null) return false;
        // Anchored at the centre of the block's bottom face, not the block corner.
        ParticleEmitterInfo info = new ParticleEmitterInfo(id).position(Vec3.atBottomCenterOf(pos));
        return spawn(def, info, level, key(id, pos));
    }

    // ---- Stop / query ----------------------------------------------------------------

    /** Stops all emitters spawned for {@code id} at {@code pos} (and any loop held there
     *  on that key). */
    public static void stop(ResourceLocation id, BlockPos pos, boolean force) {
        if (!isAvailable() || pos == null) return;
        // Also drops any loop held on this key.
        stopKey(key(id, pos));
    }

    public static void stop(ResourceLocation id, Entity entity, boolean force) {
        if (!isAvailable() || entity == null) return;
        stopKey(key(id, entity));
    }

    private static void stopKey(String key) {
        // Removing the loop first keeps onClientTick from re-playing after the emitters are
        // stopped.
        LOOPS.remove(key);
        LOOP_CLOCK.remove(key);
        List<ParticleEmitter> list = RUNNING.remove(key);
        if (list == null) return;
        for (ParticleEmitter e : list) {
            // Emitters that already ended are skipped.
            if (e.exists()) e.stop();
        }
    }

    /** Whether an emitter spawned for {@code id} at {@code pos} is still alive. */
    public static boolean isPlaying(ResourceLocation id, BlockPos pos) {
        if (!isAvailable() || pos == null) return false;
        String key = key(id, pos);
        // Pruning first drops finished emitters, so a key whose emitters all ended reports false.
        prune(key);
        return RUNNING.containsKey(key);
    }

    /** Whether an emitter spawned for {@code id} on {@code entity} is still alive
     *  (a held loop always counts). */
    public static boolean isPlaying(ResourceLocation id, Entity entity) {
        if (!isAvailable() || entity == null) return false;
        String key = key(id, entity);
        // A held loop counts as playing even between retriggers, when no emitter is alive.
        if (LOOPS.containsKey(key)) return true;
        prune(key);
        return RUNNING.containsKey(key);
    }

    /** Clears emitter/loop bookkeeping without stopping emitters. */
    public static void clear() {
        // Emitters still running keep playing, but stop and isPlaying no longer see them.
        RUNNING.clear();
        LOOPS.clear();
        LOOP_CLOCK.clear();
    }
}
