/*
 * Immutable heart data: the source entity type as a string, a humanlike flag, and the owner's name
 * and UUID text. Every codec field is optional, with defaults equal to EMPTY's values. A missing
 * field therefore decodes as "" or false, and a record with no fields decodes equal to EMPTY.
 */
package io.github.gartetec.waywardcraft.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record HeartComponent(String entityType, boolean humanlike, String ownerName, String ownerUuid) {
    public static final HeartComponent EMPTY = new HeartComponent("", false, "", "");

    public static final Codec<HeartComponent> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.optionalFieldOf("type", "").forGetter(HeartComponent::entityType),
        Codec.BOOL.optionalFieldOf("humanlike", false).forGetter(HeartComponent::humanlike),
        Codec.STRING.optionalFieldOf("owner_name", "").forGetter(HeartComponent::ownerName),
        Codec.STRING.optionalFieldOf("owner_uuid", "").forGetter(HeartComponent::ownerUuid)
    ).apply(i, HeartComponent::new));
}
