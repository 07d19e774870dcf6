/*
 * Holds one telekinetic grab per player and moves the held entity on the server. set records the
 * entity's id, its dimension and whether it already had gravity disabled, then turns its gravity
 * off. tick, called from outside with a hold distance, pulls the entity towards a point along the
 * player's gaze. release throws the entity along the gaze. The server-tick listener registered by
 * init drops any grab whose owner is gone, dead, in another dimension or no longer has Telekinesis
 * toggled. It also keeps resending motion and position for thrown non-living entities. init must
 * run once for logout releases and these tick checks to happen.
 */
package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-player grab: while a Telekinesis player holds the toggle, the targeted entity is
 * spring-pulled to a point in front of them.
 */
public final class TelekinesisGrab {

    private TelekinesisGrab() {}

    /**
     * The entity is stored by id and dimension and looked up again on each use, rather than kept
     * as a reference. wasNoGravity is the entity's own flag, so drop can restore it.
     */
    private record Grab(int entityId, ResourceKey<Level> level, boolean wasNoGravity) {}

    /**
     * Keyed by owner UUID, so each player has at most one grab. Calling set again replaces the
     * entry without restoring the previous entity's gravity.
     */
    private static final Map<UUID, Grab> GRABBED = new HashMap<>();
    /**
     * Thrown non-living entities whose motion and position keep being synchronised to clients
     * for a few seconds after release.
     */
    private static final Map<Entity, Integer> THROWN = new HashMap<>();

    /**
     * The fraction of the remaining offset used as velocity each tick. For example, a hold point 4
     * blocks away gives a velocity of 4 × 0.45 = 1.8 blocks per tick.
     */
    private static final double SPRING = 0.45;
    /**
     * Multiplies the unit look vector, so a throw leaves at 1.4 blocks per tick.
     */
    private static final double THROW_SPEED = 1.4;
    /**
     * 60 server ticks, about three seconds.
     */
    private static final int THROWN_SYNC_TICKS = 60;

    /**
     * Each call adds both listeners again, so it must be called exactly once.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(TelekinesisGrab::onServerTick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) release(p);
        });
    }

    /**
     * True from set until release, until tick finds the entity gone, or until the tick listener
     * drops the grab.
     */
    public static boolean isGrabbing(LivingEntity owner) {
        return GRABBED.containsKey(owner.getUUID());
    }

    /** Takes control of {@code grabbed} and disables its gravity. */
    public static void set(ServerPlayer owner, Entity grabbed) {
        // A falling block's flag is stored as false, so on release it always falls again.
        boolean ownNoGravity = grabbed.isNoGravity() && !(grabbed instanceof FallingBlockEntity);
        GRABBED.put(owner.getUUID(), new Grab(grabbed.getId(), owner.level().dimension(), ownNoGravity));
        // Stops the post-throw sync for an entity that is grabbed again mid-flight.
        THROWN.remove(grabbed);
        grabbed.noPhysics = passesThrough(grabbed);
        grabbed.setNoGravity(true);
    }

    /** Moves the grabbed entity towards the hold point at {@code holdDistance} along the gaze. */
    public static boolean tick(ServerPlayer owner, double holdDistance) {
        Grab grab = GRABBED.get(owner.getUUID());
        if (grab == null) return false;
        Entity grabbed = owner.serverLevel().getEntity(grab.entityId());
        if (grabbed == null || grabbed.isRemoved()) {
            GRABBED.remove(owner.getUUID());
            return false;
        }

        // The hold point lies holdDistance blocks from the eyes along the gaze. For example, a
        // distance of 3 while looking level puts it 3 blocks straight ahead at eye height.
        Vec3 hold = owner.getEyePosition(1.0F)
                .add(owner.getLookAngle().scale(holdDistance));
        ServerLevel level = owner.serverLevel();

        // Re-assert the grab state every tick.
        grabbed.noPhysics = passesThrough(grabbed);
        grabbed.setNoGravity(true);
        grabbed.setOnGround(false);
        // Cleared so a held entity builds up no fall distance before it is released.
        grabbed.fallDistance = 0f;
        if (grabbed instanceof FallingBlockEntity fb) {
            // Keep the falling block from timing out mid-flight.
            fb.time = 1;
        }
        if (grabbed instanceof LivingEntity living) {
            living.invulnerableTime = Math.max(living.invulnerableTime, 5);
        }

        Vec3 to = hold.subtract(grabbed.position());
        // Far from the hold point with a clear destination: snap instead of dragging.
        if (to.lengthSqr() > 8d * 8d
                && level.noCollision(grabbed, grabbed.getBoundingBox().move(to))) {
            // Velocity is zeroed after the jump, and the teleport packet makes clients jump too.
            grabbed.teleportTo(hold.x, hold.y, hold.z);
            grabbed.setDeltaMovement(Vec3.ZERO);
            level.getChunkSource().broadcastAndSend(grabbed, new ClientboundTeleportEntityPacket(grabbed));
            return true;
        }

        // Setting hurtMarked and sending the motion packet both push the new velocity to clients.
        grabbed.setDeltaMovement(to.scale(SPRING));
        grabbed.hurtMarked = true;
        level.getChunkSource().broadcastAndSend(grabbed, new ClientboundSetEntityMotionPacket(grabbed));
        // Periodically resync the position of non-living entities.
        if (!(grabbed instanceof LivingEntity) && owner.tickCount % 4 == 0) {
            level.getChunkSource().broadcastAndSend(grabbed, new ClientboundTeleportEntityPacket(grabbed));
        }
        return true;
    }

