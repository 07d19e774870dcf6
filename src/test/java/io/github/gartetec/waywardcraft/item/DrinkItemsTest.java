/*
 * Runs the mod's drinkable and edible items on one booted player, each test using an item the way
 * a player holding right-click would. The drink helper is the only way in: it puts the stack in
 * the main hand, starts the use, lets forty ticks pass and returns what the hand holds afterwards.
 * All tests share this player, so restore sets the race back to human and clears effects,
 * inventory, the stored sip count and lost health after each one.
 */
package io.github.gartetec.waywardcraft.item;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drinking and eating the new items: demon blood, vampire blood, scent-blocking mixture, heart. */
class DrinkItemsTest {
    /**
     * Each test instance boots its own Start with the "--op" flag and drives everything through
     * the player it hands out.
     */
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();

    /** Holds one of the item and uses it to the end, as a player holding right-click does. */
    private ItemStack drink(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
        // The wait has to outlast the item's use, or the hand would still hold the stack being
        // drunk.
        start.run("tick 40");
        // Reads the hand again instead of returning the stack passed in, because finishing the use
        // can replace it, for example with an empty glass bottle.
        return player.getMainHandItem();
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
        player.removeAllEffects();
        player.getInventory().clearContent();
        // The sip count lives in persistent data, so without this line it would carry over and
        // break the next test's expected count of one.
        player.getPersistentData().remove(SpecialChild.KEY_SIPS);
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void demonBloodGivesAHumanASip() {
        ItemStack left = drink(new ItemStack(WaywardItems.DEMON_BLOOD.get()));
        assertEquals(1, SpecialChild.sips(player));
        // The stack held only one bottle, so using it up is why the hand ends up holding the
        // glass.
        assertTrue(left.is(Items.GLASS_BOTTLE), "the last bottle drunk leaves the glass");
    }

    @Test
    void vampireBloodStaysInAHumanButNotInAMonster() {
        // Two bottles are given so one stays in the hand and the emptied glass has to go into the
        // inventory, which is what the next two checks look for.
        drink(new ItemStack(WaywardItems.VAMPIRE_BLOOD.get(), 2));
        assertTrue(player.hasEffect(WaywardEffects.VAMPIRE_BLOOD));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(player.getInventory().contains(new ItemStack(Items.GLASS_BOTTLE)));
        player.removeAllEffects();
        // After the player becomes a werewolf, the same blood must leave no effect.
        MonsterUtil.become(player, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
        drink(new ItemStack(WaywardItems.VAMPIRE_BLOOD.get()));
        assertFalse(player.hasEffect(WaywardEffects.VAMPIRE_BLOOD));
    }

    @Test
    void scentBlockingMixtureHidesTheScent() {
        drink(new ItemStack(WaywardItems.SCENT_BLOCKING_MIXTURE.get()));
        assertTrue(player.hasEffect(WaywardEffects.SCENT_BLOCKING));
    }

    @Test
    void aPersonsHeartEndsTheInfectionAndABeastsDoesNot() {
        ItemStack beast = new ItemStack(WaywardItems.HEART.get());
        // A 2000-tick werewolf hunger stands for an infection in progress, and the plain heart
        // must leave it in place.
        player.addEffect(new MobEffectInstance(WaywardEffects.WEREWOLF_HUNGER, 2000, 0));
        drink(beast);
        assertFalse(MonsterUtil.isMonster(player), "a heart that remembers no person does not turn");
        assertTrue(player.hasEffect(WaywardEffects.WEREWOLF_HUNGER));
        // HeartItem.of ties a heart to this player, whose name shows in the hover text; eating
        // that heart must finish the turn into a werewolf and clear the hunger.
        ItemStack person = HeartItem.of(player);
        assertEquals("Player's Heart", person.getHoverName().getString());
        drink(person);
        assertTrue(MonsterUtil.isKind(player, MonsterKind.WEREWOLF));
        assertFalse(player.hasEffect(WaywardEffects.WEREWOLF_HUNGER));
    }
}
