/*
 * Carries everything the client needs to open the deal screen in one server-to-client packet: a
 * session number, the recipient's role, both parties' names and NPC flags, five string lists, the
 * terms and both seal flags. STREAM_CODEC writes these fields in record order and reads them back
 * in that same order. handle passes the decoded payload to DealScreen.open on the main thread.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.screen.DealScreen;
import io.github.gartetec.waywardcraft.deal.DealTerms;
import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Open the contract terms screen. Carries the offer lists, the terms and the
 * party names and flags.
 *
 * <p>{@code asDemon} is the recipient's role. The {@code *Sealed} flags carry
 * the per-side seal state.</p>
 */
public record S2COpenDealPayload(int session, boolean asDemon, String demonName, String sellerName,
                                 boolean demonNpc, boolean sellerNpc,
                                 List<String> spells, List<String> players, List<String> npcs,
                                 List<String> owed, List<String> allowed,
                                 DealTerms terms,
                                 boolean demonSealed, boolean sellerSealed) implements CustomPacketPayload {

    public static final Type<S2COpenDealPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_open_deal"));

    // ArrayList makes the decoded collections mutable.
    static final StreamCodec<ByteBuf, List<String>> STRINGS =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.collection(ArrayList::new));

    /**
     * The decoder relies on Java evaluating constructor arguments left to right, so each read
     * lines up with the write at the same position. Adding, removing or reordering a component
     * means changing both halves together.
     */
    public static final StreamCodec<FriendlyByteBuf, S2COpenDealPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Written as a VarInt, so small session numbers stay short: 5 takes one byte and
                // 200 takes two.
                buf.writeVarInt(p.session());
                buf.writeBoolean(p.asDemon());
                buf.writeUtf(p.demonName());
                buf.writeUtf(p.sellerName());
                buf.writeBoolean(p.demonNpc());
                buf.writeBoolean(p.sellerNpc());
                // Each list goes out as its element count followed by each string, so an empty
                // list costs a single byte.
                STRINGS.encode(buf, p.spells());
                STRINGS.encode(buf, p.players());
                STRINGS.encode(buf, p.npcs());
                STRINGS.encode(buf, p.owed());
                STRINGS.encode(buf, p.allowed());
                DealTerms.STREAM_CODEC.encode(buf, p.terms());
                buf.writeBoolean(p.demonSealed());
                buf.writeBoolean(p.sellerSealed());
            },
            buf -> new S2COpenDealPayload(buf.readVarInt(), buf.readBoolean(),
                    buf.readUtf(), buf.readUtf(), buf.readBoolean(), buf.readBoolean(),
                    STRINGS.decode(buf), STRINGS.decode(buf), STRINGS.decode(buf), STRINGS.decode(buf),
                    STRINGS.decode(buf), DealTerms.STREAM_CODEC.decode(buf),
                    buf.readBoolean(), buf.readBoolean()));

    public static void handle(S2COpenDealPayload payload, IPayloadContext context) {
        // enqueueWork moves the call off the network thread that decoded the packet, so
        // DealScreen.open runs on the main thread.
        context.enqueueWork(() -> DealScreen.open(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