    /**
     * Ends the grab. It does nothing if there is no grab, the stored dimension is unloaded or the
     * entity is removed. A living owner throws the entity and a dead owner drops it.
     */
    public static void release(ServerPlayer owner) {
        Grab grab = GRABBED.remove(owner.getUUID());
        if (grab == null) return;

        // Uses the stored dimension rather than the owner's current level, which may differ.
        ServerLevel level = owner.server.getLevel(grab.level());
        Entity grabbed = level == null ? null : level.getEntity(grab.entityId());
        if (grabbed == null || grabbed.isRemoved()) return;

        Vec3 velocity = owner.isAlive()
                ? owner.getLookAngle().scale(THROW_SPEED)
                : Vec3.ZERO; // released by death – drop, don't launch
        drop(level, grabbed, grab.wasNoGravity(), velocity);
    }

    /**
     * Undoes the grab state and sends both position and motion. Only non-living entities enter
     * THROWN for the extra sync.
     */
    private static void drop(ServerLevel level, Entity grabbed, boolean wasNoGravity, Vec3 velocity) {
        grabbed.noPhysics = false;
        grabbed.setNoGravity(wasNoGravity);
        grabbed.setDeltaMovement(velocity);
        grabbed.hurtMarked = true;
        // Sync both position and motion to clients.
        level.getChunkSource().broadcastAndSend(grabbed, new ClientboundTeleportEntityPacket(grabbed));
        level.getChunkSource().broadcastAndSend(grabbed, new ClientboundSetEntityMotionPacket(grabbed));
        if (!(grabbed instanceof LivingEntity)) {
            THROWN.put(grabbed, THROWN_SYNC_TICKS);
        }
    }

    private static boolean passesThrough(Entity grabbed) {
        // Held falling blocks move without collision.
        return grabbed instanceof FallingBlockEntity;
    }

    /**
     * True only when the ability data exists, Telekinesis is learned, and that instance is toggled
     * on.
     */
    private static boolean holding(ServerPlayer owner) {
        Abilities abilities = AbilityAPI.getAbilitiesFrom(owner);
        if (abilities == null) return false;
        SupernaturalAbilityInstance inst = abilities.getLearnedAbilities().get(WaywardAbilities.TELEKINESIS.get().getRegistryName());
        return inst != null && inst.isToggled();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        // Thrown entities: keep them synced while the throw lasts.
        var it = THROWN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity thrown = e.getKey();
            // The counter is decremented before the check. An entity stored with 60 is synced for
            // the ticks where the count is 59 down to 1, then removed when it reaches 0.
            int left = e.getValue() - 1;
            if (left <= 0 || thrown.isRemoved() || !(thrown.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            e.setValue(left);
            // Re-send the motion every tick, and the position every third tick.
            level.getChunkSource().broadcastAndSend(thrown, new ClientboundSetEntityMotionPacket(thrown));
            // The count drops by one each tick, so this sends a position packet on every third
            // tick.
            if (left % 3 == 0) {
                level.getChunkSource().broadcastAndSend(thrown, new ClientboundTeleportEntityPacket(thrown));
            }
            // A landed entity leaves the map even if ticks remain.
            if (thrown.onGround()) it.remove(); // it landed – nothing left to do
        }

        // Grabs are checked only on every fifth server tick. Between checks, a grab whose toggle
        // was switched off can stay held for up to 4 more ticks.
        if (server.getTickCount() % 5 != 0) return;
        var grabbedIt = GRABBED.entrySet().iterator();
        while (grabbedIt.hasNext()) {
            var e = grabbedIt.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(e.getKey());
            if (owner == null || !owner.isAlive() || owner.level().dimension() != e.getValue().level()
                    || !holding(owner)) {
                // The entry is removed before drop. Zero velocity makes the entity fall instead of
                // being thrown.
                grabbedIt.remove();
                ServerLevel level = server.getLevel(e.getValue().level());
                Entity grabbed = level == null ? null : level.getEntity(e.getValue().entityId());
                if (grabbed != null && !grabbed.isRemoved()) {
                    drop(level, grabbed, e.getValue().wasNoGravity(), Vec3.ZERO);
                }
            }
        }
    }
}
