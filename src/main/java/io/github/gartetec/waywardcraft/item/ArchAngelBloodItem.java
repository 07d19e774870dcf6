/*
 * Drinking runs in two stages: use starts a 40-tick drink and keeps the stack, and finishUsingItem
 * applies the effect once the drink completes. The effect depends on the drinker's race, read once
 * from RaceAPI. The race checks run in a fixed order: monster first, then human, then the three
 * grace-bearing races, then everyone else. All server-side outcomes hand the stack to
 * DemonBloodItem.emptied for the returned item. The ArchAngelType given at construction is the one
 * both the compatibility roll and the tooltip use.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.angel.ArchAngelType;
import io.github.gartetec.waywardcraft.races.monster.MonsterSystem;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A bottle of an Arch-Angel's blood, one item per {@link ArchAngelType}.
 *
 * Drink it and what happens depends on what you are. A monster gets a chance
 * at a grace enhancement. A human rolls a chance to become compatible with
 * this Arch-Angel, and otherwise just heals. An Angel, Rit'Zien or Seraphim
 * gains grace. Anyone else just heals.
 */
public class ArchAngelBloodItem extends Item {

    /**
     * Set once per item instance; this is the Arch-Angel that a human can become compatible with,
     * and its title names the bottle.
     */
    private final ArchAngelType type;

    public ArchAngelBloodItem(ArchAngelType type, Properties properties) {
        // One bottle per slot, shown with the rare name colour.
        super(properties.stacksTo(1).rarity(Rarity.RARE));
        this.type = type;
    }

    public ArchAngelType getType() {
        return type;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 40 ticks, about two seconds at the normal 20 ticks per second.
        return 40;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        // Nothing happens to the player yet; the effect waits for finishUsingItem once the drink
        // completes.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The client and non-player drinkers get the stack back unchanged, so only a server player
        // is affected and the bottle is used up.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            // Null when the player has no race instance; null matches none of the three race
            // comparisons below.
            SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                    .map(SupernaturalRaceInstance::getRace).orElse(null);
            RandomSource random = player.getRandom();

            // Checked before the human test, so a monster takes this branch even if its race would
            // also count as human.
            if (MonsterUtil.isMonster(player)) {
                // monsters get a chance at a grace enhancement
                float chance = (float) WaywardConfig.archBloodGraceEnhanceChance();
                MonsterSystem.tryGraceEnhance(player, chance);
            } else if (RaceUtil.countsAsHuman(race)) {
                // The && means addCompatibility is only tried when the roll passes: with a chance
                // of 0.1, a roll of 0.05 tries it, while 0.3 goes straight to the 6-point heal; a
                // false result from addCompatibility also falls through to the heal.
                if (random.nextDouble() < WaywardConfig.archBloodCompatChance()
                        && SpecialChild.addCompatibility(player, type)) {
                    player.sendSystemMessage(Component.literal("The grace finds room in you. "
                            + type.title() + " could wear you now.").withStyle(ChatFormatting.GOLD));
                    WaywardDebug.log(WaywardDebug.SPECIES, "{} became compatible with {}",
                            player.getName().getString(), type);
                } else {
                    player.heal(6.0F);
                    player.sendSystemMessage(Component
                            .literal("Light, and then nothing. The grace passes through you.")
                            .withStyle(ChatFormatting.GRAY));
                }
            } else if (race == WaywardRaces.ANGEL.get()
                    || race == WaywardRaces.RIT_ZIEN.get()
                    || race == WaywardRaces.SERAPHIM.get()) {
                // Seraphim get double grace: 50 against 25 for an Angel or Rit'Zien.
                double amount = race == WaywardRaces.SERAPHIM.get() ? 50.0 : 25.0;
                GraceAPI.addGrace(player, amount);
                player.sendSystemMessage(Component
                        .literal("Borrowed grace, warm for a moment. "
                                + "Offered in your skill tree, it could lift you.")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                // any other race just heals
                player.heal(4.0F);
            }
            // Every server-side branch ends here, so the bottle is spent whatever the outcome.
            return DemonBloodItem.emptied(stack, player);
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip only names the Arch-Angel; it says nothing about the drinker's possible
        // outcomes.
        tooltip.add(Component.literal(type.title()).withStyle(ChatFormatting.YELLOW));
    }
}
