/*
 * Records which of six body parts a set of remains has and whose limb each one is. It is an
 * immutable map from BodyPart to LimbSource in which a missing key means a missing part. The
 * factories build it from an owner, optionally applying BodyHealth removals and grafts, or
 * directly from a living entity, and with returns altered copies. CODEC stores the map with
 * BodyPart ids as string keys. save and load wrap it for NBT, falling back to an empty tag or
 * EMPTY on failure.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import com.mojang.serialization.Codec;

import io.github.gartetec.waywardcraft.combat.BodyHealth;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.combat.LimbSource;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public record RemainsBody(Map<BodyPart, LimbSource> parts) {

    public static final BodyPart[] SLOTS = {BodyPart.HEAD, BodyPart.TORSO, BodyPart.RIGHT_ARM, BodyPart.LEFT_ARM, BodyPart.RIGHT_LEG, BodyPart.LEFT_LEG};
    public static final RemainsBody EMPTY = new RemainsBody(Collections.emptyMap());

    /**
     * On decode, keys that BodyPart.byId does not recognize are dropped instead of failing the
     * whole map.
     */
    public static final Codec<RemainsBody> CODEC = Codec.unboundedMap(Codec.STRING, LimbSource.CODEC).xmap(m -> {
        Map<BodyPart, LimbSource> parts = new EnumMap<>(BodyPart.class);
        m.forEach((k, v) -> {
            BodyPart p = BodyPart.byId(k);
            if (p != null) {
                parts.put(p, v);
            }
        });
        return new RemainsBody(parts);
    }, body -> {
        Map<String, LimbSource> m = new HashMap<>();
        body.parts().forEach((p, v) -> m.put(p.id(), v));
        return m;
    });

    public static RemainsBody whole(LimbSource owner) {
        Map<BodyPart, LimbSource> parts = new EnumMap<>(BodyPart.class);
        for (BodyPart p : SLOTS) {
            parts.put(p, owner);
        }
        return new RemainsBody(parts);
    }

    /**
     * For each slot: skip the head when headless, skip any part h marks as removed, otherwise use
     * the graft from h if there is one, else owner. A null h gives the same result as whole, minus
     * the head when headless.
     */
    public static RemainsBody of(LimbSource owner, @Nullable BodyHealth h, boolean headless) {
        Map<BodyPart, LimbSource> parts = new EnumMap<>(BodyPart.class);
        for (BodyPart p : SLOTS) {
            if (p == BodyPart.HEAD && headless) {
                continue;
            }
            if (h != null && h.removed(p)) {
                continue;
            }

            LimbSource graft = h == null ? null : h.graft(p);
            parts.put(p, graft != null ? graft : owner);
        }
        return new RemainsBody(parts);
    }

    public static RemainsBody of(LivingEntity e, boolean headless) {
        RemainsBody body = of(LimbSource.of(e), BodyParts.peek(e), headless);

        // Entity types tagged FOLDED_ARMS lose both arms regardless of their body health.
        if (e.getType().is(BodyParts.FOLDED_ARMS)) {
            body = body.with(BodyPart.RIGHT_ARM, null).with(BodyPart.LEFT_ARM, null);
        }
        return body;
    }

    public boolean has(BodyPart part) {
        return parts.containsKey(part);
    }

    @Nullable
    public LimbSource get(BodyPart part) {
        return parts.get(part);
    }

    /**
     * Copies into a fresh map so this instance stays unchanged; a null source removes the part.
     */
    public RemainsBody with(BodyPart part, @Nullable LimbSource source) {
        Map<BodyPart, LimbSource> next = new EnumMap<>(BodyPart.class);
        next.putAll(parts);
        if (source == null) {
            next.remove(part);
        } else {
            next.put(part, source);
        }
        return new RemainsBody(next);
    }

    /**
     * Prefers the torso's source, then the first entry the map iterates, or null when no parts
     * remain.
     */
    @Nullable
    public LimbSource core() {
        LimbSource torso = parts.get(BodyPart.TORSO);
        if (torso != null) {
            return torso;
        }
        return parts.values().stream().findFirst().orElse(null);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public CompoundTag save() {
        // The cast holds because a map encodes to a compound tag under NbtOps.
        return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).result().orElseGet(CompoundTag::new);
    }

    public static RemainsBody load(CompoundTag tag) {
        return CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(RemainsBody.EMPTY);
    }
}
