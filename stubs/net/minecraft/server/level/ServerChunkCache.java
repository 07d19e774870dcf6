// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what WaywardCraft uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Chunks are not simulated; region tickets are kept (and expire by their type's timeout) as plain state. */
public class ServerChunkCache {
    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value, long createdAt) { }

    public final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The level's generator. The host lays the blocks itself, so a column is what the level holds there now. */
    public ChunkGenerator getGenerator() {
        return new ChunkGenerator() {
            @Override
            public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
                BlockState[] column = new BlockState[height.getHeight()];
                for (int i = 0; i < column.length; i++) column[i] = level.getBlockState(new BlockPos(x, height.getMinBuildHeight() + i, z));
                return new NoiseColumn(height.getMinBuildHeight(), column);
            }
        };
    }

    public RandomState randomState() {
        return new RandomState(level.getSeed());
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && t.value().equals(value));
        tickets.add(new Ticket<>(type, pos, distance, value, level.getGameTime()));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && t.value().equals(value));
    }

    /** Drops the tickets whose type has a timeout that has run out. */
    public void tick() {
        long now = level.getGameTime();
        for (Iterator<Ticket<?>> it = tickets.iterator(); it.hasNext(); ) {
            Ticket<?> t = it.next();
            if (t.type().timeout() > 0 && now - t.createdAt() >= t.type().timeout()) it.remove();
        }
    }

    /** Sends the packet to the players tracking the entity (every player of its level) and to the entity if a player. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player.connection != null) player.connection.send(packet);
        }
    }
}
