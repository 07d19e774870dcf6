package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import java.util.Map;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Makes salt-repelled entities (see {@link SaltWardUtil#isRepelled}) treat an enclosing loop of salt
 * as an invisible box.
 *
 * <p>An enclosure is found by {@link SaltWardUtil#findEnclosure}. Once boxed, the repelled entity is
 * clamped between a floor one block below the lowest salt level and a lid {@value #BOX_HEIGHT} blocks
 * above it. An entity inside the loop that is not boxed is pushed up onto the lid.
 *
 * <p>Enclosure is recomputed only every {@value #RECHECK_TICKS} ticks and cached per entity
 * (weak-keyed, cleared on leave).
 */
public final class SaltBoxSystem {
    /** Height of the box above the salt level: salt level + {@value} = the invisible ceiling. */
    public static final int BOX_HEIGHT = 4;

    /** Enclosure recompute interval (game ticks). */
    private static final int RECHECK_TICKS = 10;
    /** Ceiling/floor safety margin against sub-tick re-crossing. */
    private static final double EPSILON = 0.01;

    private SaltBoxSystem() {}

    /** Cached enclosure state: the salt level, whether the entity is boxed, and the next recheck time. */
    private record Enclosure(int saltY, boolean boxed, long recheckAt) {}

    /**
     * Weak keys mean an entity that never fires a leave event is not kept alive by this map. The
     * map is only touched from server tick and leave handlers.
     */
    private static final Map<Entity, Enclosure> CACHE = new WeakHashMap<>();

    public static void init() {
        NeoForge.EVENT_BUS.register(SaltBoxSystem.class);
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Only runs on the server, so the cache and isBoxed reflect server state only.
        if (!(event.getEntity() instanceof LivingEntity living) || !(living.level() instanceof ServerLevel level)) return;
        if (!living.isAlive()) return;

        // Players clamp every tick; other entities every 5 ticks.
        if (!(living instanceof Player) && living.tickCount % 5 != 0) return;

        // Dropping the entry when an entity stops being repelled means isBoxed turns false at once
        // and no stale box survives if it becomes repelled again.
        if (!SaltWardUtil.isRepelled(living)) {
            CACHE.remove(living);
            return;
        }

        Enclosure enc = CACHE.get(living);
        long now = level.getGameTime();
        // Rechecks at most every RECHECK_TICKS. Between rechecks the cached box is reused even if
        // the salt has since been broken.
        if (enc == null || now >= enc.recheckAt()) {
            enc = recompute(level, living, enc);
            // No enclosure: removing the entry releases the entity, and isBoxed returns false.
            if (enc == null) {
                CACHE.remove(living);
                return;
            }
            CACHE.put(living, enc);
        }

        clamp(level, living, enc);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        CACHE.remove(event.getEntity());
    }

    /** True if {@code entity} is currently held inside a salt box. */
    public static boolean isBoxed(LivingEntity entity) {
        Enclosure enc = CACHE.get(entity);
        return enc != null && enc.boxed();
    }

    /**
     * Recomputes the enclosure around the entity. Returns null if there is none. Boxing begins only
     * when the feet are within the box's vertical span; a box already in force at the same salt level
     * is kept.
     */
    private static Enclosure recompute(ServerLevel level, LivingEntity living, Enclosure previous) {
        OptionalInt saltY = SaltWardUtil.findEnclosure(level, living.blockPosition());
        if (saltY.isEmpty()) {
            if (previous != null && previous.boxed())
                WaywardDebug.log(WaywardDebug.TRAPS, "{} released from salt box (loop broken or left)",
                        living.getName().getString());
            return null;
        }
        int y = saltY.getAsInt();
        double feet = living.getY();
        // A box carries over only if the lowest salt level is unchanged. If the loop's level
        // moves, boxing is decided again from where the feet are.
        boolean wasBoxed = previous != null && previous.boxed() && previous.saltY() == y;
        // && binds tighter than ||. With salt at y=64, a new box starts only for feet in [62.99,
        // 68).
        boolean boxed = wasBoxed || feet >= y - 1 - EPSILON && feet < y + BOX_HEIGHT;
        if (boxed && !wasBoxed)
            WaywardDebug.log(WaywardDebug.TRAPS, "{} boxed by salt loop at y={} (feet {})",
                    living.getName().getString(), y, String.format("%.2f", feet));
        return new Enclosure(y, boxed, level.getGameTime() + RECHECK_TICKS);
    }

    /**
     * Clamps a boxed entity between the floor ({@code saltY - 1}) and the lid
     * ({@code saltY + BOX_HEIGHT}), keeping its whole bounding box under the lid. An unboxed entity
     * within the box's span is lifted onto the lid. Violations cancel the offending vertical velocity
     * and spark at the crossed boundary.
     */
    private static void clamp(ServerLevel level, LivingEntity living, Enclosure enc) {
        double height = living.getBbHeight();
        double lid = enc.saltY() + BOX_HEIGHT;
        Vec3 motion = living.getDeltaMovement();

        if (enc.boxed()) {
            // Keeps the head under the lid. With lid 68 and height 1.8, feet are capped at 66.19.
            double maxFeet = lid - height - EPSILON;
            double minFeet = enc.saltY() - 1;
            if (living.getY() > maxFeet) {
                living.setPos(living.getX(), maxFeet, living.getZ());
                if (motion.y > 0)
                    living.setDeltaMovement(motion.x, 0, motion.z);
                // Marks the entity so the changed motion is sent to clients.
                living.hurtMarked = true;
                spark(level, living, lid);
            } else if (living.getY() < minFeet) {
                living.setPos(living.getX(), minFeet, living.getZ());
                if (motion.y < 0)
                    living.setDeltaMovement(motion.x, 0, motion.z);
                living.hurtMarked = true;
                spark(level, living, enc.saltY());
            }
        } else if (living.getY() < lid && living.getY() >= enc.saltY() - 1) {
            // Unboxed but within the box's span: lift onto the lid.
            living.setPos(living.getX(), lid + EPSILON, living.getZ());
            // Only downward motion is cancelled, so a falling entity cannot drop back into the
            // box. Upward motion is left alone.
            if (motion.y < 0)
                living.setDeltaMovement(motion.x, 0, motion.z);
            living.hurtMarked = true;
            spark(level, living, lid);
        }
    }

    /** Emits a few particles at the crossed boundary, every 4th tick of the entity. */
    private static void spark(ServerLevel level, LivingEntity living, double y) {
        // Non-players only reach clamp on ticks divisible by 5, so for them this sparks only when
        // tickCount is a multiple of 20.
        if (living.tickCount % 4 != 0) return;
        level.sendParticles(ParticleTypes.END_ROD,
                living.getX(), y, living.getZ(), 4, 0.3, 0.02, 0.3, 0.0);
    }
}
