// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketController: only what WaywardCraft uses.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Forces chunks on behalf of owners; the forced chunks are kept as plain state per level and owner. */
public class TicketController {
    private final ResourceLocation id;
    private final Map<ResourceKey<Level>, Map<UUID, Set<Long>>> forced = new HashMap<>();
    private final Map<ResourceKey<Level>, Map<UUID, Set<Long>>> ticking = new HashMap<>();

    public TicketController(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes the owner's ticket on a chunk; returns whether anything changed. */
    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean isTicking) {
        long pos = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        Map<ResourceKey<Level>, Map<UUID, Set<Long>>> table = isTicking ? ticking : forced;
        Map<UUID, Set<Long>> byOwner = table.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        if (add) {
            return byOwner.computeIfAbsent(owner.getUUID(), k -> new HashSet<>()).add(pos);
        }
        Set<Long> chunks = byOwner.get(owner.getUUID());
        if (chunks == null || !chunks.remove(pos)) return false;
        if (chunks.isEmpty()) byOwner.remove(owner.getUUID());
        return true;
    }
}
