/*
 * A drinkable monster-blood bottle: of() writes the source kind's id under KIND in the stack's
 * custom data and sets its fill, and kindOf() reads that id back as a MonsterKind. use() starts
 * drinking only while fill is above zero. After the drink time, finishUsingItem() on the server
 * feeds a player of the same kind well, and feeds any other player little and adds nausea and
 * hunger. It then lowers the fill by one unless the player is in creative, and swaps in a glass
 * bottle once the fill reaches zero.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A bottle of monster blood, tagged with the kind it came from. Drinking a matching kind feeds well; any other kind
 * feeds little and brings nausea and hunger. Holds up to {@link #MAX_FILL} draughts; emptying yields a plain bottle.
 */
public class MonsterBloodItem extends Item {

    /**
     * Shown as the denominator in the tooltip and also passed as the item's maximum durability.
     */
    public static final int MAX_FILL = 10;

    /** Whose blood this is (a {@link MonsterKind} id). */
    private static final String KIND = "waywardcraft:monster_kind";

    public MonsterBloodItem(Item.Properties properties) {
        // One bottle per stack, so each keeps its own kind tag and fill.
        super(properties.stacksTo(1).durability(MAX_FILL));
    }

    /** The monster kind a stack's blood came from, or null if untagged. */
    public static @Nullable MonsterKind kindOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data counts as untagged and gives null; copyTag reads a copy, so
        // looking up the kind leaves the stack unchanged.
        return data == null ? null : MonsterKind.byId(data.copyTag().getString(KIND));
    }

    /** A fresh bottle holding {@code fill} draughts of {@code kind}'s blood. */
    public static ItemStack of(MonsterKind kind, int fill) {
        ItemStack stack = new ItemStack(WaywardItems.MONSTER_BLOOD.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(KIND, kind.id());
        // The kind goes into custom data so that kindOf can read it back later.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        BloodBottleItem.setFill(stack, fill);
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        MonsterKind kind = kindOf(stack);
        // Untagged bottles get a generic line instead of a kind name.
        tooltip.add(Component.literal(kind == null ? "Blood of something unnatural" : "Blood of a " + kind.displayName())
                .withStyle(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.literal(BloodBottleItem.fill(stack) + "/" + MAX_FILL + " draughts").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 32 ticks, the same drinking time as a vanilla potion, about 1.6 seconds at 20 ticks per
        // second.
        return 32;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // An empty bottle passes, so no drinking animation starts and nothing is consumed.
        if (BloodBottleItem.fill(stack) <= 0) {
            return InteractionResultHolder.pass(stack);
        }
        player.startUsingItem(hand);
        // Consume keeps the stack in hand while the drink plays out; the effects come from
        // finishUsingItem once the use duration has run.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // All feeding and draining happens on the server and only for players; other entities, and
        // the client, get the stack back unchanged.
        if (!(level.isClientSide()) && entity instanceof ServerPlayer player) {
            int f = BloodBottleItem.fill(stack);
            // An empty bottle that still reaches this point does nothing.
            if (f <= 0) {
                return stack;
            }
            MonsterKind kind = kindOf(stack);
            // An untagged bottle never counts as a match, so it always takes the bad branch.
            if (kind != null && MonsterUtil.isKind(player, kind)) {
                // Matching kind: a proper meal.
                player.getFoodData().eat(3, 0.6F);
            } else {
                // Disgorge: you still take something from it, but badly.
                player.getFoodData().eat(1, 0.1F);
                // 200 ticks is 10 seconds of nausea at level one, shown with an icon but no
                // particles; the hunger below lasts 300 ticks, 15 seconds.
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 300, 0, false, false, true));
            }
            // Creative players drink without draining. For example, fill 5 becomes 4 and the same
            // stack is returned, while fill 1 becomes 0 and a glass bottle replaces it.
            if (!player.getAbilities().instabuild) {
                BloodBottleItem.setFill(stack, f - 1);
                if (BloodBottleItem.fill(stack) <= 0) {
                    return new ItemStack(Items.GLASS_BOTTLE);
                }
            }
        }
        return stack;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The durability bar stays hidden; the fill is shown as draughts in the tooltip instead.
        return false;
    }
}
