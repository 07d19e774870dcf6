// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what WaywardCraft uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player {
    /** The part of the persistent data that a respawned player keeps (NeoForge's convention). */
    private static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats;
    private ClientInformation clientInformation;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean isChangingDimension;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        this.stats = server.getPlayerList().getPlayerStats(this);
        this.advancements = server.getPlayerList().getPlayerAdvancements(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // --- ticking ---

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        stats.increment(this, Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // --- messages: kept on the connection for the host to read ---

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.sendSystemMessage(message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    // --- menus: the server menu is built by Player; the client is handed what it needs to open its own ---

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        OptionalInt id = super.openMenu(provider, extraData);
        if (id.isEmpty()) return id;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, containerMenu));
        if (connection != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraData.accept(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            connection.openScreen(new ServerGamePacketListenerImpl.OpenScreen(id.getAsInt(), containerMenu.getType(), provider.getDisplayName(), data));
        }
        return id;
    }

    /** Closing a menu: as the host's doCloseContainer, the menu is removed and NeoForge's Close event posted. */
    @Override
    public void closeContainer() {
        net.minecraft.world.inventory.AbstractContainerMenu menu = containerMenu;
        super.closeContainer();
        if (menu != null && menu != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
    }

    // --- game mode and permissions ---

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isCreative() {
        return gameMode != null && gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode != null && gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
        setMainArm(information.mainHand());
    }

    // --- respawn point ---

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    /**
     * Unlike NeoForge's ServerPlayer, no PlayerSetSpawnEvent is posted, so no listener can cancel
     * or change the new respawn point.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnDimension = Level.OVERWORLD;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        if (sendMessage && !(pos.equals(respawnPosition) && dimension.equals(respawnDimension))) {
            sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** Copies what a respawned player keeps from the one it replaces, then posts PlayerEvent.Clone. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        this.gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        this.respawnDimension = old.respawnDimension;
        this.respawnPosition = old.respawnPosition;
        this.respawnAngle = old.respawnAngle;
        this.respawnForced = old.respawnForced;
        this.clientInformation = old.clientInformation;
        // Unlike Minecraft, the ender chest, recipe book, enchantment seed and last death location
        // are not carried over from the old player.
        boolean keepItems = keepEverything || old.isSpectator()
                || serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        if (keepItems) {
            getInventory().replaceWith(old.getInventory());
            this.experienceLevel = old.experienceLevel;
            this.totalExperience = old.totalExperience;
            this.experienceProgress = old.experienceProgress;
        }
        if (keepEverything) setHealth(old.getHealth());
        copyAttachmentsFrom(old, registryAccess(), !keepEverything);
        if (old.getPersistentData().contains(PERSISTED_NBT_TAG)) {
            getPersistentData().put(PERSISTED_NBT_TAG, old.getPersistentData().get(PERSISTED_NBT_TAG).copy());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }

    // --- moving between levels ---

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level == level()) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
        } else {
            changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
        }
    }

    @Override
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) return null;
        ServerLevel target = transition.newLevel();
        ServerLevel from = serverLevel();
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) return null;
        if (target == from) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        // Unlike Minecraft, no respawn or level packets go to the client, and the
        // changed-dimension advancement trigger does not fire. Only the entity moves between
        // levels.
        isChangingDimension = true;
        stopRiding();
        from.removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(target);
        gameMode.setLevel(target);
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        target.addDuringTeleport(this);
        transition.postDimensionTransition().onTransition(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
        return this;
    }

    @Override
    public boolean isChangingDimension() {
        return isChangingDimension;
    }

    public void hasChangedDimension() {
        isChangingDimension = false;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        // Unlike Minecraft, only the flag is set: passengers are not ejected and a sleeping player
        // is not woken.
        this.disconnected = true;
    }

    /** The saved data also names the level the player is in, so its next login puts it back there. */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike Minecraft, the game mode, the respawn point and the other player fields are not
        // written here.
        tag.putString("Dimension", level().dimension().location().toString());
    }
}
