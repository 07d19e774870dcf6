/*
 * Drives a construct's behaviour from its orders, which every goal re-reads through c.orders() on
 * each check, so changed orders take effect at the next evaluation. The static allegiance helpers
 * combine the master's UUID with the allies and enemies string lists, and wouldFight layers the
 * stance on top of them. The movement goals (Pause, Follow, Guard, Patrol, Wander) each gate on
 * one order mode, and all but Pause give way while getTarget() is set. The targeting goals
 * (Defend, Assist, Retaliate, Seek) call setTarget, and each of the first three stores a hurt
 * timestamp in seen so that one hit triggers it only once.
 */
package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;

/**
 * The goals that drive a construct: pause while viewed, follow the master, guard a post,
 * patrol, wander, and pick targets according to the orders' {@link ConstructOrders.Stance}.
 */
public final class ConstructGoals {

    private ConstructGoals() {
    }

    // --- Allegiance --------------------------------------------------------------------------
    //   * the construct itself and its master are allies;
    //   * another construct or pet of the master's is an ally;
    //   * anything on the "allies" list is an ally;
    //   * anything on the "enemies" list that is not an ally is an enemy.

    public static boolean isAlly(ConstructEntity c, Entity e) {
        // The construct is checked first, so it can never become its own target whatever the lists
        // say.
        if (e == c) {
            return true;
        }
        UUID master = c.master();
        // With no master, none of the ownership rules apply and only the allies list can make
        // something an ally.
        if (master != null) {
            if (master.equals(e.getUUID())) {
                return true;                       // the master is never a target
            }
            if (e instanceof ConstructEntity other && master.equals(other.master())) {
                return true;                       // constructs of the same master
            }
            if (e instanceof OwnableEntity pet && master.equals(pet.getOwnerUUID())) {
                return true;                       // vanilla pets that obey the same master
            }
        }
        // The lists only widen allegiance; an entity that is neither owned alongside the construct
        // nor listed is not an ally.
        return listed(c.orders().allies, e);
    }

    /** Anything counted as an ally is never an enemy; otherwise the enemies list decides. */
    public static boolean isEnemy(ConstructEntity c, Entity e) {
        // Because the ally test runs first, an enemies entry of "@players" still spares the master
        // and any player named on the allies list.
        return !isAlly(c, e) && listed(c.orders().enemies, e);
    }

