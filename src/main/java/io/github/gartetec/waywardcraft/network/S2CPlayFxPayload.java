package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.vfx.WaywardFX;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells clients to play an effect — either attached to an entity
 * ({@code entityId >= 0}) or at a world position ({@code pos != null}).
 * {@code autoRotate} is a {@link #ROTATE_NONE}/{@link #ROTATE_FORWARD}/{@link #ROTATE_LOOK}/{@link #ROTATE_XROT}
 * code; {@code offsetY} raises the bind point.
 *
 * <p>Entity effects go to the entity's trackers and the entity itself; positional
 * effects go to the players tracking the chunk.</p>
 */
public record S2CPlayFxPayload(ResourceLocation effect, int entityId, Vec3 pos,
                               byte autoRotate, float offsetY, boolean stop,
                               Vec3 forward, float speed, boolean loop) implements CustomPacketPayload {

    /**
     * Defaults match what the decoder assumes for absent trailing fields: no forward, speed 1, no
     * loop.
     */
    public S2CPlayFxPayload(ResourceLocation effect, int entityId, Vec3 pos,
                            byte autoRotate, float offsetY, boolean stop) {
        this(effect, entityId, pos, autoRotate, offsetY, stop, null, 1.0f, false);
    }

    /**
     * Same as above but keeps forward and speed; loop stays false.
     */
    public S2CPlayFxPayload(ResourceLocation effect, int entityId, Vec3 pos,
                            byte autoRotate, float offsetY, boolean stop, Vec3 forward, float speed) {
        this(effect, entityId, pos, autoRotate, offsetY, stop, forward, speed, false);
    }

    /** {@code autoRotate} modes. */
    public static final byte ROTATE_NONE = 0, ROTATE_FORWARD = 1, ROTATE_LOOK = 2, ROTATE_XROT = 3;

    public static final Type<S2CPlayFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "play_fx"));

    /**
     * Every field is always written, so a packet from this encoder always carries forward, speed
     * and loop.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CPlayFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeResourceLocation(p.effect);
                buf.writeVarInt(p.entityId);
                // Presence flag: a null pos costs 1 byte, a present one 25 (the flag plus three
                // 8-byte doubles).
                buf.writeBoolean(p.pos != null);
                if (p.pos != null) { buf.writeDouble(p.pos.x); buf.writeDouble(p.pos.y); buf.writeDouble(p.pos.z); }
                buf.writeByte(p.autoRotate);
                buf.writeFloat(p.offsetY);
                buf.writeBoolean(p.stop);
                // Forward, speed and loop come last; the decoder reads them only while
                // bytes remain, so shorter packets decode to the defaults.
                buf.writeBoolean(p.forward != null);
                if (p.forward != null) { buf.writeDouble(p.forward.x); buf.writeDouble(p.forward.y); buf.writeDouble(p.forward.z); }
                buf.writeFloat(p.speed);
                buf.writeBoolean(p.loop);
            },
            buf -> {
                ResourceLocation effect = buf.readResourceLocation();
                int entityId = buf.readVarInt();
                Vec3 pos = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
                byte autoRotate = buf.readByte();
                float offsetY = buf.readFloat();
                boolean stop = buf.readBoolean();
                Vec3 forward = null;
                float speed = 1f;
                boolean loop = false;
                // forward and speed are read as one block: a packet that ends after stop decodes
                // to forward null and speed 1.
                if (buf.isReadable()) {
                    forward = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
                    speed = buf.readFloat();
                }
                // A packet that ends after speed decodes with loop false.
                if (buf.isReadable()) loop = buf.readBoolean();
                return new S2CPlayFxPayload(effect, entityId, pos, autoRotate, offsetY, stop, forward, speed, loop);
            });

    /** Start an entity-attached effect, seen by the entity's trackers. */
    public static void sendToTrackers(Entity entity, ResourceLocation effect, byte autoRotate, float offsetY) {
        // Sending only happens server-side; a client-side call quietly does nothing.
        if (entity.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new S2CPlayFxPayload(effect, entity.getId(), null, autoRotate, offsetY, false));
    }

    /** Start an entity-attached effect with default rotation/offset. */
    public static void sendToTrackers(Entity entity, ResourceLocation effect) {
        sendToTrackers(entity, effect, ROTATE_NONE, 0f);
    }

    /** Start an entity-attached effect that loops in place until {@link #sendStop} targets it. */
    public static void sendLoopToTrackers(Entity entity, ResourceLocation effect, byte autoRotate, float offsetY) {
        if (entity.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new S2CPlayFxPayload(effect, entity.getId(), null, autoRotate, offsetY, false, null, 1f, true));
    }

    /** Stop an entity-attached effect on an entity's trackers. */
    public static void sendStop(Entity entity, ResourceLocation effect) {
        if (entity.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new S2CPlayFxPayload(effect, entity.getId(), null, ROTATE_NONE, 0f, true));
    }

    /** Play an effect at a world position (no entity) to the players tracking that chunk.
     *  Stopping one goes through {@link #sendStopToArea}. */
    public static void sendToArea(ServerLevel level, Vec3 pos, ResourceLocation effect) {
        // The chunk comes from the floored block, e.g. x = -0.5 gives block -1 and chunk -1, not
        // chunk 0.
        PacketDistributor.sendToPlayersTrackingChunk(level, new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.containing(pos)),
                new S2CPlayFxPayload(effect, -1, pos, ROTATE_NONE, 0f, false));
    }

    /** Play an effect at {@code pos} with a {@code forward} direction and animation {@code speed}. */
    public static void sendToArea(ServerLevel level, Vec3 pos, ResourceLocation effect, Vec3 forward, float speed) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.containing(pos)),
                new S2CPlayFxPayload(effect, -1, pos, ROTATE_NONE, 0f, false, forward, speed));
    }

    /** Start an entity-attached effect at the given animation speed. */
    public static void sendToTrackers(Entity entity, ResourceLocation effect, float speed) {
        if (entity.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new S2CPlayFxPayload(effect, entity.getId(), null, ROTATE_NONE, 0f, false, null, speed));
    }

    /** Stop an effect at an area position. */
    public static void sendStopToArea(ServerLevel level, Vec3 pos, ResourceLocation effect) {
        // The client stops area effects by the block containing pos, so this pos must fall in the
        // same block as the one used to start it.
        PacketDistributor.sendToPlayersTrackingChunk(level, new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.containing(pos)),
                new S2CPlayFxPayload(effect, -1, pos, ROTATE_NONE, 0f, true));
    }

    public static void handle(S2CPlayFxPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.play(payload);
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void play(S2CPlayFxPayload p) {
            Minecraft mc = Minecraft.getInstance();
            // A packet that arrives with no client world loaded is dropped.
            if (mc.level == null) return;
            // A non-negative entity id takes precedence over pos; the area senders pass -1 to
            // reach the positional branch.
            if (p.entityId() >= 0) {
                Entity entity = mc.level.getEntity(p.entityId());
                if (entity == null) return; // out of range / not tracked
                // Branches are exclusive and checked in order: stop, loop, speed, offset. A
                // non-default speed ignores offsetY and autoRotate, and loop ignores speed.
                if (p.stop()) {
                    WaywardFX.stop(p.effect(), entity, false);
                } else if (p.loop()) {
                    WaywardFX.playLooped(p.effect(), entity, p.offsetY(), rotation(p.autoRotate()));
                } else if (p.speed() != 1.0f) {
                    WaywardFX.play(p.effect(), entity, p.speed());
                } else if (p.offsetY() != 0f) {
                    WaywardFX.playOffset(p.effect(), entity, 0f, p.offsetY(), 0f, rotation(p.autoRotate()));
                } else {
                    WaywardFX.play(p.effect(), entity, rotation(p.autoRotate()), false);
                }
            } else if (p.pos() != null) {
                net.minecraft.core.BlockPos block = net.minecraft.core.BlockPos.containing(p.pos());
                if (p.stop()) WaywardFX.stop(p.effect(), block, false);
                else if (p.forward() != null || p.speed() != 1.0f) WaywardFX.play(p.effect(), mc.level, p.pos(), p.forward(), p.speed());
                else WaywardFX.play(p.effect(), mc.level, block);
            }
        }

        /**
         * All three non-none codes map to LOOK; any unknown byte falls back to NONE rather than
         * failing.
         */
        private static WaywardFX.Rotate rotation(byte code) {
            return switch (code) {
                case ROTATE_FORWARD, ROTATE_LOOK, ROTATE_XROT -> WaywardFX.Rotate.LOOK;
                default -> WaywardFX.Rotate.NONE;
            };
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
