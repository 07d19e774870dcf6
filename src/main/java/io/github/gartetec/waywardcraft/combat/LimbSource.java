package io.github.gartetec.waywardcraft.combat;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jetbrains.annotations.Nullable;

/**
 * Everything needed to describe a limb that did not grow from <em>this</em> body: the
 * creature it came from, its profile (players only), its variant ({@code -1} for none),
 * slim or wide arms, its supernatural race, and its name.
 */
public record LimbSource(
        ResourceLocation entityType,
        Optional<ResolvableProfile> profile,
        int variant,
        boolean slim,
        Optional<ResourceLocation> race,
        String name) {

    /** Every field but the type is optional and falls back to a neutral value. */
    public static final Codec<LimbSource> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("type").forGetter(LimbSource::entityType),
            ResolvableProfile.CODEC.optionalFieldOf("profile").forGetter(LimbSource::profile),
            Codec.INT.optionalFieldOf("variant", -1).forGetter(LimbSource::variant),
            Codec.BOOL.optionalFieldOf("slim", false).forGetter(LimbSource::slim),
            ResourceLocation.CODEC.optionalFieldOf("race").forGetter(LimbSource::race),
            Codec.STRING.optionalFieldOf("name", "").forGetter(LimbSource::name)
    ).apply(i, LimbSource::new));

    /**
     * The variant is shifted up by one on the wire, because -1 as a VarInt takes five bytes while
     * 0 takes one. Decoding shifts it back.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LimbSource> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, LimbSource::entityType,
            ByteBufCodecs.optional(ResolvableProfile.STREAM_CODEC), LimbSource::profile,
            ByteBufCodecs.VAR_INT, s -> s.variant() + 1, // shift -1 ("none") to 0
            ByteBufCodecs.BOOL, LimbSource::slim,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), LimbSource::race,
            ByteBufCodecs.STRING_UTF8, LimbSource::name,
            (t, p, v, s, r, n) -> new LimbSource(t, p, v - 1, s, r, n)
    );

    /**
     * Resolved once, when the class loads, from the built-in entity type registry.
     */
    private static final ResourceLocation PLAYER = BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PLAYER);

    public static LimbSource of(LivingEntity e) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // This is empty when the entity has no race.
        var race = RaceAPI.getRaceFrom(e)
                .getRace().map(r -> r.getRaceId());
        if (e instanceof Player p) {
            // Players always get variant -1 and slim false. The name is the profile name.
            return new LimbSource(type, Optional.of(new ResolvableProfile(p.getGameProfile())), -1, false, race, p.getGameProfile().getName());
        }
        if (e instanceof HumanEntity h) {
            return new LimbSource(type, Optional.empty(), h.getVariant(), h.isSlim(), race, h.getName().getString());
        }
        // Other creatures are named by their type's description, so two of one type match in
        // sameAs when their variants agree.
        return new LimbSource(type, Optional.empty(), -1, false, race, e.getType().getDescription().getString());
    }

    /** A player source built from a profile alone. */
    public static LimbSource ofProfile(GameProfile profile, Optional<ResourceLocation> race) {
        return new LimbSource(PLAYER, Optional.of(new ResolvableProfile(profile)), -1, false, race, profile.getName());
    }

    /**
     * Whether two sources are the same creature. Players are matched by UUID when both
     * profiles carry one, otherwise by profile name; other creatures by variant and name.
     */
    public boolean sameAs(LimbSource other) {
        // Different entity types are never the same creature.
        if (!entityType.equals(other.entityType)) return false;
        if (profile.isPresent() && other.profile.isPresent()) {
            Optional<UUID> a = profile.get().id();
            Optional<UUID> b = other.profile.get().id();
            if (a.isPresent() && b.isPresent()) return a.get().equals(b.get());
            // Falls back to the profile name when either profile lacks a UUID.
            return profile.get().name().equals(other.profile.get().name());
        }
        // Also reached when only one side has a profile.
        return variant == other.variant && name.equals(other.name);
    }

    public boolean isPlayer() {
        return PLAYER.equals(entityType);
    }

    /** Null for a type that is not registered. */
    public @Nullable EntityType<?> type() {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(entityType).orElse(null);
    }

    /** Encodes this source as NBT, or an empty tag if encoding fails. */
    public CompoundTag save() {
        // The record codec encodes a map, so the result is a CompoundTag.
        return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).result().orElseGet(CompoundTag::new);
    }

    public static @Nullable LimbSource load(CompoundTag tag) {
        // Any parse error, such as a missing type, gives null.
        return CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }
}
