/*
 * Carries a bound item's identity on the stack itself: item id, owner id, a revision counter and a
 * session id, any of which except the revision may be null. CODEC serializes it for saving and
 * writes absent UUIDs as empty strings. STREAM_CODEC sends it over the network with a presence
 * flag before each UUID. Changes go through the with-methods, which return new instances.
 */
package io.github.gartetec.waywardcraft.bounditem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Data component attached to a bound item, holding only what must travel with
 * the item itself (the rest lives in the server-side
 * {@link BoundItemRegistry}). UUIDs are stored as strings for codec safety.
 */
public record BoundItemComponent(UUID itemId, UUID ownerId, long revision, UUID sessionId) {

    /**
     * Placeholder with no ids and revision 0; isValid reports false for it.
     */
    public static final BoundItemComponent EMPTY = new BoundItemComponent(null, null, 0L, null);

    /**
     * An empty string decodes to null and null encodes to an empty string, so absent ids
     * round-trip; any other string must be a valid UUID, or UUID.fromString throws.
     */
    private static final Codec<UUID> UUID_CODEC =
            Codec.STRING.xmap(s -> s.isEmpty() ? null : UUID.fromString(s),
                    id -> id == null ? "" : id.toString());

    public static final Codec<BoundItemComponent> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUID_CODEC.optionalFieldOf("item_id", null).forGetter(BoundItemComponent::itemId),
            UUID_CODEC.optionalFieldOf("owner_id", null).forGetter(BoundItemComponent::ownerId),
            Codec.LONG.optionalFieldOf("revision", 0L).forGetter(BoundItemComponent::revision),
            UUID_CODEC.optionalFieldOf("session_id", null).forGetter(BoundItemComponent::sessionId)
    ).apply(inst, BoundItemComponent::new));

    public static final StreamCodec<FriendlyByteBuf, BoundItemComponent> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BoundItemComponent decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the fields are read in exactly the order
            // encode writes them; reordering either side corrupts every field after the change.
            return new BoundItemComponent(readUuid(buf), readUuid(buf), buf.readLong(), readUuid(buf));
        }

        @Override
        public void encode(FriendlyByteBuf buf, BoundItemComponent c) {
            writeUuid(buf, c.itemId());
            writeUuid(buf, c.ownerId());
            buf.writeLong(c.revision());
            writeUuid(buf, c.sessionId());
        }
    };

    /**
     * Writes one boolean, plus the 16-byte UUID only when it is non-null; a null id costs a single
     * byte.
     */
    private static void writeUuid(FriendlyByteBuf buf, UUID uuid) {
        if (uuid == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.writeUUID(uuid);
        }
    }

    private static UUID readUuid(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUUID() : null;
    }

    /**
     * Returns a new instance; this record is left unchanged.
     */
    public BoundItemComponent withRevision(long newRevision) {
        return new BoundItemComponent(itemId, ownerId, newRevision, sessionId);
    }

    public BoundItemComponent withOwner(UUID newOwner) {
        return new BoundItemComponent(itemId, newOwner, revision, sessionId);
    }

    public boolean isValid() {
        return itemId != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundItemComponent that)) return false;
        return revision == that.revision
                && Objects.equals(itemId, that.itemId)
                && Objects.equals(ownerId, that.ownerId)
                && Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, ownerId, revision, sessionId);
    }
}
