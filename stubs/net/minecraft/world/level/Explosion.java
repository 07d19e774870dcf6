// Stand-in for Minecraft's net.minecraft.world.level.Explosion: only what WaywardCraft uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Plain blast: blocks weaker than the blast inside its radius go, entities near it are hurt by distance. */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /**
     * Unlike Minecraft's random ray casting, blocks here fall by distance and resistance alone,
     * and entities are hurt with no exposure check and no knockback.
     */
    public void explode() {
        if (blockInteraction != BlockInteraction.KEEP && blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
                BlockState s = level.getBlockState(p);
                if (s.isAir() || s.liquid()) continue;
                double d = Math.sqrt(p.distToCenterSqr(x, y, z));
                if (d > radius) continue;
                float power = radius * (1.0F - (float) (d / radius)) * 1.3F;
                if (power > (s.getBlock().getExplosionResistance() + 0.3F) * 0.3F) toBlow.add(p.immutable());
            }
        }
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        DamageSource damage = level.damageSources().source(DamageTypes.EXPLOSION, source);
        for (Entity e : level.getEntities(source, box)) {
            double dist = Math.sqrt(e.distanceToSqr(new Vec3(x, y, z))) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            e.hurt(damage, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        // Fire and spawnParticles are ignored, and DESTROY_WITH_DECAY drops nothing here, where
        // Minecraft keeps each drop with a chance of one over the radius and sets fire when fire
        // is on.
        for (BlockPos p : toBlow) level.destroyBlock(p, blockInteraction == BlockInteraction.DESTROY, source);
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public boolean fire() {
        return fire;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