    /** Whether any entry of an allies / enemies list matches the entity. */
    public static boolean listed(List<String> names, Entity e) {
        // Entries are checked in order and the first match returns true; an entry that matches
        // nothing, or cannot be parsed, is skipped rather than failing the whole list.
        for (String raw : names) {
            String n = raw.trim();
            if (n.isEmpty()) {
                continue;
            }
            // Keyword and prefix tests use the lower-cased entry, so "@Players" or "TEAM:red"
            // still match.
            String lower = n.toLowerCase(Locale.ROOT);
            if (lower.equals("@players")) {
                if (e instanceof Player) {
                    return true;
                }
                continue;
            }
            if (lower.equals("@monsters")) {
                if (e instanceof Enemy) {
                    return true;
                }
                continue;
            }
            if (lower.startsWith("team:")) {
                Team t = e.getTeam();
                // The team name is cut from the trimmed, original-case entry and compared ignoring
                // case, so "team:Red" matches a team named "red".
                if (t != null && t.getName().equalsIgnoreCase(n.substring(5))) {
                    return true;
                }
                continue;
            }
            // A leading "#" names an entity-type tag, such as "#minecraft:raiders"; if tryParse
            // returns null the entry matches nothing.
            if (n.startsWith("#")) {
                ResourceLocation rl = ResourceLocation.tryParse(n.substring(1));
                if (rl != null && e.getType().is(TagKey.create(Registries.ENTITY_TYPE, rl))) {
                    return true;
                }
                continue;
            }
            // Any other entry containing a colon is read as an entity type id; it is parsed
            // lower-cased, so "Minecraft:Zombie" compares equal to minecraft:zombie.
            if (n.contains(":")) {
                ResourceLocation rl = ResourceLocation.tryParse(lower);
                if (rl != null && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(rl)) {
                    return true;
                }
                continue;
            }
            // A bare word is taken as a player name, compared ignoring case; non-player entities
            // never match it.
            if (e instanceof Player p && p.getGameProfile().getName().equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }

    /** Whether these orders permit attacking the given entity at all. */
    public static boolean wouldFight(ConstructEntity c, LivingEntity e) {
        // Dead entities, armor stands and allies are excluded before the stance is looked at, so
        // no stance can override these rules.
        if (!e.isAlive() || e instanceof ArmorStand || isAlly(c, e)) {
            return false;
        }
        // Creative and spectator players are spared even under RELENTLESS.
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // The stances widen in steps: PASSIVE fights nothing, DEFENSIVE fights only list enemies,
        // AGGRESSIVE adds every mob implementing Enemy, and RELENTLESS fights any living entity
        // still left.
        return switch (c.orders().stance) {
            case PASSIVE -> false;
            case DEFENSIVE -> isEnemy(c, e);
            case AGGRESSIVE -> e instanceof Enemy || isEnemy(c, e);
            case RELENTLESS -> true;
        };
    }

    // --- Hold still while being looked over -----------------------------------------------------

    public static final class Pause extends Goal {
        private final ConstructEntity c;

        public Pause(ConstructEntity c) {
            this.c = c;
            // Claiming MOVE and LOOK keeps other goals that need those flags from running while
            // the construct is paused.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return c.isPaused();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // The look-at and the navigation stop must be refreshed every tick to keep the
            // construct still and facing its viewer.
            return true;
        }

        @Override
        public void start() {
            c.getNavigation().stop();
        }

        @Override
        public void tick() {
            // Navigation is stopped on every tick, not only in start, so any path issued elsewhere
            // while paused is cancelled right away.
            c.getNavigation().stop();
            c.setSprinting(false);
            Player v = c.viewer();
            if (v != null) {
                c.getLookControl().setLookAt(v, 30.0F, 30.0F);
            }
            c.brain().setStatus("Waiting while you look it over");
        }
    }

    // --- Follow the master --------------------------------------------------------------------

    public static final class Follow extends Goal {
        private final ConstructEntity c;
        private @Nullable Player target;
        /**
         * Countdown to the next path request; it starts at 0, so the first tick paths at once, and
         * it is not reset in stop.
         */
        private int repath;

        public Follow(ConstructEntity c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (c.orders().mode != ConstructOrders.Mode.FOLLOW || c.getTarget() != null) {
                return false;
            }
            Player p = c.masterPlayer();
            // Following only starts beyond 6 blocks but continues until within 2.5, so the
            // construct does not start and stop at the edge of a single radius.
            if (p == null || p.isSpectator() || c.distanceToSqr(p) < 6.0 * 6.0) {
                return false;
            }
            target = p;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // A dimension change, the master's death, a switch away from FOLLOW or a new combat
            // target ends the goal.
            return target != null && c.orders().mode == ConstructOrders.Mode.FOLLOW
                    && target.isAlive() && target.level() == c.level()
                    && c.distanceToSqr(target) > 2.5 * 2.5
                    && c.getTarget() == null;
        }

        @Override
        public void stop() {
            target = null;
            c.getNavigation().stop();
        }

        @Override
        public void tick() {
            if (target == null) {
                return;
            }
            c.getLookControl().setLookAt(target, 10.0F, c.getMaxHeadXRot());
            double d = c.distanceToSqr(target);
            // The sprint wish is updated on every tick, before the repath countdown, so it tracks
            // distance (beyond 8 blocks) and the master's sprinting without delay.
            c.brain().wantSprint(d > 8.0 * 8.0 || target.isSprinting());
            // A new path is requested only every 10 ticks: with repath at 0, the decrement gives
            // -1, so pathing runs and the counter is reset.
            if (--repath > 0) {
                return;
            }
            repath = 10;
            // Beyond 24 blocks (576 squared), walking is abandoned and the construct teleports to
            // the master's feet.
            if (d > 24.0 * 24.0) {
                // Fell far behind: snap to heel.
                c.teleportTo(target.getX(), target.getY(), target.getZ());
                c.getNavigation().stop();
            } else {
                c.getNavigation().moveTo(target, 1.1);
            }
        }
    }

    // --- Guard a post ----------------------------------------------------------------------

    public static final class Guard extends Goal {
        private final ConstructEntity c;
        private int repath;

        public Guard(ConstructEntity c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // A construct in STAY mode that has a target is left to the targeting goals and does
            // not return to its post.
            return c.orders().mode == ConstructOrders.Mode.STAY && c.getTarget() == null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            BlockPos g = c.orders().guard;
            // With no post set, STAY simply holds position.
            if (g == null) {
                c.getNavigation().stop();
                return;
            }
            // Distance is measured to the bottom centre of the post block, and within 1.5 blocks
            // counts as arrived.
            double d = c.position().distanceToSqr(Vec3.atBottomCenterOf(g));
            if (d < 1.5 * 1.5) {
                c.getNavigation().stop();
                return;
            }
            // Paths are re-issued every 20 ticks, so the construct recovers if it is pushed off
            // the path.
            if (--repath <= 0) {
                repath = 20;
                c.getNavigation().moveTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5, 1.0);
            }
        }
    }

    // --- Patrol a circuit --------------------------------------------------------------------

    public static final class Patrol extends Goal {
        private final ConstructEntity c;
        /**
         * Index of the next patrol point, kept across runs so an interrupted patrol resumes at the
         * same point.
         */
        private int index;
        /**
         * Ticks left to stand at a point just finished before leaving for the next.
         */
        private int rest;
        /**
         * The current leg's action, kept across ticks until its tick reports true.
         */
        private @Nullable Actions.GoTo leg;

        public Patrol(ConstructEntity c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return c.orders().mode == ConstructOrders.Mode.PATROL
                    && !c.orders().patrol.isEmpty() && c.getTarget() == null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            List<BlockPos> points = c.orders().patrol;
            if (points.isEmpty()) {
                return;
            }
            // The patrol list can shrink while the goal runs, so an index past the end wraps to
            // the first point.
            if (index >= points.size()) {
                index = 0;
            }
            BlockPos p = points.get(index);
            c.brain().setStatus("Patrolling: point " + (index + 1) + " of " + points.size());
            if (rest > 0) {
                rest--;
                return;
            }
            if (leg == null) {
                leg = new Actions.GoTo(p, 1.8, false);
            }
            // When the leg finishes, the index advances cyclically; with three points it visits 0,
            // 1, 2, 0, and then rests 20 ticks.
            if (leg.tick(c)) {
                leg = null;
                index = (index + 1) % points.size();
                rest = 20;
            }
        }
    }

    // --- Wander a work area ----------------------------------------------------------------------

    public static final class Wander extends Goal {
        private final ConstructEntity c;
        private int wait;

        public Wander(ConstructEntity c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return c.orders().mode == ConstructOrders.Mode.WANDER && c.getTarget() == null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // No new spot is picked while a path is running or the wait has not run out.
            if (c.getNavigation().isInProgress() || --wait > 0) {
                return;
            }
            // The pause between picks is 60 to 159 ticks.
            wait = 60 + c.getRandom().nextInt(100);
            ConstructOrders.Area a = c.orders().area("work");
            BlockPos centre = a != null ? a.centre() : c.blockPosition();
            // The radius is half the area's width plus one; an area from x 0 to x 10 gives 6, so
            // the offset runs from -6 to 6. With no work area, a radius of 8 around the
            // construct's own position is used.
            int rx = a != null ? (a.max().getX() - a.min().getX()) / 2 + 1 : 8;
            int rz = a != null ? (a.max().getZ() - a.min().getZ()) / 2 + 1 : 8;
            BlockPos pick = centre.offset(c.getRandom().nextInt(rx * 2 + 1) - rx, 0,
                    c.getRandom().nextInt(rz * 2 + 1) - rz);
            BlockPos spot = Actions.standingNear((ServerLevel) c.level(), pick, 3);
            // The spot is used only if it lies inside the work area grown by one block; otherwise
            // this round is skipped and the construct waits again.
            if (spot != null && (a == null || a.box().inflate(1).contains(Vec3.atCenterOf(spot)))) {
                c.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.8);
            }
            c.brain().setStatus("Wandering");
        }
    }

