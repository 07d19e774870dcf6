package io.github.gartetec.waywardcraft.entity.ai;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.mob.MobCombatBrain;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * GOAL — a mob uses its powers on its own, where they fit.
 *
 * The combat logic lives in {@link MobCombatBrain}. This subclass adds only
 * waywardcraft-specific policy: a possessed mob does not use it, and the
 * global config gates it.
 */
public class MobPowerGoal extends MobCombatBrain {

    public MobPowerGoal(Mob mob, int restTicks) {
        super(mob, restTicks);
    }

    /** The cheap precondition a goal registrar checks before adding it. */
    public static boolean hasPowers(LivingEntity entity) {
        // It only delegates, so registrars can stay within this package's API.
        return MobCombatBrain.hasPowers(entity);
    }

    @Override
    public boolean canUse() {
        // A possessed mob never runs this goal on its own, even when the base conditions pass.
        return super.canUse() && PossessionAPI.getPossessorOf(mob) == null;
    }

    /**
     * This is the config switch for whether powers may be used at all.
     */
    protected boolean powersAllowed() {
        return WaywardConfig.humansUseCombatPowers();
    }

    /**
     * This logs each use for debugging only and has no effect on behaviour.
     */
    protected void onUsed(SupernaturalAbilityInstance inst, LivingEntity target, boolean success) {
        WaywardDebug.log(WaywardDebug.SPECIES, "{} used {} on {}: {}",
                mob.getName().getString(),
                inst.getAbilityId(), target.getName().getString(), success);
    }
}
