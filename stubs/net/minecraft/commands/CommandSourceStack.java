// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, and with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source == null ? CommandSource.NULL : source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** Placed at the entity (with its rotation) when there is one, else at the level's spawn point. */
    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this(source,
                entity != null ? entity.position() : level != null ? Vec3.atLowerCornerOf(level.getSharedSpawnPos()) : Vec3.ZERO,
                entity != null ? new Vec2(entity.getXRot(), entity.getYRot()) : Vec2.ZERO,
                level, permissionLevel, textName, displayName, server, entity);
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    @Override
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** Tells the source, and with {@code allowLogging} also the other operators and the server log. */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        // No silent mode exists in this stub, while Minecraft's silenced stacks send neither
        // message here nor in sendFailure.
        boolean tell = source.acceptsSuccess();
        boolean inform = allowLogging && source.shouldInformAdmins();
        if (!tell && !inform) return;
        Component message = messageSupplier.get();
        if (tell) source.sendSystemMessage(message);
        if (inform) broadcastToAdmins(message);
    }

    private void broadcastToAdmins(Component message) {
        if (server == null) return;
        // This stub builds a literal line from the text name, while Minecraft uses the translated
        // admin chat line with the display name.
        Component line = Component.literal("[" + textName + ": " + message.getString() + "]")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        // No game rules are checked here, while Minecraft tells operators only with
        // sendCommandFeedback on and writes to the server only with logAdminCommands on.
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (player != source && player != entity && server.getPlayerList().isOp(player.getGameProfile())) player.sendSystemMessage(line);
        if (source != server) server.sendSystemMessage(line);
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        if (server != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) names.add(player.getGameProfile().getName());
        return names;
    }
}
