// Stand-in for Minecraft's net.minecraft.world.item.PotionItem: only what the stand-in host uses.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

/** A drinkable bottle: drunk over 32 ticks, it gives its contents' effects and leaves the glass. */
public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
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
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Unlike Minecraft, which gives a drunk potion's effects unchanged, this goes through
        // applyContents, so an effect of 20 ticks or less is dropped even at scale 1.0. It also
        // awards no stat, fires no consume trigger and emits no drink game event.
        if (!level.isClientSide) applyContents(stack, entity, entity, 1.0);
        stack.consume(1, entity);
        if (entity instanceof Player player && !player.getAbilities().instabuild) {
            if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
            player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
        }
        return stack;
    }

    /** Gives the bottle's effects to the target, their durations scaled (a splash's distance). */
    public static void applyContents(ItemStack stack, @org.jetbrains.annotations.Nullable net.minecraft.world.entity.Entity source, LivingEntity target, double scale) {
        for (MobEffectInstance effect : stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects()) {
            if (effect.getEffect().value().isInstantenous()) {
                effect.getEffect().value().applyInstantenousEffect(source, source, target, effect.getAmplifier(), scale);
            } else {
                int duration = (int) (scale * effect.getDuration() + 0.5);
                if (duration > 20) target.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier()), source);
            }
        }
    }
}
