/*
 * Covers the blood items: glass bottles fill from NPCs the player hits, and the filled bottles do
 * different things when drunk by humans, thralls, werewolves, demons and angels. target spawns an
 * idle NPC two blocks ahead, hit waits and swings, drink holds a stack, uses it and runs 45 ticks
 * returning the output, and become switches race and re-embodies. A BeforeAll step spends the
 * demon tree's Prince roll so demon tests stay embodied. restore discards other entities and
 * returns the player to a human with full health, food and an empty inventory.
 */
package io.github.gartetec.waywardcraft.item;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.races.angel.AngelTypes;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Bottling blood by hitting folk, and drinking the bottles: blood, dead man's, monster, demon, archangel. */
class BloodItemsTest {
    /**
     * Each test instance gets its own handle from the boot.
     */
    private final Start start = Start.boot("--op");

    @org.junit.jupiter.api.BeforeAll
    static void spendThePrinceRoll() {
        // The demon tree's once-ever Prince roll (5%) is spent, so no tick makes the demon drinker a bodyless prince.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(Start.boot("--op").player(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "demon"), "prince_awakening");
    }
    private final ServerPlayer player = start.player();

    /** A still NPC two blocks ahead. */
    private Mob target() {
        // The NPC type comes from the human spawn egg; it is placed at (0.5, 64, 2.5), two blocks
        // along z from the origin, with AI off.
        Mob mob = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(player.level());
        mob.moveTo(0.5, 64, 2.5, 0, 0);
        mob.setNoAi(true);
        player.level().addFreshEntity(mob);
        return mob;
    }

    private void hit(Mob target) {
        // Twenty ticks pass before each swing, so the vanilla attack-strength meter has recharged
        // and every hit lands in full.
        start.run("tick 20");
        player.attack(target);
    }

    private List<String> drink(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
        // Forty-five ticks cover the drink, and the lines printed during them are returned for the
        // tests to match.
        return start.run("tick 45");
    }

    /** The player becomes the race, in a body (a formless soul holds nothing). */
    private void become(SupernaturalRace race) {
        RaceAPI.getRaceFrom(player).setRace(race, false);
        start.run("tick 1"); // the race change takes effect
        // A race may leave the player as a bodyless soul; it is given a body so it can hold and
        // drink.
        if (PossessionAPI.isDisembodied(player)) PossessionAPI.embody(player);
    }

    @AfterEach
    void restore() {
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        // Going back to human through become also re-embodies the player.
        become(WaywardRaces.HUMAN.get());
        player.removeAllEffects();
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        // The monster blood test changes the food level, so it is reset to 20.
        player.getFoodData().setFoodLevel(20);
        start.take();
    }

