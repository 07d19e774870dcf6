// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.mob.MobCombatBrain: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.mob;

import java.util.ArrayList;
import java.util.List;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Lets a mob use its learned combat abilities on its target, through the same hooks as a player's
 * key press (ACTIVATE_ABILITY fires). Between uses it rests for restTicks.
 */
public class MobCombatBrain extends Goal {
    protected final Mob mob;
    private final int restTicks;
    private long nextUse;
    private SupernaturalAbilityInstance holding;
    private LivingEntity holdTarget;

    public MobCombatBrain(Mob mob, int restTicks) {
        this.mob = mob;
        this.restTicks = restTicks;
    }

    /** Whether the entity has any ability it could use in a fight. */
    public static boolean hasPowers(LivingEntity entity) {
        Abilities abilities = CoreAttachments.peek(entity, CoreAttachments.ABILITIES);
        if (abilities == null) return false;
        for (SupernaturalAbilityInstance inst : abilities.getLearnedAbilities().values()) {
            if (inst.getAbility().isCombatUsable(inst, entity)) return true;
        }
        return false;
    }

    /** Overridden to switch powers off (e.g. by config). */
    protected boolean powersAllowed() {
        return true;
    }

    /** Called after each use. */
    protected void onUsed(SupernaturalAbilityInstance inst, LivingEntity target, boolean success) {}

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide() || !mob.isAlive()) return false;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) {
            switchOffToggles();
            return false;
        }
        if (!powersAllowed() || mob.level().getGameTime() < nextUse) return false;
        return !candidates(target).isEmpty();
    }

    @Override
    public boolean canContinueToUse() {
        return holding != null && AbilityAPI.getAbilitiesFrom(mob).isHeld(holding)
                && holdTarget != null && holdTarget.isAlive() && mob.isAlive();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        List<SupernaturalAbilityInstance> list = candidates(target);
        nextUse = mob.level().getGameTime() + restTicks;
        if (list.isEmpty()) return;
        SupernaturalAbilityInstance inst = list.get(mob.getRandom().nextInt(list.size()));
        Abilities abilities = AbilityAPI.getAbilitiesFrom(mob);
        boolean success;
        if (inst.canBeToggled(mob)) {
            success = abilities.toggle(inst, -1, 0);
        } else {
            success = abilities.press(inst, 0, 0);
            if (success && abilities.isHeld(inst) && inst.getAbility().getMaxHeldTime(inst, mob) > 1) {
                holding = inst;
                holdTarget = target;
            } else if (success) {
                abilities.release(inst, 0, 0);
            }
        }
        onUsed(inst, target, success);
    }

    @Override
    public void tick() {
        if (holding != null && holdTarget != null) mob.getLookControl().setLookAt(holdTarget, 30.0F, 30.0F);
    }

    @Override
    public void stop() {
        if (holding != null) {
            Abilities abilities = AbilityAPI.getAbilitiesFrom(mob);
            if (abilities.isPressed(holding)) abilities.release(holding, 0, 0);
        }
        holding = null;
        holdTarget = null;
        nextUse = Math.max(nextUse, mob.level().getGameTime() + restTicks);
    }

    /** Learned combat abilities that fit the range and the situation and may be activated now. */
    private List<SupernaturalAbilityInstance> candidates(LivingEntity target) {
        List<SupernaturalAbilityInstance> out = new ArrayList<>();
        Abilities abilities = CoreAttachments.peek(mob, CoreAttachments.ABILITIES);
        if (abilities == null) return out;
        double dist = mob.distanceTo(target);
        for (SupernaturalAbilityInstance inst : abilities.getLearnedAbilities().values()) {
            SupernaturalAbility a = inst.getAbility();
            if (!a.isCombatUsable(inst, mob)) continue;
            if (inst.canBeToggled(mob) && inst.isToggled()) continue;
            if (dist > a.getCombatRange(inst, mob)) continue;
            switch (a.getCombatRole(inst, mob)) {
                case MOVEMENT -> { if (dist < 4.0) continue; }
                case BUFF -> { if (mob.getHealth() > mob.getMaxHealth() * 0.75f && !inst.canBeToggled(mob)) continue; }
                default -> { }
            }
            if (!a.canActivateAbility(inst, mob) || !a.canAfford(inst, mob)) continue;
            out.add(inst);
        }
        return out;
    }

    /** With no target left, toggled combat abilities are switched off. */
    private void switchOffToggles() {
        Abilities abilities = CoreAttachments.peek(mob, CoreAttachments.ABILITIES);
        if (abilities == null) return;
        for (SupernaturalAbilityInstance inst : abilities.getLearnedAbilities().values()) {
            if (inst.isToggled() && inst.getAbility().isCombatUsable(inst, mob)) abilities.toggle(inst, -1, 0);
        }
    }
}
