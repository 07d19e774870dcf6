/*
 * Handles the sniff key on the server. A press sends the player a sniff window that ends a fixed
 * number of ticks ahead and starts the cooldown. It then shows on the action bar how many living
 * entities lie within 60 blocks, leaving out astral ones and those with the scent-blocking effect.
 * Presses on the client or by non-players do nothing.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.waywardcraft.network.S2CAstralStatePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Breathe in to sense nearby living things for a few seconds, and hear how many
 * scents are on the air.
 */
public class SniffAbility extends SupernaturalAbility {

    /**
     * Eight seconds at 20 ticks each, so 160 ticks. It is added to the current game time to give
     * the absolute tick on which sniffing ends.
     */
    private static final int DURATION = 8 * 20;
    private static final int COOLDOWN = 15 * 20;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0);
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        S2CAstralStatePayload.sendSniff(player, player.level().getGameTime() + DURATION);
        instance.setCooldown(mode, COOLDOWN);
        // Feedback: how many things were breathing nearby.
        long scents = player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(60.0),
                e -> e != player && e.isAlive() && !AstralAPI.isAstral(e)
                        && !e.hasEffect(WaywardEffects.SCENT_BLOCKING)).size();
        // The final true sends the text to the action bar rather than to chat. For example, a
        // count of 1 reads "1 scent" and a count of 3 reads "3 scents".
        player.displayClientMessage(Component.literal(
                scents == 0 ? "You breathe in. Nothing alive nearby."
                        : "You breathe in. " + scents + (scents == 1 ? " scent" : " scents") + " on the air.")
                .withStyle(ChatFormatting.GOLD), true);
    }
}
