package io.github.gartetec.waywardcraft.body;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld saved data mapping each player (by owner UUID) to their current
 * {@link BodyEntity}'s UUID and to their current body session.
 */
public class BodyRegistry extends SavedData {

    private static final String NAME = "waywardcraft_bodies";

    private static final Factory<BodyRegistry> FACTORY =
            new Factory<>(BodyRegistry::new, BodyRegistry::load);

    private final java.util.Map<java.util.UUID, java.util.UUID> bodies = new java.util.HashMap<>();
    /** Each player's current body session. */
    private final java.util.Map<java.util.UUID, java.util.UUID> sessions = new java.util.HashMap<>();

    /**
     * Null if this owner never had a session. Sessions are never removed by unregister or clear.
     */
    public java.util.UUID sessionOf(java.util.UUID owner) {
        return sessions.get(owner);
    }

    /** Mints and records a fresh session for this owner. */
    public java.util.UUID newSession(java.util.UUID owner) {
        java.util.UUID s = java.util.UUID.randomUUID();
        sessions.put(owner, s);
        setDirty();
        return s;
    }

    public static BodyRegistry get(net.minecraft.server.MinecraftServer server) {
        // Always kept in the overworld's data storage, so there is one registry per server
        // whatever dimension a body is in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    private static BodyRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        BodyRegistry r = new BodyRegistry();
        CompoundTag b = tag.getCompound("Bodies");
        for (String k : b.getAllKeys()) {
            // Keys that are not valid UUID strings are skipped instead of failing the load.
            try {
                r.bodies.put(java.util.UUID.fromString(k), b.getUUID(k));
            } catch (IllegalArgumentException ignored) {
            }
        }
        CompoundTag s = tag.getCompound("Sessions");
        for (String k : s.getAllKeys()) {
            try {
                r.sessions.put(java.util.UUID.fromString(k), s.getUUID(k));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag b = new CompoundTag();
        bodies.forEach((owner, body) -> b.putUUID(owner.toString(), body));
        tag.put("Bodies", b);
        CompoundTag s = new CompoundTag();
        sessions.forEach((owner, session) -> s.putUUID(owner.toString(), session));
        tag.put("Sessions", s);
        return tag;
    }

    public java.util.UUID bodyOf(java.util.UUID owner) {
        return bodies.get(owner);
    }

    public void register(java.util.UUID owner, java.util.UUID body) {
        bodies.put(owner, body);
        setDirty();
    }

    /** Clears the mark only if it still points at this exact body. */
    public void unregister(java.util.UUID owner, java.util.UUID body) {
        // A body that is no longer the current one can't unlink the owner's newer body.
        if (body.equals(bodies.get(owner))) {
            bodies.remove(owner);
            setDirty();
        }
    }

    /** Clears the mark regardless of which body it points at. */
    public void clear(java.util.UUID owner) {
        // The registry is marked dirty only if something was actually removed.
        if (bodies.remove(owner) != null) {
            setDirty();
        }
    }
}
