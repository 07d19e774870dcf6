/*
 * Completes a blueprint build request. The client names an already uploaded blueprint by its hash,
 * adds a display name, the placement as an NBT compound and a clear flag. The server turns the
 * compound into a Placement and calls BuildControl.place on the main thread. The 64-character hash
 * cap matches the one in the chunk upload payload, so any hash that fits there also fits here.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.build.BuildControl;
import io.github.gartetec.waywardcraft.build.Placement;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the blueprint is stored (hash) and here is the world
 * placement to build.
 */
public record C2SBuildPlacePayload(String hash, String name, CompoundTag placement, boolean clear)
        implements CustomPacketPayload {

    public static final Type<C2SBuildPlacePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_build_place"));

    /**
     * Wire order is hash (at most 64 characters), name (at most 128), compound tag, then one
     * boolean byte; the record constructor receives the fields in that same order.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SBuildPlacePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(64), C2SBuildPlacePayload::hash,
                    ByteBufCodecs.stringUtf8(128), C2SBuildPlacePayload::name,
                    ByteBufCodecs.COMPOUND_TAG, C2SBuildPlacePayload::placement,
                    ByteBufCodecs.BOOL, C2SBuildPlacePayload::clear,
                    C2SBuildPlacePayload::new);

    public static void handle(C2SBuildPlacePayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp)
                BuildControl.place(sp, p.hash(), p.name(), Placement.load(p.placement()), p.clear());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
