package io.github.gartetec.waywardcraft.spell;

import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * <b>Servitude</b>: a mob under {@link WaywardEffects#SERVITUDE} <em>aids its
 * master</em> for as long as the effect holds.
 *
 * <p>The master is stored on the mob's persistent data, but that stored UUID is
 * only a claim: every query re-checks the live effect, so a servant whose effect
 * has run out acts like any other mob.
 *
 * <h3>1. Rallying</h3>
 * When a living entity hurts another, the nearby servants of each turn on the
 * other.
 *
 * <h3>2. Hunting</h3>
 * Servants also run a {@link ServantTargetGoal} that picks up the master's
 * recent fight, attacker first, then the master's own victim.
 */
public final class ServitudeSystem {
    private ServitudeSystem() {}

    /**
     * Who holds a mob in servitude, on its persistent data. A claim, never
     * self-proof — readers must verify {@link WaywardEffects#SERVITUDE}.
     */
    public static final String MASTER_KEY = "waywardcraft:servant_master";

    /** How far from the master servants are rallied. */
    private static final double RALLY_RADIUS = 30.0D;

    public static void init() {
        // Registers the class, so only its static @SubscribeEvent methods receive events.
        NeoForge.EVENT_BUS.register(ServitudeSystem.class);
    }

    /**
     * The live servitude claim on {@code servant}, or {@code null} if it serves
     * no one. Re-checks the effect so a lapsed claim never reads as a living
     * servant.
     */
    public static UUID masterOf(LivingEntity servant) {
        // Both the effect and the stored UUID are required. Either one alone gives null.
        return servant.hasEffect(WaywardEffects.SERVITUDE)
                && servant.getPersistentData().hasUUID(MASTER_KEY)
                ? servant.getPersistentData().getUUID(MASTER_KEY) : null;
    }

    /**
     * One living entity hurts another: the victim's servants turn on the
     * attacker, and the attacker's servants turn on the victim. Uses
     * {@link LivingIncomingDamageEvent} because it needs the source entity.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        Entity source = event.getSource().getEntity();
        // Damage without a living source entity, and self-inflicted damage, rally nobody.
        if (!(source instanceof LivingEntity attacker) || attacker == event.getEntity()) return;
        rally(level, event.getEntity(), attacker);
        // Rallies run both ways: the victim's servants on the attacker, and the attacker's
        // servants on the victim.
        rally(level, attacker, event.getEntity());
    }

    /** Turn every one of {@code master}'s servants on {@code enemy}. */
    private static void rally(ServerLevel level, LivingEntity master, LivingEntity enemy) {
        // A dead enemy draws no servants.
        if (!enemy.isAlive()) return;
        // Searches 30 blocks out on every side of the master's box. The enemy itself and dead mobs
        // are never picked.
        for (Mob servant : level.getEntitiesOfClass(Mob.class,
                master.getBoundingBox().inflate(RALLY_RADIUS),
                m -> m != enemy && m.isAlive() && master.getUUID().equals(masterOf(m)))) {
            // Never turn on a fellow servant of the same master.
            if (master.getUUID().equals(masterOf(enemy))) {
                continue;
            }
            servant.setTarget(enemy);
        }
    }

    /**
     * When Servitude lands on a pathfinding mob, gives it a melee attack goal if
     * it has none, and the servant target goal if it lacks one.
     */
    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (event.getEffectInstance().getEffect() != WaywardEffects.SERVITUDE) return;
        if (!(event.getEntity() instanceof PathfinderMob mob) || mob.level().isClientSide()) return;
        // A mob that already has a melee goal keeps its own instead of getting a second one.
        if (mob.goalSelector.getAvailableGoals().stream().noneMatch(g -> g.getGoal() instanceof MeleeAttackGoal)) {
            mob.goalSelector.addGoal(2, new ServantAttackGoal(mob));
        }
        // Checked so that re-applying Servitude does not stack duplicate target goals.
        if (mob.targetSelector.getAvailableGoals().stream().noneMatch(g -> g.getGoal() instanceof ServantTargetGoal)) {
            mob.targetSelector.addGoal(1, new ServantTargetGoal(mob));
        }
    }

    /**
     * The servant's arms: a melee goal that only runs while the mob serves a
     * live master.
     */
    public static class ServantAttackGoal extends MeleeAttackGoal {
        public ServantAttackGoal(PathfinderMob mob) {
            // Speed 1.2, and the servant keeps chasing even when it loses sight of the target.
            super(mob, 1.2D, true);
        }

        @Override
        public boolean canUse() {
            // The goal only runs while the claim is live, so a lapsed servant stops attacking for
            // its old master.
            return ServitudeSystem.masterOf(this.mob) != null && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return ServitudeSystem.masterOf(this.mob) != null && super.canContinueToUse();
        }
    }

    /**
     * The servant's instinct: pick up the fight the master is already in.
     *
     * <p>Uses the master's {@code getLastHurtByMob}, or failing that
     * {@code getLastHurtMob}, as long as that fight is no older than 200 ticks.
     */
    public static class ServantTargetGoal extends TargetGoal {
        private final Mob servant;
        private LivingEntity found;

        public ServantTargetGoal(Mob servant) {
            // The servant need not see the enemy to take it as a target.
            super(servant, /*mustSee=*/false);
            this.servant = servant;
            // Claims only the TARGET flag, so movement and attack goals can run alongside it.
            this.setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            UUID masterId = ServitudeSystem.masterOf(this.servant);
            if (masterId == null || !(this.servant.level() instanceof ServerLevel level)) return false;
            // The master must be loaded in this same level. Otherwise there is no fight to pick
            // up.
            if (!(level.getEntity(masterId) instanceof LivingEntity master)) return false;

            // The master's most recent combatant, attacker-first; only a fight
            // within the last 200 ticks counts.
            LivingEntity enemy = master.getLastHurtByMob();
            if (enemy == null || !enemy.isAlive()
                    || master.getLastHurtByMobTimestamp() + 200 < master.tickCount) {
                enemy = master.getLastHurtMob();
                if (enemy == null || master.getLastHurtMobTimestamp() + 200 < master.tickCount) {
                    return false;
                }
            }
            // Not this servant, alive, and not a fellow servant of the same master.
            if (enemy == this.servant || !enemy.isAlive()
                    || masterId.equals(ServitudeSystem.masterOf(enemy))) {
                return false;
            }
            this.found = enemy;
            return true;
        }

        @Override
        public void start() {
            // Hands the enemy found in canUse to the mob. found is only refreshed when canUse
            // succeeds.
            this.servant.setTarget(this.found);
            super.start();
        }
    }
}
