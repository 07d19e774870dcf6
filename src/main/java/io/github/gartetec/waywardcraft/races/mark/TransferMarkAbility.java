/*
 * Lets a Mark bearer move the Mark to the player they are looking at within 6 blocks. The target
 * must already be mark-compatible and must not already carry the Mark. The Mark is moved, not
 * copied: the bearer loses it in the same press that the target gains it. Activation needs the
 * Mark and mode 0 off cooldown.
 */
package io.github.gartetec.waywardcraft.races.mark;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The bearer passes the Mark to the player he is looking at, but only to a mark-compatible
 * player who does not carry it yet.
 */
public class TransferMarkAbility extends SupernaturalAbility {

    @Override
    public Category getCategory() {
        return Category.SPECIAL;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0) && MarkOfCain.hasMark(user);
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity,
                          int keyNumber, int mode) {
        // remove and give both need a ServerPlayer, so the ability does nothing on the client or
        // for entities that are not players.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer bearer)) {
            return;
        }
        LivingEntity looked = SpellAPI.findLookTarget(bearer, 6.0);
        // A non-player target, or no target at all, gets only an action-bar hint and starts no
        // cooldown.
        if (!(looked instanceof ServerPlayer other)) {
            bearer.displayClientMessage(Component.literal("Look at the one who is to carry it.")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!MarkOfCain.isCompatible(other) || MarkOfCain.hasMark(other)) {
            bearer.displayClientMessage(Component.literal("The Mark won't take in them.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The Mark is removed from the bearer before it is given to the target. The target keeps
        // their compatibility flag afterwards, and only the bearer's Mark flag and currency are
        // cleared.
        MarkOfCain.remove(bearer);
        MarkOfCain.give(other);
        // 200 ticks is 10 seconds. The cooldown is set only after the Mark has actually moved.
        instance.setCooldown(mode, 200);
    }
}
