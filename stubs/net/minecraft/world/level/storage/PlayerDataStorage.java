// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Each player's data in playerdata/UUID.dat (gzipped NBT), written at logout and read at login. */
public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(LevelStorageSource.LevelStorageAccess access) {
        this.playerDir = access.getLevelPath(LevelResource.PLAYER_DATA_DIR);
    }

    public Path getPlayerDir() {
        return playerDir;
    }

    /** Writes the player's saveWithoutId tag to its file, then posts PlayerEvent.SaveToFile. */
    public void save(Player player) {
        try {
            Files.createDirectories(playerDir);
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerDir.resolve(player.getStringUUID() + ".dat"));
            NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, playerDir.toFile(), player.getStringUUID()));
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerDataStorage.class).warn("Failed to save player data for {}", player.getName().getString(), e);
        }
    }

    /** Reads the player's file into the player (player.load), then posts PlayerEvent.LoadFromFile; empty when it has none. */
    public Optional<CompoundTag> load(Player player) {
        Path file = playerDir.resolve(player.getStringUUID() + ".dat");
        Optional<CompoundTag> tag = Optional.empty();
        if (Files.isRegularFile(file)) {
            try {
                tag = Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            } catch (IOException e) {
                org.slf4j.LoggerFactory.getLogger(PlayerDataStorage.class).warn("Failed to load player data for {}", player.getName().getString(), e);
            }
        }
        tag.ifPresent(player::load);
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player, playerDir.toFile(), player.getStringUUID()));
        return tag;
    }
}
