// Stand-in for Minecraft's net.minecraft.world.level.EntityGetter: only what WaywardCraft uses.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(clazz), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, e -> !e.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> predicate) {
        Player best = null;
        double bestD = -1.0;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (bestD == -1.0 || d < bestD)) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeToo) {
        Predicate<Entity> p = e -> !e.isSpectator() && (!creativeToo || !(e instanceof Player pl && pl.isCreative()));
        return getNearestPlayer(x, y, z, distance, p);
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }
}