    @Test
    void glassFillsWithTheBloodOfWhatItHits() {
        Mob man = target();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        hit(man);
        assertTrue(player.getMainHandItem().is(WaywardItems.BLOOD_BOTTLE.get()));
        // One hit with an empty glass gives a blood bottle with fill 1; a second hit with it held
        // raises the fill to 2.
        assertEquals(1, BloodBottleItem.fill(player.getMainHandItem()));
        hit(man);
        assertEquals(2, BloodBottleItem.fill(player.getMainHandItem()), "a held blood bottle tops up");
        // Health is restored before the werewolf change, so the next hit finds a healthy target.
        man.setHealth(man.getMaxHealth());
        MonsterUtil.become(man, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
        // A fresh empty glass is held, so the werewolf's blood goes into a new bottle instead of
        // topping up the old one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        hit(man);
        assertEquals(MonsterKind.WEREWOLF, MonsterBloodItem.kindOf(player.getMainHandItem()));
        Mob demon = target();
        RaceAPI.getRaceFrom(demon).setRace(WaywardRaces.DEMON.get(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        hit(demon);
        assertTrue(player.getMainHandItem().is(WaywardItems.DEMON_BLOOD.get()));
        // A zombie at the same spot with AI off shows the undead case: the hit deals damage, yet
        // the glass stays empty.
        Mob zombie = EntityType.ZOMBIE.create(player.level());
        zombie.moveTo(0.5, 64, 2.5, 0, 0);
        zombie.setNoAi(true);
        player.level().addFreshEntity(zombie);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        hit(zombie);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the hit lands");
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "the undead give no blood");
    }

    @Test
    void aThrallWhoDrinksBloodBecomesAVampire() {
        MonsterUtil.become(player, MonsterKind.VAMPIRE, MonsterTier.THRALL);
        ItemStack bottle = new ItemStack(WaywardItems.BLOOD_BOTTLE.get());
        // A fill of 1 is a single draught, so drinking it empties the bottle.
        BloodBottleItem.setFill(bottle, 1);
        List<String> said = drink(bottle);
        assertTrue(said.contains("The blood goes down easy. Too easy. You are a Vampire."), said.toString());
        // Drinking turns the thrall into a normal-tier vampire.
        assertEquals(MonsterTier.NORMAL, MonsterUtil.monsterRace(player).getTier());
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "the last draught leaves the glass");
    }

    @Test
    void deadMansBloodCoatsABladeThatPoisonsVampiresAndCuresAThrall() {
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        ItemStack blood = new ItemStack(WaywardItems.DEAD_MANS_BLOOD.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, blood);
        // Using a stack of 2 dead man's blood with a sword in the offhand coats that sword with
        // CHARGES charges and uses up one bottle.
        player.gameMode.useItem(player, player.level(), blood, InteractionHand.MAIN_HAND);
        ItemStack sword = player.getOffhandItem();
        assertEquals(DeadMansBloodItem.CHARGES, sword.get(WaywardComponents.DMB_CHARGES.get()));
        assertEquals(1, player.getMainHandItem().getCount());
        Mob vampire = target();
        MonsterUtil.become(vampire, MonsterKind.VAMPIRE, MonsterTier.NORMAL);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // The coated sword moves to the main hand so the hit is made with it.
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        hit(vampire);
        assertTrue(vampire.hasEffect(MobEffects.WEAKNESS), "the coated blade poisons");
        // One hit on a vampire spends exactly one charge.
        assertEquals(DeadMansBloodItem.CHARGES - 1, sword.get(WaywardComponents.DMB_CHARGES.get()));
        MonsterUtil.become(player, MonsterKind.VAMPIRE, MonsterTier.THRALL);
        // A thrall that drinks dead man's blood stops being a monster.
        List<String> said = drink(new ItemStack(WaywardItems.DEAD_MANS_BLOOD.get()));
        assertTrue(said.contains("You retch up the vampire's blood. You are human again."), said.toString());
        assertFalse(MonsterUtil.isMonster(player));
    }

    @Test
    void monsterBloodFeedsItsOwnKindAndSickensOthers() {
        MonsterUtil.become(player, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
        player.getFoodData().setFoodLevel(10);
        // Werewolf blood with fill 2 feeds a werewolf: food goes from 10 to 13 and one draught is
        // left (fill 1).
        drink(MonsterBloodItem.of(MonsterKind.WEREWOLF, 2));
        assertEquals(13, player.getFoodData().getFoodLevel());
        assertFalse(player.hasEffect(MobEffects.CONFUSION));
        assertEquals(1, BloodBottleItem.fill(player.getMainHandItem()));
        // A single draught of vampire blood drunk by a werewolf gives nausea and hunger, and the
        // glass is left empty.
        drink(MonsterBloodItem.of(MonsterKind.VAMPIRE, 1));
        assertTrue(player.hasEffect(MobEffects.CONFUSION) && player.hasEffect(MobEffects.HUNGER));
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE));
    }

    @Test
    void demonAndArchangelBloodHealADemon() {
        become(WaywardRaces.DEMON.get());
        // Starting at 6 health, demon blood brings the demon to 10 and archangel blood of wisdom
        // to 14, 4 each.
        player.setHealth(6);
        drink(new ItemStack(WaywardItems.DEMON_BLOOD.get()));
        assertEquals(10, player.getHealth(), 0.01);
        drink(new ItemStack(WaywardItems.ARCHANGEL_BLOOD_WISDOM.get()));
        assertEquals(14, player.getHealth(), 0.01);
    }

    @Test
    void archangelBloodLendsAnAngelGrace() {
        // The flag is set and a tick run before the player becomes an angel.
        player.getPersistentData().putBoolean(AngelTypes.KEY_RIT_ZIEN_ROLLED, true); // no Rit Zien roll
        start.run("tick 1");
        become(WaywardRaces.ANGEL.get());
        // Spends 30 grace first, so the 25 from the drink can be measured against the lower
        // starting value.
        GraceAPI.tryConsume(player, 30);
        double before = GraceAPI.getGrace(player);
        List<String> said = drink(new ItemStack(WaywardItems.ARCHANGEL_BLOOD_PRIDEFUL.get()));
        // Archangel blood raises grace by exactly 25 and prints a line starting with "Borrowed
        // grace".
        assertEquals(before + 25, GraceAPI.getGrace(player), 0.01);
        assertTrue(said.stream().anyMatch(l -> l.startsWith("Borrowed grace")), said.toString());
    }
}
