package io.github.gartetec.waywardcraft.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The void kills. Void damage that other listeners cancelled or reduced is restored at
 * {@code LOWEST} priority, a cancelled void death is pushed through, and the
 * {@link EntityTickEvent.Post} failsafe kills any living entity far below the minimum build
 * height. Spectators are exempt throughout.
 */
public final class VoidDeath {
    private VoidDeath() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(VoidDeath.class);
    }

    /** Blocks below the minimum build height at which the failsafe kills. */
    private static final int FAILSAFE_DEPTH = 256;

    private static boolean isVoid(DamageSource source) {
        return source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    /** Only spectators are spared; creative players still die in the void. */
    private static boolean exempt(LivingEntity e) {
        return e instanceof Player p && p.isSpectator();
    }

    /** Un-cancels incoming void damage and raises it back to at least its original amount. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!isVoid(event.getSource()) || exempt(event.getEntity())) return;
        // LOWEST priority with receiveCanceled set means this runs after every other listener and
        // still sees a cancelled event.
        if (event.isCanceled()) event.setCanceled(false);
        float original = event.getContainer().getOriginalDamage();
        // The amount is only raised, never lowered, so a larger amount set by another listener is
        // kept.
        if (event.getAmount() < original) event.setAmount(original);
    }

    /** Re-raises void damage that the modifier steps took off. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!isVoid(event.getSource()) || exempt(event.getEntity())) return;
        float original = event.getContainer().getOriginalDamage();
        if (event.getNewDamage() < original) event.setNewDamage(original);
    }

    /** A cancelled death from the void goes through anyway. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        // This only acts on a cancelled void death. Health is set to 0 so the entity is really
        // dead once the death is un-cancelled.
        if (!isVoid(event.getSource()) || exempt(event.getEntity()) || !event.isCanceled()) return;
        event.setCanceled(false);
        event.getEntity().setHealth(0);
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Server side only, and only for living entities.
        if (!(event.getEntity() instanceof LivingEntity e) || e.level().isClientSide()) return;
        if (!e.isAlive() || e.getY() >= e.level().getMinBuildHeight() - FAILSAFE_DEPTH) return;
        if (exempt(e)) return;
        // Deal void damage first so the death goes through the normal damage path.
        DamageSource source = e.damageSources().fellOutOfWorld();
        // Float.MAX_VALUE is meant to exceed any health, so a normal hit kills.
        e.hurt(source, Float.MAX_VALUE);
        // If the hit did not kill, kill directly.
        if (e.isAlive()) {
            e.setHealth(0);
            // die runs the death handling with the void source.
            e.die(source);
        }
    }
}
