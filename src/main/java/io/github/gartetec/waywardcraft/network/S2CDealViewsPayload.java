/*
 * Sends the player's list of deals, each as a flat View record, to ClientDeals. The codec is
 * written by hand. It writes a varint count followed by the nine fields of each view in a fixed
 * order, and it caps the count at 64 on both the write side and the read side. Strings carry their
 * own caps: the other party's name 64, the summary 512, the last-known value 128.
 */
package io.github.gartetec.waywardcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the player's deal views, at most 64 of them. */
public record S2CDealViewsPayload(List<View> views) implements CustomPacketPayload {

    /** One deal as the player sees it. */
    public record View(int id, boolean asDemon, String other, String summary, long dueAt,
                       int state, boolean hell, String lastKnown, boolean demonDead) {}

    public static final Type<S2CDealViewsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_deal_views"));

    public static final StreamCodec<FriendlyByteBuf, S2CDealViewsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The decoder reads at most 64 views, so never write more.
                int n = Math.min(64, p.views.size());
                buf.writeVarInt(n);
                // subList(0, n) means that views after the 64th are dropped silently instead of
                // throwing.
                for (View v : p.views.subList(0, n)) {
                    buf.writeVarInt(v.id);
                    buf.writeBoolean(v.asDemon);
                    // A string longer than its cap here makes writeUtf throw, so the sender must
                    // shorten it first. The caps are 64 for the other party, 512 for the summary
                    // and 128 for the last-known value.
                    buf.writeUtf(v.other, 64);
                    buf.writeUtf(v.summary, 512);
                    // dueAt is written as a fixed 8-byte long, not a varint, and read back with
                    // readLong.
                    buf.writeLong(v.dueAt);
                    buf.writeVarInt(v.state);
                    buf.writeBoolean(v.hell);
                    buf.writeUtf(v.lastKnown, 128);
                    buf.writeBoolean(v.demonDead);
                }
            },
            buf -> {
                // The reader clamps the count again. If a count of 70 arrives, only 64 views are
                // read and the bytes after them stay unread.
                int n = Math.min(64, buf.readVarInt());
                List<View> list = new ArrayList<>();
                // Each View's arguments are read in the same order the writer emits the fields. A
                // field moved on one side must be moved on the other.
                for (int i = 0; i < n; i++)
                    list.add(new View(buf.readVarInt(), buf.readBoolean(), buf.readUtf(64),
                            buf.readUtf(512), buf.readLong(), buf.readVarInt(),
                            buf.readBoolean(), buf.readUtf(128), buf.readBoolean()));
                return new S2CDealViewsPayload(list);
            });

    public static void handle(S2CDealViewsPayload payload, IPayloadContext ctx) {
        // This passes the list to ClientDeals on the game thread.
        ctx.enqueueWork(() -> io.github.gartetec.waywardcraft.client.ClientDeals.set(payload.views));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
