package io.github.gartetec.waywardcraft.races.grace;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A piece of Grace. Stackable up to 16; carries its owner and amount in custom data.
 */
public class GraceItem extends Item {

    public GraceItem() {
        // Stacks merge only when their components match, so grace with different owners, names or
        // amounts stays in separate stacks.
        super(new Item.Properties()
                .stacksTo(16)
                .food(new FoodProperties.Builder()
                        .nutrition(2)
                        .saturationModifier(0.3f)
                        .alwaysEdible()
                        .build()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        UUID owner = GraceItemData.getOwner(stack);
        String ownerName = GraceItemData.getOwnerName(stack);
        // A missing name reads as an empty string, so both cases fall back to a lookup.
        if (ownerName == null || ownerName.isEmpty()) {
            // No cached name on the stack: look it up from the UUID.
            ownerName = owner == null ? "Unknown" : lookupName(context.level(), owner);
        }
        tooltip.add(Component.translatable("waywardcraft.grace.belongs_to", ownerName));

        // getAmount never returns less than 1, so this line appears only for 2 or more.
        int amount = GraceItemData.getAmount(stack);
        if (amount > 1) {
            tooltip.add(Component.literal("Holds " + amount + " grace")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Best-effort display name for a grace owner UUID. Tries online players first,
     * falls back to the server's profile cache, and finally to a short UUID prefix.
     */
    private static String lookupName(Level level, UUID owner) {
        // On a client level neither lookup is possible, so the result is always the UUID prefix.
        if (level instanceof ServerLevel serverLevel) {
            ServerPlayer p =
                    serverLevel.getServer().getPlayerList().getPlayer(owner);
            if (p != null) return p.getGameProfile().getName();
            Optional<GameProfile> cached =
                    serverLevel.getServer().getProfileCache().get(owner);
            if (cached.isPresent()) return cached.get().getName();
        }
        // The first 8 characters of the UUID plus "...".
        return owner.toString().substring(0, 8) + "...";
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Grace takes effect only on the server. It runs before super handles eating, so
        // onConsumeGrace sees the stack before it shrinks.
        if (!level.isClientSide() && entity instanceof ServerPlayer sp) {
            GraceSystem.onConsumeGrace(sp, stack);
        }
        return super.finishUsingItem(stack, level, entity);
    }
}
