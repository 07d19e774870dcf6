// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileDeflection: only what WaywardCraft uses.
package net.minecraft.world.entity.projectile;

import org.jetbrains.annotations.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    /**
     * Minecraft also defines reversing and aiming deflections, but this stub has only NONE.
     */
    ProjectileDeflection NONE = (projectile, hit, random) -> {};

    void deflect(Projectile projectile, @Nullable Entity hit, RandomSource random);
}
