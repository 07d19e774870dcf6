package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A bottle of demon blood, filled from demons. A human who drinks it takes a sip toward the
 * special child's gifts; a demon is healed by it.
 */
public class DemonBloodItem extends Item {

    public DemonBloodItem(Properties properties) {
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
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) return stack;
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (race == null || RaceUtil.countsAsHuman(race)) {
            SpecialChild.addSips(player, 1);
            player.displayClientMessage(Component.literal("It burns, and something in you drinks it gladly.")
                    .withStyle(ChatFormatting.DARK_RED), true);
        } else if (RaceUtil.isDemonRace(race)) {
            player.heal(4.0F);
        }
        return emptied(stack, player);
    }

    /**
     * Uses up one bottle (none in creative) and hands back the empty glass bottle: as the
     * returned stack when the last one was drunk, otherwise into the inventory or on the ground.
     */
    public static ItemStack emptied(ItemStack stack, ServerPlayer player) {
        if (player.getAbilities().instabuild) return stack;
        stack.shrink(1);
        if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
        ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
        if (!player.getInventory().add(bottle)) player.drop(bottle, false);
        return stack;
    }
}
