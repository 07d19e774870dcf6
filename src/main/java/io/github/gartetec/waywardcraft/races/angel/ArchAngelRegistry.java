package io.github.gartetec.waywardcraft.races.angel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The four Arch Angel seats, shared across the whole server. A type can be
 * seated by at most one online or offline angel, and release frees a
 * player's seat again.
 */
public class ArchAngelRegistry extends SavedData {

    /**
     * Name of the saved data file. Changing it starts from an empty seat map.
     */
    private static final String TAG = "waywardcraft_archangels";

    private final Map<ArchAngelType, UUID> seats = new EnumMap<>(ArchAngelType.class);

    public static ArchAngelRegistry get(MinecraftServer server) {
        // Always uses the overworld's storage, so every dimension shares one seat map.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ArchAngelRegistry::new, ArchAngelRegistry::load),
                TAG);
    }

    /** The angel's own type (kept across relogs), otherwise a random free seat. */
    public ArchAngelType assign(UUID player, RandomSource random) {
        // A player who already holds a seat keeps that type.
        for (Map.Entry<ArchAngelType, UUID> e : seats.entrySet()) {
            if (e.getValue().equals(player)) {
                return e.getKey();
            }
        }
        List<ArchAngelType> free = new ArrayList<>();
        for (ArchAngelType t : ArchAngelType.values()) {
            if (!seats.containsKey(t)) {
                free.add(t);
            }
        }
        // All seats taken: a new angel shares a type already in use.
        ArchAngelType type = free.isEmpty()
                ? ArchAngelType.values()[random.nextInt(ArchAngelType.values().length)]
                : free.get(random.nextInt(free.size()));
        // When every seat is full, the chosen type stays with its current holder. This player is
        // not recorded, so a later release by them frees nothing.
        if (!seats.containsKey(type)) {
            seats.put(type, player);
            setDirty();
        }
        return type;
    }

    public void release(UUID player) {
        // Frees every seat held by this player, and marks the data dirty only if something
        // changed.
        if (seats.values().removeIf(player::equals)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Seats are keyed by type id, so a renamed id drops that seat on load.
        seats.forEach((type, uuid) -> tag.putUUID(type.id(), uuid));
        return tag;
    }

    public static ArchAngelRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        ArchAngelRegistry data = new ArchAngelRegistry();
        for (ArchAngelType t : ArchAngelType.values()) {
            // A type with no stored UUID stays free.
            if (tag.hasUUID(t.id())) {
                data.seats.put(t, tag.getUUID(t.id()));
            }
        }
        return data;
    }
}
