/*
 * Tells a client which mob shape a given player is mimicking. encode writes the player's UUID as
 * two longs, then the type id string, a VarInt variant and an NBT compound, and decode reads them
 * back in the same order. handle queues the work and, in the client distribution only, passes it
 * to the nested Client class. Client finds the player in the loaded level, either clears the shape
 * or builds one through MimicShapeLoader, and stores the result through MimicShapeAccess. It then
 * refreshes the player's dimensions. Keeping the Minecraft client calls inside Client limits them
 * to the client distribution.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.morph.MimicShapeAccess;
import io.github.gartetec.waywardcraft.morph.MimicShapeLoader;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a player's mimic shape (type id, variant and NBT). The
 * receiving client rebuilds the shape via {@link MimicShapeLoader}; an empty
 * type id clears it.
 */
public record MimicShapeSyncPayload(UUID playerUuid, String typeId, int variant, CompoundTag nbt)
        implements CustomPacketPayload {

    public static final Type<MimicShapeSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "mimic_shape"));

    public static final StreamCodec<FriendlyByteBuf, MimicShapeSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public MimicShapeSyncPayload decode(FriendlyByteBuf buf) {
                    // The two longs are read most significant first to mirror encode. Swapping
                    // them would produce a different UUID.
                    UUID uuid = new UUID(buf.readLong(), buf.readLong());
                    String type = buf.readUtf();
                    int variant = buf.readVarInt();
                    CompoundTag nbt = buf.readNbt();
                    return new MimicShapeSyncPayload(uuid, type, variant, nbt);
                }

                @Override
                public void encode(FriendlyByteBuf buf, MimicShapeSyncPayload p) {
                    buf.writeLong(p.playerUuid().getMostSignificantBits());
                    buf.writeLong(p.playerUuid().getLeastSignificantBits());
                    // A null type id is sent as an empty string, which the client treats as a
                    // clear, so null and empty both remove the shape.
                    buf.writeUtf(p.typeId() == null ? "" : p.typeId());
                    buf.writeVarInt(p.variant());
                    buf.writeNbt(p.nbt());
                }
            };

    public static void handle(MimicShapeSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Outside the client distribution the handler returns early, so the Client class and
            // its Minecraft reference are never touched.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.apply(payload);
        });
    }

    /** Constructs the client-side shape instance — must not run on the server. */
    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void apply(MimicShapeSyncPayload payload) {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded, the update is dropped rather than kept for later.
            if (mc.level == null) return;
            Player entity = mc.level.getPlayerByUUID(payload.playerUuid());
            // A player not present in this client's level, or not implementing MimicShapeAccess,
            // drops the update.
            if (!(entity instanceof MimicShapeAccess access)) return;

            if (payload.typeId() == null || payload.typeId().isEmpty()) {
                // A null shape with variant -1 marks the cleared state. The dimensions are
                // refreshed right after, so the hitbox no longer reflects the old shape.
                access.waywardcraft$setMimicShape(null, -1);
                entity.refreshDimensions();
                return;
            }
            // The type id is parsed with tryParse, so a malformed string yields null here instead
            // of throwing.
            LivingEntity shape =
                    MimicShapeLoader.loadShape(
                            mc.level, ResourceLocation.tryParse(payload.typeId()),
                            payload.nbt());
            access.waywardcraft$setMimicShape(shape, payload.variant());
            // Recompute the hitbox for the new shape.
            entity.refreshDimensions();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
