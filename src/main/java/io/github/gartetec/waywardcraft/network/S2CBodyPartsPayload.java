/*
 * Carries one entity's body state from server to client: per-part health, four condition bitmasks,
 * the tattooed part, grafts and per-part rot. The codec is written by hand with StreamCodec.of, so
 * the writer and the reader must keep the same field order. The reader takes its values as
 * constructor arguments, which Java evaluates left to right, in wire order. The handler passes the
 * decoded record to ClientBodyParts on the game thread.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: one entity's body — its parts (health + condition
 *  bitmasks), the tattooed part index (or {@code -1}), its grafted parts, and each
 *  part's rot. */
public record S2CBodyPartsPayload(int entityId, byte[] health, int destroyed, int removed, int splinted,
                                  int bandaged, int tattoo, CompoundTag grafts, byte[] rot)
        implements CustomPacketPayload {

    public static final Type<S2CBodyPartsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_body_parts"));

    /**
     * Any field added here needs a matching write in the lambda and a matching read at the same
     * position in the constructor call below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CBodyPartsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                // The reader accepts at most 16 bytes, so a health array longer than 16 makes
                // decoding fail on the client.
                buf.writeByteArray(p.health);
                buf.writeVarInt(p.destroyed);
                buf.writeVarInt(p.removed);
                buf.writeVarInt(p.splinted);
                buf.writeVarInt(p.bandaged);
                // The part index is shifted up by one so that "no tattoo" (-1) goes on the wire as
                // 0, a one-byte varint, instead of a negative varint. The reader subtracts one
                // again. For example, 3 is sent as 4 and read back as 3, and -1 is sent as 0 and
                // read back as -1.
                buf.writeVarInt(p.tattoo + 1);
                buf.writeNbt(p.grafts);
                // Like health, rot is read with a 16-byte limit.
                buf.writeByteArray(p.rot);
            },
            buf -> new S2CBodyPartsPayload(buf.readVarInt(), buf.readByteArray(16), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1,
                    orEmpty(buf.readNbt()), buf.readByteArray(16)));

    /**
     * This turns a null tag from readNbt into an empty compound, so client code can read grafts
     * without a null check.
     */
    private static CompoundTag orEmpty(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag;
    }

    /** Hands the new body state to the client. */
    public static void handle(S2CBodyPartsPayload p, IPayloadContext ctx) {
        // ClientBodyParts.set runs on the game thread, not on the network thread that decoded the
        // packet.
        ctx.enqueueWork(() -> io.github.gartetec.waywardcraft.client.ClientBodyParts.set(p));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
