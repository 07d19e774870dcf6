package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Keeps the chunk a commanded construct stands in loaded while its orders say so. Each
 * construct holds at most one ticking ticket, owned by its UUID, which moves with it from
 * chunk to chunk.
 */
public final class ConstructChunks {

    private static final TicketController TICKETS =
            new TicketController(ResourceLocation.fromNamespaceAndPath("waywardcraft", "constructs"));

    /** The chunk a construct holds. */
    private record Claim(ResourceKey<Level> dimension, ChunkPos chunk) {}

    /**
     * What each construct seen this run holds; a null value means it was seen holding nothing.
     */
    private static final Map<UUID, Claim> CLAIMS = new HashMap<>();

    private ConstructChunks() {}

    /** Mod bus: the controller has to be known before any construct asks for a ticket. */
    public static void register(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /** Moves, takes or drops the construct's ticket to match its orders and where it stands. */
    public static void update(ConstructEntity c) {
        if (!(c.level() instanceof ServerLevel level)) return;
        boolean want = c.isAlive() && c.isCommanded() && c.orders().keepLoaded;
        Claim now = want ? new Claim(level.dimension(), c.chunkPosition()) : null;
        UUID id = c.getUUID();
        boolean seen = CLAIMS.containsKey(id);
        Claim had = CLAIMS.get(id);
        if (seen && Objects.equals(had, now)) return;
        if (had != null) {
            unforce(level.getServer(), c, had);
        } else if (!seen && !want) {
            // Tickets outlive a restart, and this run has no record of them: one left where it
            // stands is dropped.
            TICKETS.forceChunk(level, c, c.chunkPosition().x, c.chunkPosition().z, false, true);
        }
        if (now != null) TICKETS.forceChunk(level, c, now.chunk().x, now.chunk().z, true, true);
        CLAIMS.put(id, now);
    }

    /** Drops the construct's ticket: on death, removal, or leaving for another dimension. */
    public static void release(ConstructEntity c) {
        if (!(c.level() instanceof ServerLevel level)) return;
        UUID id = c.getUUID();
        boolean seen = CLAIMS.containsKey(id);
        Claim had = CLAIMS.remove(id);
        if (had != null) {
            unforce(level.getServer(), c, had);
        } else if (!seen) {
            // Gone before its first update: drop any ticket kept from before a restart.
            TICKETS.forceChunk(level, c, c.chunkPosition().x, c.chunkPosition().z, false, true);
        }
    }

    private static void unforce(MinecraftServer server, ConstructEntity c, Claim claim) {
        ServerLevel level = server.getLevel(claim.dimension());
        if (level != null) TICKETS.forceChunk(level, c, claim.chunk().x, claim.chunk().z, false, true);
    }
}
