/*
 * Holds what a set of remains points back to: the owner's UUID, a death id string and optional NPC
 * data. Its codec accepts each of these fields being absent.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public record RemainsComponent(UUID ownerUuid, String deathId, @Nullable CompoundTag npc) {

    public static final RemainsComponent EMPTY = new RemainsComponent(null, "");

    /**
     * A null UUID is written as an empty string and read back as null. Any other string must parse
     * as a UUID, or UUID.fromString throws.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(
            s -> s.isEmpty() ? null : UUID.fromString(s),
            id -> id == null ? "" : id.toString());

    public static final Codec<RemainsComponent> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUID_CODEC.optionalFieldOf("owner", null).forGetter(RemainsComponent::ownerUuid),
            Codec.STRING.optionalFieldOf("death", "").forGetter(RemainsComponent::deathId),
            CompoundTag.CODEC.optionalFieldOf("npc").forGetter(c -> Optional.ofNullable(c.npc())))
            .apply(inst, (owner, death, npc) -> new RemainsComponent(owner, death, npc.orElse(null))));

    public RemainsComponent(UUID ownerUuid, String deathId) {
        this(ownerUuid, deathId, null);
    }

    /**
     * False for EMPTY and for anything decoded without an owner.
     */
    public boolean isSomeone() {
        return ownerUuid != null;
    }

    public boolean isNpc() {
        return npc != null;
    }

    @Override
    @Nullable
    public CompoundTag npc() {
        return npc;
    }
}
