// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Plain navigation: a path is the straight line of block positions to the target, walked node by node. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected boolean canFloat;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public boolean canFloat() { return canFloat; }
    public void setMaxVisitedNodesMultiplier(float m) { this.maxVisitedNodesMultiplier = m; }

    protected int maxDistance() { return (int) (64 * maxVisitedNodesMultiplier); }

    /**
     * Minecraft runs a block-aware search, so paths can bend or fail; here no block is checked,
     * null comes only beyond maxDistance() + 16 (80 at the default multiplier), and reached just
     * compares straight distance with accuracy + 1.
     */
    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        Vec3 from = mob.position();
        double dx = target.getX() + 0.5 - from.x, dy = target.getY() - from.y, dz = target.getZ() + 0.5 - from.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > maxDistance() + 16) return null;
        List<Node> nodes = new ArrayList<>();
        int steps = Math.max(1, (int) Math.ceil(len));
        BlockPos last = null;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos p = BlockPos.containing(from.x + dx * t, from.y + dy * t, from.z + dz * t);
            if (i == steps) p = target;
            if (!p.equals(last)) nodes.add(new Node(p.getX(), p.getY(), p.getZ()));
            last = p;
        }
        return new Path(nodes, target, len <= accuracy + 1);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        return p != null && moveTo(p, speed);
    }

    /**
     * Minecraft returns false for a path that is already done and trims it first; this stub takes
     * any non-null path.
     */
    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    @Nullable public Path getPath() { return path; }

    public boolean isDone() { return path == null || path.isDone(); }

    public boolean isInProgress() { return !isDone(); }

    public void stop() { this.path = null; }

    public void tick() {
        if (isDone()) return;
        BlockPos next = path.getNextNodePos();
        double reach = Math.max(0.5, mob.getBbWidth() * 0.75);
        double dx = next.getX() + 0.5 - mob.getX();
        double dz = next.getZ() + 0.5 - mob.getZ();
        double dy = next.getY() - mob.getY();
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.0) {
            path.advance();
            if (path.isDone()) return;
            next = path.getNextNodePos();
        }
        mob.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, speedModifier);
    }
}
