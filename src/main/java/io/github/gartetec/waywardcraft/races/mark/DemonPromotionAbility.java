/*
 * Lets a Knight of Hell turn the demon it is looking at into a Knight of Hell, for 50 energy.
 * canActivateAbility only allows the ability when mode 0 is off cooldown, the user counts as a
 * hell demon through MarkOfCain.isHellKnight, and the user has enough energy. onPressed then runs
 * on the server. It picks a look target within 8 blocks, checks that the target's race is exactly
 * the plain demon, spends the energy, sets the new race, messages the target, and starts a
 * cooldown.
 */
package io.github.gartetec.waywardcraft.races.mark;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A Knight of Hell raises the demon it is looking at to Knight of Hell, for an energy cost.
 */
public class DemonPromotionAbility extends SupernaturalAbility {

    /**
     * The activation check, canAfford and the real deduction in onPressed all use this one value,
     * so changing it changes all three.
     */
    private static final double COST = 50.0;

    @Override
    public Category getCategory() {
        return Category.SPECIAL;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0) && MarkOfCain.isHellKnight(user)
                && EnergyAPI.hasEnergy(user, COST);
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.hasEnergy(entity, COST);
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity,
                          int keyNumber, int mode) {
        // The race change and the energy spend must only happen on the server, so the client copy
        // of the call does nothing.
        if (entity.level().isClientSide()) {
            return;
        }
        LivingEntity target = SpellAPI.findLookTarget(entity, 8.0);
        if (target == null) {
            return;
        }
        // A target with no race maps to null. Null never equals DEMON, so the target gets the
        // refusal message. A target that is already a Knight of Hell is refused too, because its
        // race is KNIGHT_OF_HELL_DEMON and not DEMON.
        SupernaturalRace race = RaceAPI.getRaceFrom(target).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (race != WaywardRaces.DEMON.get()) {
            entity.sendSystemMessage(Component.literal("Only a demon can be raised.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Energy is spent only after the target has passed the checks, so a refused attempt costs
        // nothing. If the energy has run out since activation, the press ends silently.
        if (!EnergyAPI.tryConsume(entity, COST)) {
            return;
        }
        RaceAPI.getRaceFrom(target).setRace(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), false);
        target.sendSystemMessage(Component.literal(entity.getName().getString()
                        + " raises you. You are a Knight of Hell.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        if (target instanceof ServerPlayer sp) {
            WaywardAdvancements.award(sp, "knight_of_hell");
        }
        // The cooldown is set only after a successful promotion. 600 ticks is 30 seconds at 20
        // ticks per second.
        instance.setCooldown(mode, 600);
    }
}
