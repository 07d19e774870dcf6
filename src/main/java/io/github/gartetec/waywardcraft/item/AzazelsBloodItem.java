/*
 * Drinking works in two stages: use starts a 40-tick drink, and the blood acts in finishUsingItem.
 * It acts only on the server and only for a player. Humans are steered through SpecialChild: a
 * first draught makes them special with a freshly rolled type. Later draughts try to roll a new
 * type and fall back to sips. Demons heal, and every other race takes magic damage. Each
 * server-side outcome returns the stack through DemonBloodItem.emptied.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.races.special_child.SpecialType;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Azazel's blood.
 *
 * A human who drinks it becomes a special child of a rolled type; one who
 * already is gains a new type if one can be rolled, or else extra sips. Every
 * human draught also adds a few sips. To a demon the blood only heals. Anyone
 * else is hurt by it.
 */
public class AzazelsBloodItem extends Item {

    public AzazelsBloodItem(Properties properties) {
        // Single stack with the epic name colour.
        super(properties.stacksTo(1).rarity(Rarity.EPIC));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 40;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        // Only starts the drink; the effect comes in finishUsingItem once the use time runs out.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            // Null when the player has no race instance; null never equals the demon race, so it
            // lands in the human or the damaging branch.
            SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                    .map(SupernaturalRaceInstance::getRace).orElse(null);
            if (RaceUtil.countsAsHuman(race)) {
                if (!SpecialChild.isSpecial(player)) {
                    // The isSpecial check decides between a first making from a random type and
                    // adding to an existing special child.
                    SpecialChild.make(player, SpecialChild.rollType(player.getRandom()));
                } else {
                    // Null means no new type could be rolled for this player, which turns the
                    // draught into extra sips instead.
                    SpecialType type = SpecialChild.rollNewType(player);
                    if (type != null) {
                        SpecialChild.make(player, type);
                    } else {
                        // These 25 sips stack with the 5 added below, so a special child with no
                        // new type gains 30 sips in all, and any other human gains 5.
                        SpecialChild.addSips(player, 25);
                        player.sendSystemMessage(Component
                                .literal("The old blood knows you already. It only feeds what is there.")
                                .withStyle(ChatFormatting.GOLD));
                    }
                }
                // every human draught adds a few sips
                SpecialChild.addSips(player, 5);
            } else if (race == WaywardRaces.DEMON.get()) {
                player.heal(8.0F);
                player.sendSystemMessage(Component
                        .literal("Kin, and nothing more. Offered in your skill tree, it could raise you.")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                // Six points of magic damage, which is three hearts; unlike the heals above it can
                // kill.
                player.hurt(player.damageSources().magic(), 6.0F);
                player.sendSystemMessage(Component
                        .literal("The blood burns going down. It was never meant for what you are.")
                        .withStyle(ChatFormatting.DARK_RED));
            }
            // Reached by all three race branches, so the bottle is used up even when it hurts.
            return DemonBloodItem.emptied(stack, player);
        }
        return stack;
    }
}
