/*
 * Lets a demon player start a deal by looking at someone within six blocks: another player leads
 * to DealSystem.openWithPlayer, a HumanEntity to DealSystem.openWithNpcSeller. It acts only on the
 * server, and puts the pressed mode on a cooldown of 40 only when one of those targets was found.
 */
package io.github.gartetec.waywardcraft.deal;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * For demons: look at someone, a player or a human NPC, to open a deal
 * with them.
 */
public class DemonDealAbility extends SupernaturalAbility {
    private static final double RANGE = 6.0;

    @Override
    public SupernaturalAbility.Category getCategory() {
        return SupernaturalAbility.Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0)
                && DealSystem.canDeal(user);
    }

    @Override
    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return 1;
    }

    @Override
    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The client side and non-player users return early, since the deal calls take a
        // ServerPlayer as the demon.
        if (entity.level().isClientSide()
                || !(entity instanceof ServerPlayer demon)) {
            return;
        }
        LivingEntity target = SpellAPI.findLookTarget(demon, RANGE);
        // A demon looking at itself is excluded.
        if (target instanceof ServerPlayer seller && seller != demon) {
            instance.setCooldown(mode, 40);
            DealSystem.openWithPlayer(demon, seller);
        } else if (target instanceof HumanEntity person) {
            instance.setCooldown(mode, 40);
            DealSystem.openWithNpcSeller(demon, person);
        } else {
            // No target, or one of another kind, only gets a message above the hotbar and no
            // cooldown.
            demon.displayClientMessage(Component.literal("Look at the one you want to deal with."), true);
        }
    }
}
