/*
 * One item class serves as both bandage and splint. They differ only by the splint flag, which
 * picks the tooltip key and is exposed through isSplint. A plain use opens limb care with the
 * player treating themself. A sneaking use on a living entity opens it for that target.
 * LimbCare.open is called only on the server, while the client just returns success so the hand
 * swings.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.combat.LimbCare;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Bandage or splint; either opens the limb care screen. */
public class LimbCareItem extends Item {
    private final boolean splint;

    public LimbCareItem(Properties properties, boolean splint) {
        super(properties);
        // Fixed at construction. Each registered instance is permanently either a bandage or a
        // splint.
        this.splint = splint;
    }

    public boolean isSplint() {
        return splint;
    }

    // Right-click treats our own body; shift-right-click treats another entity.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            // The player is passed as both caregiver and patient.
            LimbCare.open(sp, sp);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    @Override
    public InteractionResult interactLivingEntity(
        ItemStack stack,
        Player player,
        LivingEntity target,
        InteractionHand hand
    ) {
        // When not sneaking, returns PASS so this item does not claim the entity interaction.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // Any living entity can be the patient, including another player.
            LimbCare.open(sp, target);
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide());
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        // The first line's key depends on the splint flag. The second line is shared by both
        // kinds.
        tooltip.add(Component.translatable(splint ? "item.waywardcraft.splint.tip" : "item.waywardcraft.bandage.tip")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.waywardcraft.limb_care.use")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
