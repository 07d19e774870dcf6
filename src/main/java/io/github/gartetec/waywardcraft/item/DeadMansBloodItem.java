/*
 * Blood item with two uses. Used from the main hand with an offhand item that is not empty, not a
 * glass bottle and not another blood stack, it coats that item on the server: it writes the
 * DMB_CHARGES count and adds the ENCHANTMENT, then spends one blood. Any other use starts a
 * 32-tick drink, and finishUsingItem then branches on the drinker's race. consumeCharge counts the
 * same component down and removes the charges and the enchantment together when the last charge
 * goes. poison holds the vampire effects, which drinking reuses.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/**
 * Drinkable blood: cures a thrall back to human, poisons a vampire, and nauseates
 * anyone else. Used from the main hand with an item in the offhand, it coats that
 * item for a number of hits instead.
 */
public class DeadMansBloodItem extends Item {
    /** duration of the weakness and slowness a vampire gets */
    public static final int POISON_TICKS = 600;

    public DeadMansBloodItem(Properties properties) {
        // The stack limit is forced to 16 on whatever Properties are passed in.
        super(properties.stacksTo(16));
    }

    /** hits a coated weapon keeps the coating */
    public static final int CHARGES = 5;
    /**
     * Resolved against the live enchantment registry on each use. If no entry exists, coating
     * still sets the charges but adds no enchantment.
     */
    public static final ResourceKey<Enchantment> ENCHANTMENT = ResourceKey.create(
        Registries.ENCHANTMENT,
        ResourceLocation.fromNamespaceAndPath("waywardcraft", "dead_mans_blood")
    );

    /**
     * Uses one charge of the coating; the last charge also strips the enchantment.
     * Returns false when the weapon has no charges.
     */
    public static boolean consumeCharge(ItemStack stack, Player killer) {
        // An empty stack, or one without a positive charge count, is left untouched and reports
        // false.
        if (stack.isEmpty()) return false;
        Integer left = stack.get(WaywardComponents.DMB_CHARGES.get());
        if (left == null || left <= 0) return false;

        // With 1 charge left, the component is removed and the enchantment stripped. With 3 left,
        // the stack is set to 2. Both cases return true.
        if (left - 1 <= 0) {
            stack.remove(WaywardComponents.DMB_CHARGES.get());
            // The player argument is only used to reach the registry.
            killer.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(ENCHANTMENT)
                .ifPresent(h -> {
                    // Only this enchantment is filtered out of a mutable copy. Every other
                    // enchantment on the stack is written back unchanged.
                    ItemEnchantments.Mutable mut = new ItemEnchantments.Mutable(stack.getEnchantments());
                    mut.removeIf(e -> e.is(ENCHANTMENT));
                    stack.set(DataComponents.ENCHANTMENTS, mut.toImmutable());
                });
        } else {
            stack.set(WaywardComponents.DMB_CHARGES.get(), left - 1);
        }
        return true;
    }

    public static void poison(LivingEntity vampire) {
        MonsterRace race = MonsterUtil.monsterRace(vampire);
        Optional<SupernaturalRaceInstance> instance = MonsterUtil.monsterInstance(vampire);

        if (race == null || instance.isEmpty()) return;
        if (race.isPoisonImmune(instance.get())) return;

        vampire.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, POISON_TICKS, 0, false, false, false));
        vampire.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, POISON_TICKS, 1, false, false, false));
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Coating works only from the main hand. Using the blood from the offhand always falls
        // through to drinking.
        if (hand == InteractionHand.MAIN_HAND) {
            ItemStack offhand = player.getOffhandItem();
            // With a bottle or a blood stack in the offhand, the player drinks instead of coating.
            if (!offhand.isEmpty() && !offhand.is(Items.GLASS_BOTTLE) && !(offhand.getItem() instanceof DeadMansBloodItem)) {
                // The client changes nothing and only reports success. The server applies the
                // coating.
                if (!level.isClientSide()) {
                    // Recoating resets the count to CHARGES rather than adding to what is left.
                    offhand.set(WaywardComponents.DMB_CHARGES.get(), CHARGES);
                    player.registryAccess()
                        .lookupOrThrow(Registries.ENCHANTMENT)
                        .get(ENCHANTMENT)
                        .ifPresent(
                            h -> {
                                // The enchantment is added only when it is absent, so repeated
                                // coating never raises its level.
                                if (offhand.getEnchantments().getLevel(h) <= 0) {
                                    offhand.enchant(h, 1);
                                }
                            }
                        );
                    // In creative mode the blood is not used up.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    player.displayClientMessage(Component.literal("Coated with dead man's blood (" + CHARGES + " hits)."), true);
                }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
        }

        // Drinking finishes after getUseDuration ticks, and finishUsingItem then applies the
        // result.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // 32 ticks is 1.6 seconds of drinking.
        return 32;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Only server-side players get effects or use up the item. Any other user gets the stack
        // back unchanged.
        if (!level.isClientSide() && user instanceof ServerPlayer player) {
            // The thrall check runs first. A thrall becomes human, with 10 s of Nausea and 30 s of
            // Weakness, and the icons are shown.
            if (MonsterUtil.isThrall(player)) {
                RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0, false, false, true));
                player.sendSystemMessage(Component.literal(
                    "You retch up the vampire's blood. You are human again."
                ));
            } else if (MonsterUtil.isVampire(player)) {
                DeadMansBloodItem.poison(player);
            } else {
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0, false, false, true));
            }

            // In survival, a drink that empties the stack returns the bottle in its place.
            // Otherwise the bottle goes to the inventory, or is dropped when the inventory is
            // full.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);

                ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
                if (stack.isEmpty()) {
                    return bottle;
                }
                if (!player.getInventory().add(bottle)) player.drop(bottle, false);
            }
        }
        return stack;
    }
}
