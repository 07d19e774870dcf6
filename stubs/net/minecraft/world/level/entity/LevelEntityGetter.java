// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter: only what WaywardCraft uses.
package net.minecraft.world.level.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface LevelEntityGetter<T> {
    @Nullable
    T get(int id);

    @Nullable
    T get(UUID uuid);

    Iterable<T> getAll();
}
