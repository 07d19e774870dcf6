package io.github.gartetec.waywardcraft.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The graft worn in one {@link BodyPart} slot. */
public record LimbComponent(BodyPart part, LimbSource source) {

    // Decode leniently: a record is all-or-nothing, so an unknown `part` value would
    // otherwise discard the whole entry. Fall back to an arm.
    private static final Codec<BodyPart> PART_CODEC = Codec.STRING.xmap(s -> {
        // An id that no BodyPart matches decodes as the right arm. Re-encoding then saves the
        // arm's id, so the unknown id is lost.
        BodyPart p = BodyPart.byId(s);
        return p == null ? BodyPart.RIGHT_ARM : p;
    }, BodyPart::id);

    /**
     * Both fields are required, so a missing part or source fails the whole entry.
     */
    public static final Codec<LimbComponent> CODEC = RecordCodecBuilder.create(i -> i.group(
            PART_CODEC.fieldOf("part").forGetter(LimbComponent::part),
            LimbSource.CODEC.fieldOf("source").forGetter(LimbComponent::source)
    ).apply(i, LimbComponent::new));

    /** The part id is wrapped so an out-of-range ordinal can never crash decoding. */
    public static final StreamCodec<RegistryFriendlyByteBuf, LimbComponent> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> BodyPart.values()[Math.floorMod(i, BodyPart.values().length)], Enum::ordinal), LimbComponent::part,
            LimbSource.STREAM_CODEC, LimbComponent::source,
            LimbComponent::new
    );
}
