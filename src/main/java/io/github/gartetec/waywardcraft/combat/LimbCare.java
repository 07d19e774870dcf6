package io.github.gartetec.waywardcraft.combat;

import io.github.gartetec.waywardcraft.item.LimbCareItem;
import io.github.gartetec.waywardcraft.network.S2COpenLimbScreenPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bandage and splint — any nearby carer, your own hand included.
 */
public final class LimbCare {
    private LimbCare() {}

    private static final double REACH = 6;

    /** Send the target's body state to the viewer and open the limb screen. */
    public static void open(ServerPlayer viewer, LivingEntity target) {
        BodyParts.sendTo(viewer, target);
        PacketDistributor.sendToPlayer(viewer, new S2COpenLimbScreenPayload(target.getId()));
    }

    /** Bandage or splint a part of the target, who must be within {@link #REACH}
     *  unless it is the carer.
     *
     *  <p>The item used is whichever hand holds a LimbCareItem, main hand first,
     *  checked on the server. Refusal reasons come from
     *  {@link BodyParts#careRefusal}. */
    public static void apply(ServerPlayer carer, int targetId, BodyPart part) {
        var e = carer.level().getEntity(targetId);
        // The target id comes from the client, so a dead or unknown entity is silently ignored.
        if (!(e instanceof LivingEntity target) || !target.isAlive()) return;
        // Caring for yourself skips the reach check. Squared distances are compared, so 6 blocks
        // means 36.
        if (target != carer && carer.distanceToSqr(target) > REACH * REACH) {
            carer.displayClientMessage(Component
                .literal("Too far away to reach them.")
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // If both hands hold care items, the main hand wins.
        var hand = carer.getMainHandItem().getItem() instanceof LimbCareItem ? InteractionHand.MAIN_HAND
                 : carer.getOffhandItem().getItem() instanceof LimbCareItem ? InteractionHand.OFF_HAND
                 : null;
        if (hand == null) return;
        var stack = carer.getItemInHand(hand);
        boolean splint = ((LimbCareItem) stack.getItem()).isSplint();
        // Refusal is checked before anything changes, so a refused attempt costs no item.
        String refusal = BodyParts.careRefusal(target, part, splint);
        if (refusal != null) {
            carer.displayClientMessage(Component
                .literal(refusal)
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        BodyParts.applyCare(target, part, splint);
        // Creative players keep the item.
        if (!carer.getAbilities().instabuild) stack.shrink(1);
        String whose = target == carer ? "your" : target.getName().getString() + "'s";
        carer.displayClientMessage(Component.literal(
            (splint ? "You splint " : "You bandage ") + whose + " " + part.lowerName() + ".")
            .withStyle(ChatFormatting.GREEN), true);
        if (target instanceof ServerPlayer tended && tended != carer)
            tended.displayClientMessage(Component.literal(
                carer.getName().getString() + (splint ? " splints your " : " bandages your ")
                + part.lowerName() + ".").withStyle(ChatFormatting.GREEN), true);
        // With a null player the sound goes to everyone nearby, the carer included.
        carer.level().playSound(null, target.blockPosition(),
                splint ? SoundEvents.WOOD_PLACE : SoundEvents.WOOL_PLACE,
                SoundSource.PLAYERS, 0.8f, 1.1f);
    }

}
