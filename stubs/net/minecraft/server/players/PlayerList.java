// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what WaywardCraft uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds online players, ops, statistics and advancements in memory only; only player data goes
 * through PlayerDataStorage, and no packets are sent.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Logs the player in: reads its saved data back (PlayerDataStorage.load, which posts LoadFromFile)
     * and puts it in its saved dimension (the overworld when that is unknown), gives it a connection,
     * puts it in its level and posts PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        playerIo.load(player).ifPresent(tag -> {
            net.minecraft.resources.ResourceLocation dim = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("Dimension"));
            ServerLevel level = dim == null ? null : server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim));
            if (level == null) level = server.overworld();
            player.setLevel(level);
            player.gameMode.setLevel(level);
        });
        player.connection = new ServerGamePacketListenerImpl(server, player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: posts PlayerLoggedOutEvent, saves its data (PlayerDataStorage.save) and takes it out of its level and this list. */
    public void remove(ServerPlayer player) {
        player.disconnect();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerIo.save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    /** Replaces a (dead or returning) player by a fresh one at its respawn point, as the host does. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, reason);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        BlockPos spawn = old.getRespawnPosition();
        boolean atRespawnPoint = level != null && spawn != null;
        if (!atRespawnPoint) level = server.overworld();
        // NeoForge's PlayerRespawnPositionEvent (posted for the old player): listeners may move the respawn.
        net.minecraft.world.level.portal.DimensionTransition original = new net.minecraft.world.level.portal.DimensionTransition(level,
                atRespawnPoint ? new net.minecraft.world.phys.Vec3(spawn.getX() + 0.5, spawn.getY() + 0.1, spawn.getZ() + 0.5)
                        : net.minecraft.world.phys.Vec3.atBottomCenterOf(level.getSharedSpawnPos()),
                net.minecraft.world.phys.Vec3.ZERO, old.getRespawnAngle(), 0.0F, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        net.minecraft.world.level.portal.DimensionTransition moved = NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent(old, original, false)).getDimensionTransition();
        if (moved != original) level = moved.newLevel();
        // The new player starts at its level's shared spawn; a respawn point moves it there instead.
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(old, keepAllPlayerData);
        fresh.setId(old.getId());
        fresh.setMainArm(old.getMainArm());
        for (String tag : old.getTags()) fresh.addTag(tag);
        if (moved != original) fresh.moveTo(moved.pos().x, moved.pos().y, moved.pos().z, moved.yRot(), moved.xRot());
        else if (atRespawnPoint) fresh.moveTo(spawn.getX() + 0.5, spawn.getY() + 0.1, spawn.getZ() + 0.5, old.getRespawnAngle(), 0.0F);
        level.addRespawnedPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        moved.postDimensionTransition().onTransition(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** A player's statistics, kept by UUID, so a respawned player carries on with the same ones. */
    public ServerStatsCounter getPlayerStats(Player player) {
        // Each UUID starts with an empty counter, whereas the game reads it back from the world's
        // stats file.
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        // Likewise empty at first, not loaded from the player's advancements file.
        return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements());
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message, overlay);
        }
    }

    public void op(GameProfile profile) {
        // Ops are UUIDs kept until shutdown, with no permission level and no ops file.
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        // Unlike the game, a singleplayer owner with commands allowed is not counted as op.
        return ops.contains(profile.getId());
    }
}
