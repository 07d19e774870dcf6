// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.C2SKeybindPayload: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: action 0 binds ability to slot in the active preset, 1 cycles its mode, 2 selects preset. */
public record C2SKeybindPayload(int action, int slot, int preset, ResourceLocation ability) implements CustomPacketPayload {
    public static final Type<C2SKeybindPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("supernaturalcore", "keybind"));

    public static final StreamCodec<FriendlyByteBuf, C2SKeybindPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, C2SKeybindPayload::action,
            ByteBufCodecs.VAR_INT, C2SKeybindPayload::slot,
            ByteBufCodecs.VAR_INT, C2SKeybindPayload::preset,
            ResourceLocation.STREAM_CODEC, C2SKeybindPayload::ability,
            C2SKeybindPayload::new);

    public static void handle(C2SKeybindPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                KeybindAPI.handle(player, payload.action(), payload.slot(), payload.preset(), payload.ability());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
