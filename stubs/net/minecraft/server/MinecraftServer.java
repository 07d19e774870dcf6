// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what WaywardCraft uses.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    private final boolean dedicated;
    private final PlayerList playerList;
    private final Commands commands;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ChunkProgressListenerFactory progressListenerFactory = radius -> new ChunkProgressListener() { };
    private final Executor executor = this;
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    private final net.minecraft.world.item.alchemy.PotionBrewing potionBrewing;
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    /** A server with no levels yet (the host adds them) and an empty command tree. */
    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, WorldData worldData,
                           RegistryAccess registryAccess, boolean dedicated) {
        this.storageSource = storageSource;
        this.worldData = worldData;
        this.registryAccess = registryAccess;
        this.dedicated = dedicated;
        this.commands = new Commands();
        this.playerList = new PlayerList(this, new PlayerDataStorage(storageSource));
        this.advancements.load();
        net.neoforged.neoforge.common.VillagerTradingManager.loadTrades();
        net.minecraft.world.item.alchemy.PotionBrewing.Builder brewing = new net.minecraft.world.item.alchemy.PotionBrewing.Builder();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent(brewing));
        this.potionBrewing = brewing.build();
    }

    /** The brewing stand's recipes, as the mods registered them when the server was built. */
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() {
        return potionBrewing;
    }

    /** The server's recipes, which the host fills from the data's recipe files; every server level hands them out. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    // --- levels ---

    /** Adds a level the host made, as the server's own level creation does: it is kept by key and LevelEvent.Load is posted. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        // This stub returns a fresh copy on each call, so a level added during a tick waits for
        // the next tick; Minecraft returns a live view of its level map.
        return new ArrayList<>(levels.values());
    }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    /**
     * Does nothing in this stub, since getAllLevels already copies the map on every call;
     * NeoForge's server uses it to mark its cached level list for rebuilding.
     */
    public void markWorldsDirty() {
    }

    public GameRules getGameRules() {
        return overworld().getGameRules();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    // --- players, profiles, permissions ---

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** There is no session server to reach here: none. */
    public MinecraftSessionService getSessionService() {
        return null;
    }

    /** There is no profile server to reach here: none. */
    public GameProfileRepository getProfileRepository() {
        return null;
    }

    public int getOperatorUserPermissionLevel() {
        // Fixed at 4 in this stub; Minecraft's dedicated server reads this level from its server
        // properties.
        return 4;
    }

    public int getProfilePermissions(GameProfile profile) {
        // Every op gets the server's operator level here; Minecraft first uses the level stored in
        // that player's ops list entry.
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    // --- commands ---

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        Vec3 at = level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos());
        return new CommandSourceStack(this, at, Vec2.ZERO, level, getOperatorUserPermissionLevel(), "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    // --- tasks ---

    /** Queues a runnable; queued runnables run at the start of the next tick (a TickTask once its tick is reached). */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    @Override
    public void execute(Runnable task) {
        // Always queues in this stub, even on the server's own thread, and submit does the same;
        // Minecraft runs such a task at once on that thread.
        tell(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tell(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    private void runPendingTasks() {
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Runnable> it = pendingTasks.iterator(); it.hasNext(); ) {
            Runnable task = it.next();
            // A TickTask that is not yet due is skipped here while later tasks run past it;
            // Minecraft works through its queue in order, stops at the first task not yet allowed,
            // and does so between ticks.
            if (!(task instanceof TickTask tick) || tick.getTick() <= tickCount) {
                due.add(task);
                it.remove();
            }
        }
        for (Runnable task : due) {
            task.run();
        }
    }

    // --- ticking ---

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: tasks, then each level (game time, entities) inside the NeoForge tick events. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        ++tickCount;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        runPendingTasks();
        // Only the levels tick here; Minecraft's server tick also ticks connections and the player
        // list and autosaves at intervals.
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public void tick() {
        tickServer(() -> true);
    }
}
