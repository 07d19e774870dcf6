package io.github.gartetec.waywardcraft.races.monster;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * World-global registry of who is the alpha of which kind. At most one alpha
 * per kind is held; the changeling endgame is tracked by a separate flag.
 */
public class AlphaRegistry extends SavedData {
    private static final String TAG = "waywardcraft_alphas";

    private final Map<MonsterKind, UUID> alphas = new EnumMap<>(MonsterKind.class);

    // Persisted flag marking that the changelings' time has ended.
    private boolean changelingsEnded;

    /**
     * Kept in the overworld's data storage, so one registry serves every dimension. It is created
     * empty the first time it is asked for.
     */
    public static AlphaRegistry get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        return storage.computeIfAbsent(new SavedData.Factory<>(
                AlphaRegistry::new, AlphaRegistry::load), TAG);
    }

    public boolean changelingsEnded() {
        return changelingsEnded;
    }

    public void endChangelings() {
        this.changelingsEnded = true;
        setDirty();
    }

    /**
     * Clears the changeling-endgame flag and frees the changeling alpha seat.
     */
    public void reopenChangelings() {
        this.changelingsEnded = false;
        // Freeing the changeling seat here lets a new changeling alpha claim it once the endgame
        // is reopened.
        this.alphas.remove(MonsterKind.CHANGELING);
        setDirty();
    }

    public boolean hasAlpha(MonsterKind kind) {
        return alphas.containsKey(kind);
    }

    public UUID alphaOf(MonsterKind kind) {
        return alphas.get(kind);
    }

    /** Claims the alpha seat for the player; returns false if another holds it. */
    public boolean claim(MonsterKind kind, UUID player) {
        if (alphas.containsKey(kind)) {
            // If the same player already holds the seat, this returns true without marking the
            // data dirty, because nothing changed.
            return alphas.get(kind).equals(player); // re-affirm own seat
        }
        alphas.put(kind, player);
        setDirty();
        return true;
    }

    public void release(MonsterKind kind) {
        // Only marks dirty when a seat was actually held.
        if (alphas.remove(kind) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Seats are keyed by kind id. Load only looks up ids of current MonsterKind values, so
        // renaming an id drops its saved seat.
        alphas.forEach((kind, uuid) -> tag.putUUID(kind.id(), uuid));
        tag.putBoolean("changelings_ended", changelingsEnded);
        return tag;
    }

    public static AlphaRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        AlphaRegistry data = new AlphaRegistry();
        for (MonsterKind kind : MonsterKind.values()) {
            if (tag.hasUUID(kind.id())) data.alphas.put(kind, tag.getUUID(kind.id()));
        }
        // An old save without this key reads as false.
        data.changelingsEnded = tag.getBoolean("changelings_ended");
        return data;
    }
}
