/*
 * Carries one deal session's full state to the deal screen: session id, terms, both seal flags,
 * owed entries, closed flag, a note and a problem flag. The codec is written by hand. It delegates
 * the terms to DealTerms.STREAM_CODEC and the owed list to the STRINGS codec from
 * S2COpenDealPayload, so those parts share limits with those codecs. The handler passes the
 * decoded record to DealScreen.onState on the game thread.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.screen.DealScreen;
import io.github.gartetec.waywardcraft.deal.DealTerms;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a deal session's state for the deal screen.
 *  Fields: session id, terms, demon seal state, seller seal state,
 *  owed entries, closed, note, problem. */
public record S2CDealStatePayload(int session, DealTerms terms, boolean demonSealed,
                                  boolean sellerSealed, java.util.List<String> owed,
                                  boolean closed, String note,
                                  boolean problem) implements CustomPacketPayload {

    public static final Type<S2CDealStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_deal_state"));

    /**
     * The writer and the reader must list the fields in the same order, because the reader relies
     * on left-to-right evaluation of the constructor arguments.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CDealStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.session);
                DealTerms.STREAM_CODEC.encode(buf, p.terms);
                buf.writeBoolean(p.demonSealed);
                buf.writeBoolean(p.sellerSealed);
                // Reusing S2COpenDealPayload.STRINGS means any limit that codec sets on the owed
                // list also applies here.
                S2COpenDealPayload.STRINGS.encode(buf, p.owed);
                buf.writeBoolean(p.closed);
                // writeUtf with a limit of 256 throws if the note is longer, and the reader
                // enforces the same cap.
                buf.writeUtf(p.note, 256);
                buf.writeBoolean(p.problem);
            },
            buf -> new S2CDealStatePayload(buf.readVarInt(), DealTerms.STREAM_CODEC.decode(buf),
                    buf.readBoolean(), buf.readBoolean(), S2COpenDealPayload.STRINGS.decode(buf),
                    buf.readBoolean(), buf.readUtf(256), buf.readBoolean()));

    public static void handle(S2CDealStatePayload payload, IPayloadContext ctx) {
        // onState runs on the game thread, not on the network thread that decoded the packet.
        ctx.enqueueWork(() -> DealScreen.onState(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
