package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A bottle of blood. It fills one step per hit, up to {@link #MAX_FILL}, and
 * each drink takes one step; the fill level is kept in the item's damage.
 * Vampires are well fed by it, others get a little food and nausea, and a
 * thrall who drinks becomes a vampire.
 */
public class BloodBottleItem extends Item {

    public static final int MAX_FILL = 10;

    /**
     * Durability doubles as the fill level: damage 0 is full, damage 10 is empty.
     */
    public BloodBottleItem(Properties properties) {
        // max = MAX_FILL damage steps; durability stores the fill level
        super(properties.stacksTo(1).durability(MAX_FILL));
    }

    /** Current fill, 0..10 (MAX_FILL minus the damage value). */
    public static int fill(ItemStack stack) {
        // The clamp keeps fill at 0 or more. Damage 3 gives fill 7.
        return Math.max(0, MAX_FILL - stack.getDamageValue());
    }

    public static void setFill(ItemStack stack, int fill) {
        // The fill is clamped to 0..10 first, so a fill of 12 gives damage 0 and a fill of -2
        // gives damage 10.
        stack.setDamageValue(MAX_FILL - Math.max(0, Math.min(MAX_FILL, fill)));
    }

    /** Add one step of blood from a hit. A glass bottle becomes a 1-fill bottle. */
    public static void fillFromHit(Player attacker, ItemStack held) {
        if (held.is(Items.GLASS_BOTTLE)) {
            ItemStack bottle = new ItemStack(WaywardItems.BLOOD_BOTTLE.get());
            setFill(bottle, 1);
            held.shrink(1);
            if (held.isEmpty()) {
                // The glass stack ran out, so the new bottle takes the main-hand slot.
                attacker.setItemInHand(InteractionHand.MAIN_HAND, bottle);
            } else if (!attacker.getInventory().add(bottle)) {
                attacker.drop(bottle, false);
            }
            attacker.level().playSound(null, attacker.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.8F, 1.2F);
        } else if (held.is(WaywardItems.BLOOD_BOTTLE.get())) {
            int f = fill(held);
            // A full bottle ignores further hits and plays no sound.
            if (f < MAX_FILL) {
                setFill(held, f + 1);
                attacker.level().playSound(null, attacker.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.6F, 1.4F);
            }
        }
    }

    /**
     * 32 ticks of drinking.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // An empty bottle passes, so no drinking starts.
        if (fill(stack) <= 0) return InteractionResultHolder.pass(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide() && entity instanceof ServerPlayer sp) {
            int f = fill(stack);
            // Fill is read again when drinking ends; a bottle emptied in the meantime does
            // nothing.
            if (f > 0) {
                // Read before become(), so the drink that turns a thrall is fed at the lower rates
                // and still brings nausea.
                boolean vampire = MonsterUtil.isVampire(sp);
                // vampires are fed far more than anyone else
                sp.getFoodData().eat(vampire ? 4 : 1, vampire ? 1.0F : 0.1F);
                if (!vampire) {
                    // Nausea for 100 ticks (5 seconds) at amplifier 0.
                    sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
                }
                // a thrall who drinks becomes a full vampire
                if (MonsterUtil.isThrall(sp)) {
                    MonsterUtil.become(sp, MonsterKind.VAMPIRE, MonsterTier.NORMAL);
                    sp.sendSystemMessage(Component.literal("The blood goes down easy. Too easy. You are a Vampire."));
                }
                // In creative the fill stays as it is.
                if (!sp.getAbilities().instabuild) {
                    setFill(stack, f - 1);
                    if (fill(stack) <= 0) {
                        // Drinking the last step turns the bottle back into a glass bottle.
                        return new ItemStack(Items.GLASS_BOTTLE);
                    }
                }
            }
        }
        return stack;
    }

    /**
     * Durability stores the fill, but the bar is hidden.
     */
    @Override public boolean isBarVisible(ItemStack stack) { return false; }
}
