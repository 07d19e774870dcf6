// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed @-selector, player name or UUID, resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class EntitySelector {
    /** How matches are ordered before the limit is applied. */
    public enum Order { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean worldLimited;
    private final Predicate<Entity> predicate;
    private final Double minDistance;
    private final Double maxDistance;
    private final Order order;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final boolean usesSelector;

    public EntitySelector(int maxResults, boolean includesEntities, boolean worldLimited, Predicate<Entity> predicate,
                          Double minDistance, Double maxDistance, Order order, boolean currentEntity,
                          String playerName, UUID entityUUID, boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.worldLimited = worldLimited;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    public boolean usesSelector() {
        return usesSelector;
    }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    private boolean matches(Entity e, Vec3 origin) {
        if (!predicate.test(e)) return false;
        double d2 = e.distanceToSqr(origin);
        if (minDistance != null && d2 < minDistance * minDistance) return false;
        return maxDistance == null || d2 <= maxDistance * maxDistance;
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 origin, List<T> found) {
        switch (order) {
            case NEAREST -> found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
            case FURTHEST -> found.sort(Comparator.comparingDouble((T e) -> e.distanceToSqr(origin)).reversed());
            case RANDOM -> Collections.shuffle(found);
            default -> { }
        }
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return findPlayers(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels())
                for (Entity e : level.getAllEntities()) if (entityUUID.equals(e.getUUID())) return List.of(e);
            return List.of();
        }
        // The origin here is always the source's position, while Minecraft lets a selector's x, y
        // and z arguments move it.
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && matches(self, origin) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        BiConsumer<ServerLevel, List<Entity>> collect = (level, out) -> {
            for (Entity e : level.getAllEntities()) if (matches(e, origin)) out.add(e);
        };
        if (worldLimited) {
            collect.accept(source.getLevel(), found);
        } else {
            for (ServerLevel level : source.getServer().getAllLevels()) collect.accept(level, found);
        }
        return sortAndLimit(origin, found);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer self && matches(self, origin) ? List.of(self) : List.of();
        }
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (worldLimited && player.level() != source.getLevel()) continue;
            if (matches(player, origin)) found.add(player);
        }
        return sortAndLimit(origin, found);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
