// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.attachment.WorldAttachmentData: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.attachment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * How attached each player is to each trackable item: one point per second the item is held or
 * worn (raised by the core's server tick). Kept in the overworld's data storage.
 */
public class WorldAttachmentData extends SavedData {
    private static final String NAME = "supernaturalcore_item_attachment";

    private final Map<UUID, Map<UUID, Integer>> scores = new HashMap<>();

    public WorldAttachmentData() {}

    public static WorldAttachmentData get(ServerLevel level) {
        ServerLevel overworld = level.getServer() != null ? level.getServer().overworld() : level;
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldAttachmentData::new, WorldAttachmentData::load), NAME);
    }

    public int getAttachment(UUID player, UUID itemId) {
        if (player == null || itemId == null) return 0;
        Map<UUID, Integer> items = scores.get(player);
        return items == null ? 0 : items.getOrDefault(itemId, 0);
    }

    public void addAttachment(UUID player, UUID itemId, int amount) {
        scores.computeIfAbsent(player, k -> new HashMap<>()).merge(itemId, amount, Integer::sum);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        scores.forEach((player, items) -> {
            CompoundTag t = new CompoundTag();
            items.forEach((item, score) -> t.putInt(item.toString(), score));
            players.put(player.toString(), t);
        });
        tag.put("players", players);
        return tag;
    }

    public static WorldAttachmentData load(CompoundTag tag, HolderLookup.Provider registries) {
        WorldAttachmentData data = new WorldAttachmentData();
        CompoundTag players = tag.getCompound("players");
        for (String p : players.getAllKeys()) {
            try {
                UUID player = UUID.fromString(p);
                CompoundTag t = players.getCompound(p);
                Map<UUID, Integer> items = new HashMap<>();
                for (String i : t.getAllKeys()) items.put(UUID.fromString(i), t.getInt(i));
                data.scores.put(player, items);
            } catch (IllegalArgumentException ignored) {
                // not a UUID
            }
        }
        return data;
    }
}
