package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.MaterializationHandler;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.spell.AstralProjection;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Partial Materialization — while toggled, the ghost is materialized. Toggling off, running
 * out of energy or entering the Free Realm dematerializes it again.
 *
 * <p>Staying materialized drains energy each tick, feeds ghost XP and pending points, and
 * earns mastery once a second.</p>
 */
public class PartialMaterializationAbility extends SupernaturalAbility {

    /**
     * Every use of this cost is scaled by AstralProjection.costMultiplier, both here in canAfford
     * and in onTick.
     */
    private static final double ENERGY_PER_TICK = 0.20;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Always allow toggling off, so a ghost cannot get stuck materialized.
        if (instance.isToggled()) return true;
        // Possessing already gives a body.
        if (PossessionAPI.isPossessing(entity)) {
            WaywardDebug.log(WaywardDebug.MATERIALIZATION, "{} PM refused: possessing", entity.getName().getString());
            tell(entity, "You already have a body.");
            return false;
        }
        // The Free Realm is solid already — nothing to materialize.
        if (GhostUtil.isInFreeRealm(entity)) {
            tell(entity, "You are solid here already.");
            return false;
        }
        // An active iron lock blocks materializing until it runs out.
        int lock = GhostUtil.getGhostInstance(entity).map(GhostData::getIronLockTicks).orElse(0);
        if (lock > 0) {
            WaywardDebug.log(WaywardDebug.MATERIALIZATION, "{} PM refused: iron lock {} ticks left", entity.getName().getString(), lock);
            // lock / 20 + 1 rounds up to whole seconds. For example, 25 ticks shows 2s, and
            // exactly 40 ticks shows 3s.
            tell(entity, "Iron still holds you. " + (lock / 20 + 1) + "s.");
            return false;
        }
        return true;
    }

    /** Tells a refused player why, so refusals are not silent. */
    private static void tell(LivingEntity entity, String why) {
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.literal(why).withStyle(ChatFormatting.RED), true);
        }
    }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * Runs the same gates again and adds the ghost-only check that canBeToggled lacks. A non-ghost
     * can pass canBeToggled but is switched off here. The iron-lock message here gives no seconds
     * count.
     */
    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int slot) {
        // Same gates as canBeToggled: possessing, in the Free Realm or iron-locked bounces the
        // toggle back off.
        boolean lockedOut = PossessionAPI.isPossessing(entity)
                || GhostUtil.isInFreeRealm(entity)
                || GhostUtil.getGhostInstance(entity).map(g -> GhostData.getIronLockTicks(g) > 0).orElse(false);
        if (lockedOut) {
            WaywardDebug.log(WaywardDebug.MATERIALIZATION, "{} PM onToggleOn refused (locked out)", entity.getName().getString());
            instance.setToggled(false);
            if (entity instanceof ServerPlayer sp) {
                String why = PossessionAPI.isPossessing(entity) ? "You already have a body."
                        : GhostUtil.isInFreeRealm(entity) ? "You are solid here already."
                        : "Iron still holds you. Wait a moment.";
                sp.displayClientMessage(Component.literal(why).withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Only ghosts can materialize.
        if (!GhostUtil.isGhost(entity)) {
            instance.setToggled(false);
            if (entity instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.literal("Only a ghost can materialize.").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        WaywardDebug.log(WaywardDebug.MATERIALIZATION, "{} PM on", entity.getName().getString());
        GhostUtil.getGhostInstance(entity).ifPresent(g -> GhostData.setMaterialized(g, entity, true));
    }

    @Override
    public void onToggleOff(SupernaturalAbilityInstance instance, LivingEntity entity, int slot) {
        // Dematerialize runs only when a ghost instance exists. forceOff calls it regardless.
        GhostUtil.getGhostInstance(entity).ifPresent(g -> {
            GhostData.setMaterialized(g, entity, false);
            MaterializationHandler.dematerialize(entity);
        });
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Entering the Free Realm while materialized switches the ability off.
        if (GhostUtil.isInFreeRealm(entity)) {
            instance.setToggled(false);
            // onToggleOff is invoked directly so that this path also clears the materialized flag
            // and the body.
            instance.getAbility().onToggleOff(instance, entity, 0);
            return;
        }
        // Sustained energy cost; running dry dematerializes.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK * AstralProjection.costMultiplier(entity))) {
            instance.setToggled(false);
            instance.getAbility().onToggleOff(instance, entity, 0);
            return;
        }
        // Progress for staying materialized.
        GhostUtil.getGhostInstance(entity).ifPresent(g -> {
            // 0.025 per tick adds up to 0.5 per second, which is one whole XP and one pending
            // point every 40 ticks.
            GhostData.addGhostXpFraction(g, 0.025);
            GhostData.addPendingPointsFraction(g, 0.025);
        });
        // One mastery point per second toggled.
        if (entity.tickCount % 20 == 0) {
            GhostUtil.getGhostInstance(entity).ifPresent(g -> GhostData.addMastery(g, 1));
        }
    }

    /** Forces the ability off and dematerializes the entity. */
    public static void forceOff(LivingEntity entity) {
        // Sets the flag without going through onToggleOff and does its work directly.
        // Dematerialize still runs when the ability or ghost instance is missing.
        AbilityAPI.getAbilitiesFrom(entity)
                .getAbility(WaywardAbilities.PARTIAL_MATERIALIZATION.get())
                .ifPresent(inst -> inst.setToggled(false));
        GhostUtil.getGhostInstance(entity).ifPresent(g -> GhostData.setMaterialized(g, entity, false));
        MaterializationHandler.dematerialize(entity);
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Must match the multiplied cost in onTick, or a toggle could be allowed that fails on its
        // first tick.
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK * AstralProjection.costMultiplier(entity);
    }
}