    // --- Defend the master ------------------------------------------------------------------------

    /** Targets whatever last hurt the master, unless the stance is passive. */
    public static final class Defend extends TargetGoal {
        private final ConstructEntity c;
        private @Nullable LivingEntity attacker;
        private int seen;

        public Defend(ConstructEntity c) {
            // Passing false means the target need not stay in sight for the goal to keep it.
            super(c, false);
            this.c = c;
        }

        @Override
        public boolean canUse() {
            if (c.orders().stance == ConstructOrders.Stance.PASSIVE) {
                return false;
            }
            Player p = c.masterPlayer();
            // The master must be in the same level and within 32 blocks; otherwise there is
            // nothing to defend.
            if (p == null || p.level() != c.level() || p.distanceToSqr(c) > 32.0 * 32.0) {
                return false;
            }
            attacker = p.getLastHurtByMob();
            // seen holds the timestamp of the hit already answered, so the same attack does not
            // re-trigger once the target is lost or cleared.
            return attacker != null && p.getLastHurtByMobTimestamp() != seen
                    && canAttack(attacker, TargetingConditions.DEFAULT)
                    && !isAlly(c, attacker);
        }

        @Override
        public void start() {
            c.setTarget(attacker);
            Player p = c.masterPlayer();
            if (p != null) {
                // The timestamp is stored at start, when the target is taken, not when it is
                // merely found in canUse.
                seen = p.getLastHurtByMobTimestamp();
            }
            super.start();
        }
    }

