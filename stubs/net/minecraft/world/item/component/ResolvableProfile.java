// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile: only what WaywardCraft uses.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.Utf8String;
import net.minecraft.network.codec.StreamCodec;

/** A player profile by name and/or id, as kept on heads. */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
    /**
     * Ids are read and written as UUID text. Minecraft's codec stores them as an array of four
     * ints and also keeps a property map, such as skin textures, which this record lacks.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<ResolvableProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name").forGetter(ResolvableProfile::name),
            UUID_CODEC.optionalFieldOf("id").forGetter(ResolvableProfile::id)
    ).apply(i, ResolvableProfile::new));

    public static final StreamCodec<ByteBuf, ResolvableProfile> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.name.isPresent());
                p.name.ifPresent(n -> Utf8String.write(buf, n, 16));
                buf.writeBoolean(p.id.isPresent());
                p.id.ifPresent(u -> {
                    buf.writeLong(u.getMostSignificantBits());
                    buf.writeLong(u.getLeastSignificantBits());
                });
            },
            buf -> {
                Optional<String> name = buf.readBoolean() ? Optional.of(Utf8String.read(buf, 16)) : Optional.empty();
                Optional<UUID> id = buf.readBoolean() ? Optional.of(new UUID(buf.readLong(), buf.readLong())) : Optional.empty();
                return new ResolvableProfile(name, id);
            });

    public ResolvableProfile(GameProfile profile) {
        this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()));
    }

    public GameProfile gameProfile() {
        return new GameProfile(id.orElse(new UUID(0L, 0L)), name.orElse(""));
    }
}
