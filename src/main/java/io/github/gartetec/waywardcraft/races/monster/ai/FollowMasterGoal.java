/*
 * Moves a pathfinding mob toward the living server player stored as its master in MonsterMobAI.
 * The mob stays put while its stay flag is set. canUse looks the master up and caches it once the
 * mob is at least startDistance away. canContinueToUse and tick then use that cached player until
 * stop clears it.
 */
package io.github.gartetec.waywardcraft.races.monster.ai;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps a monster mob near its master. Idles while no master is online or the
 * mob is told to stay.
 */
public class FollowMasterGoal extends Goal {

    private final PathfinderMob mob;
    private final double speed;
    /**
     * The start range is wider than the stop range (6 and 2.5 from MonsterMobAI), so the mob
     * doesn't flicker between following and idling at one edge.
     */
    private final float startDistance;
    private final float stopDistance;

    private Player master;
    private int timeToRecalc;

    public FollowMasterGoal(PathfinderMob mob, double speed, float startDistance, float stopDistance) {
        this.mob = mob;
        this.speed = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private Player findMaster() {
        UUID id = MonsterMobAI.masterOf(this.mob);
        if (id == null) return null;
        Player p = this.mob.level().getPlayerByUUID(id);
        return (p instanceof ServerPlayer sp && sp.isAlive()) ? sp : null;
    }

    @Override
    public boolean canUse() {
        if (MonsterMobAI.shouldStay(this.mob)) return false;
        Player p = this.findMaster();
        if (p == null || p.isSpectator()) return false;
        // Squared distances avoid a square root: with startDistance 6, the mob must be at least 36
        // squared units, or 6 blocks, away.
        if (this.mob.distanceToSqr(p) < this.startDistance * this.startDistance) return false;
        this.master = p;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (MonsterMobAI.shouldStay(this.mob) || this.master == null || !this.master.isAlive()) return false;
        return this.mob.distanceToSqr(this.master) > this.stopDistance * this.stopDistance
                && !this.mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        this.timeToRecalc = 0;
    }

    @Override
    public void stop() {
        this.master = null;
        this.mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (this.master == null) return;
        this.mob.getLookControl().setLookAt(this.master, 10.0F, this.mob.getMaxHeadXRot());
        // Pre-decrement: start sets 0, so the first tick yields -1 and repaths at once.
        if (--this.timeToRecalc > 0) return;
        this.timeToRecalc = this.adjustedTickDelay(10);

        // Far behind in the same level: blink to the master.
        if (this.mob.distanceToSqr(this.master) > 400.0 && this.mob.level() == this.master.level()) {
            // 400 is 20 blocks squared. nextInt(5) - 2 gives an offset of -2 to 2 on X and Z; Y is
            // the master's own.
            this.mob.teleportTo(this.master.getX() + this.mob.getRandom().nextInt(5) - 2.0,
                    this.master.getY(),
                    this.master.getZ() + this.mob.getRandom().nextInt(5) - 2.0);
            this.mob.getNavigation().stop();
            return;
        }
        this.mob.getNavigation().moveTo(this.master, this.speed);
    }
}