    // --- Assist the master's swing ----------------------------------------------------------------

    /** If the master hits something, so does the construct (any stance but passive). */
    public static final class Assist extends TargetGoal {
        private final ConstructEntity c;
        private @Nullable LivingEntity victim;
        private int seen;

        public Assist(ConstructEntity c) {
            super(c, false);
            this.c = c;
        }

        @Override
        public boolean canUse() {
            if (c.orders().stance == ConstructOrders.Stance.PASSIVE) {
                return false;
            }
            Player p = c.masterPlayer();
            if (p == null || p.level() != c.level() || p.distanceToSqr(c) > 32.0 * 32.0) {
                return false;
            }
            // Uses the mob the master last hurt, rather than the one that last hurt the master.
            victim = p.getLastHurtMob();
            return victim != null && p.getLastHurtMobTimestamp() != seen
                    && canAttack(victim, TargetingConditions.DEFAULT)
                    && !isAlly(c, victim);
        }

        @Override
        public void start() {
            c.setTarget(victim);
            Player p = c.masterPlayer();
            if (p != null) {
                seen = p.getLastHurtMobTimestamp();
            }
            super.start();
        }
    }

    // --- Retaliate against whatever hurt the construct ----------------------------------------------

    public static final class Retaliate extends TargetGoal {
        private final ConstructEntity c;
        private int seen;

        public Retaliate(ConstructEntity c) {
            super(c, false);
            this.c = c;
        }

        @Override
        public boolean canUse() {
            if (c.orders().stance == ConstructOrders.Stance.PASSIVE) {
                return false;
            }
            LivingEntity by = c.getLastHurtByMob();
            return by != null && c.getLastHurtByMobTimestamp() != seen
                    && canAttack(by, TargetingConditions.DEFAULT)
                    && !isAlly(c, by);
        }

        @Override
        public void start() {
            // The attacker is read again instead of being cached from canUse.
            c.setTarget(c.getLastHurtByMob());
            seen = c.getLastHurtByMobTimestamp();
            super.start();
        }
    }

    // --- Go looking (non-passive stances) -----------------------------------------------------------

    public static final class Seek extends TargetGoal {
        private final ConstructEntity c;
        private @Nullable LivingEntity found;
        private int cooldown;

        public Seek(ConstructEntity c) {
            // Passing true means targets found by scanning must stay in sight to be kept.
            super(c, true);
            this.c = c;
        }

        @Override
        public boolean canUse() {
            ConstructOrders.Stance s = c.orders().stance;
            // The cooldown is decremented before any other check, so the area scan runs at most
            // once every 10 calls, whatever the stance.
            if (--cooldown > 0) {
                return false;
            }
            cooldown = 10;
            if (s == ConstructOrders.Stance.PASSIVE) {
                return false;
            }
            // The base range of 16 blocks grows with the "sight" perk; the box reaches that far
            // horizontally but only 6 blocks up and down.
            double range = 16 + ConstructSkillTrees.perk(c, "sight");
            AABB box = c.getBoundingBox().inflate(range, 6, range);
            found = null;
            double best = Double.MAX_VALUE;
            // Of the candidates that pass wouldFight, canAttack and line of sight, the nearest by
            // squared distance is kept.
            for (LivingEntity e : c.level().getEntitiesOfClass(LivingEntity.class, box,
                    living -> living != c)) {
                if (wouldFight(c, e) && canAttack(e, TargetingConditions.DEFAULT)
                        && c.getSensing().hasLineOfSight(e)) {
                    double d = c.distanceToSqr(e);
                    if (d < best) {
                        best = d;
                        found = e;
                    }
                }
            }
            return found != null;
        }

        @Override
        public void start() {
            c.setTarget(found);
            super.start();
        }
    }
}
