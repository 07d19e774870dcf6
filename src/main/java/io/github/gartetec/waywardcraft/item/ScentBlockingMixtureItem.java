/*
 * Makes a drinkable mixture: use starts a 32-tick drinking animation, and once it finishes on the
 * server the drinker gains SCENT_BLOCKING for 12000 ticks (20 × 60 × 10). DemonBloodItem.emptied
 * then takes one bottle and hands back the glass.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** A drink that hides the drinker's scent from those who hunt by smell. */
public class ScentBlockingMixtureItem extends Item {
    /** Ten minutes without a scent. */
    private static final int DURATION = 20 * 60 * 10;

    public ScentBlockingMixtureItem(Properties properties) {
        super(properties.stacksTo(16));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 32;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // On the client, or for a drinker that isn't a server player, the stack comes back
        // unchanged: nothing is used up and no effect is applied.
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) return stack;
        player.addEffect(new MobEffectInstance(WaywardEffects.SCENT_BLOCKING, DURATION, 0));
        // In creative the stack stays whole; otherwise one is used and an empty bottle is returned
        // or given.
        return DemonBloodItem.emptied(stack, player);
    }
}
