// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: action 0 press, 1 release, 2 toggle of a learned ability. */
public record C2SAbilityActionPayload(ResourceLocation abilityId, int action, int slot, int mode) implements CustomPacketPayload {
    public static final Type<C2SAbilityActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("supernaturalcore", "ability_action"));

    public static final StreamCodec<FriendlyByteBuf, C2SAbilityActionPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, C2SAbilityActionPayload::abilityId,
            ByteBufCodecs.VAR_INT, C2SAbilityActionPayload::action,
            ByteBufCodecs.VAR_INT, C2SAbilityActionPayload::slot,
            ByteBufCodecs.VAR_INT, C2SAbilityActionPayload::mode,
            C2SAbilityActionPayload::new);

    public static void handle(C2SAbilityActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Abilities abilities = AbilityAPI.getAbilitiesFrom(player);
            switch (payload.action()) {
                case 0 -> abilities.press(payload.abilityId(), payload.slot(), payload.mode());
                case 1 -> abilities.release(payload.abilityId(), payload.slot(), payload.mode());
                case 2 -> abilities.toggle(payload.abilityId(), payload.slot(), payload.mode());
                default -> { }
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
