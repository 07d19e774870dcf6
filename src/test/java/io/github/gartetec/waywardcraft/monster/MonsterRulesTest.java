/*
 * Checks monster rules on a booted server: infections that run out into a new race, also across a
 * relog, race-specific diets, unhealable and sedated effects, dying with vampire blood, an
 * arachne's poisoning touch and a werewolf bite. Each test sets the race or effect, drives the
 * game through item use, damage or ticks, and then checks state and drained chat lines. The reset
 * after each test puts back the human race, clears effects, inventory and main hand, and restores
 * full health and a food level of 20 so each test starts from the same player.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Monster rules: lycanthropy, diets, unhealable, sedation, vampire blood, werewolf bite. */
class MonsterRulesTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    /**
     * Sets a registry race by id under the waywardcraft namespace on any living entity.
     */
    static void race(net.minecraft.world.entity.LivingEntity e, String id) {
        RaceAPI.getRaceFrom(e).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    @BeforeAll
    static void join() { // the first login's picker: a human with a name
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setHealth(p.getMaxHealth());
        // Food goes back to full because the diet test lowers it and only reads the gain.
        p.getFoodData().setFoodLevel(20);
        s.take();
    }

    @Test
    void lycanthropyRunsOutIntoAWerewolf() {
        // A 2-tick infection expires well inside 5 ticks, and the conversion happens when it runs
        // out.
        p.addEffect(new MobEffectInstance(WaywardEffects.LYCANTHROPY, 2));
        assertTrue(s.run("tick 5").contains("The change is complete. You are a Werewolf."));
        assertTrue(MonsterUtil.isWerewolf(p));

        // Returns to human so the second infection starts from a human, like the first.
        race(p, "human"); // skinwalker curse runs out the same way
        p.addEffect(new MobEffectInstance(WaywardEffects.SKINWALKER_CURSE, 2));
        assertTrue(s.run("tick 5").contains("It is done. You are a Skinwalker."));
        assertTrue(MonsterUtil.isKind(p, MonsterKind.SKINWALKER));
    }

    @Test
    void anInfectionCarriedThroughARelogStillRunsOut() {
        // The 20-tick effect is applied before the relog, and 25 ticks afterward carries it past
        // its end.
        p.addEffect(new MobEffectInstance(WaywardEffects.LYCANTHROPY, 20));
        s.run("relog"); // the effect comes back from the player's saved data
        assertTrue(s.run("tick 25").contains("The change is complete. You are a Werewolf."));

        // After a relog s.player() is asked again, since the player object held in p may have been
        // replaced.
        race(s.player(), "human");
        s.player().addEffect(new MobEffectInstance(WaywardEffects.SKINWALKER_CURSE, 20));
        s.run("relog");
        assertTrue(s.run("tick 25").contains("It is done. You are a Skinwalker."));
        // The reset works on p, so the relogged player's race is put back here.
        race(s.player(), "human");
    }

    @Test
    void dietsRefuseRottenFleshToVampiresAndCutRawMeatForWerewolves() {
        race(p, "vampire");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ROTTEN_FLESH));
        // Hunger is lowered to 10 so the player could eat; the refusal therefore comes from the
        // race, not from a full bar.
        p.getFoodData().setFoodLevel(10);
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        // The vampire is stopped before eating begins, so no use is in progress.
        assertFalse(p.isUsingItem());
        assertTrue(s.take().contains("Your stomach turns. Only blood and raw flesh sustain you now."));

        race(p, "werewolf");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF));
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        s.run("tick 40");
        // Starting from 10, raw beef's 3 food is cut to ceil(3/4) = 1 for a werewolf, giving 11;
        // 40 ticks covers the eating time.
        assertEquals(11, p.getFoodData().getFoodLevel()); // beef 3 food, a werewolf keeps ceil(3/4)

        race(p, "djinn");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF));
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertFalse(p.isUsingItem());
        assertTrue(s.take().contains("Food is nothing to you. You feed on dreams."));

        // The food level is not reset between these steps, so this check reads the nausea effect
        // rather than hunger.
        race(p, "human"); // human flesh sickens a human without the gene
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.HUMAN_FLESH.get()));
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        s.run("tick 40");
        assertTrue(p.hasEffect(MobEffects.CONFUSION));
    }

    @Test
    void unhealableBlocksHealingAndSedationHoldsInPlace() {
        p.setHealth(10);
        p.addEffect(new MobEffectInstance(WaywardEffects.UNHEALABLE, 100));
        // Healing 4 at health 10 leaves 10 while unhealable is active.
        p.heal(4);
        assertEquals(10, p.getHealth());

        p.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, 100));
        p.setDeltaMovement(1, 0.5, 1);
        // One tick later both horizontal speeds are zero and upward motion is gone; y may still be
        // negative, so falling is allowed.
        s.run("tick 1");
        assertEquals(0, p.getDeltaMovement().x);
        assertEquals(0, p.getDeltaMovement().z);
        assertTrue(p.getDeltaMovement().y <= 0);
    }

    @Test
    void dyingWithVampireBloodMakesAThrall() {
        p.addEffect(new MobEffectInstance(WaywardEffects.VAMPIRE_BLOOD, 600));
        // With vampire blood in the system a 1000-point generic hit does not kill; the player
        // comes back as a vampire of the thrall tier.
        p.hurt(p.damageSources().generic(), 1000);
        assertTrue(p.isAlive());
        assertTrue(MonsterUtil.isVampire(p));
        assertEquals(MonsterTier.THRALL, MonsterUtil.monsterRace(p).getTier());
        assertTrue(s.take().contains("Darkness takes you... and gives you back. You are a Thrall."));
    }

    @Test
    void anArachnesBareHandPoisonsAndAKilledPersonLeavesFlesh() {
        var man = WaywardEntities.HUMAN.get().create(p.level());
        man.moveTo(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(man);
        race(p, "arachne");
        // The main hand is empty after the reset, so this is the bare-hand blow that poisons.
        p.attack(man);
        assertTrue(man.hasEffect(MobEffects.POISON));
        man.hurt(p.damageSources().playerAttack(p), 1000);
        // A killed human drops human flesh within two blocks of its body.
        assertTrue(p.level().getEntitiesOfClass(ItemEntity.class, man.getBoundingBox().inflate(2))
                .stream().anyMatch(i -> i.getItem().is(WaywardItems.HUMAN_FLESH.get())));
        // Drops and mob are cleared here because the reset does not remove entities.
        p.level().getEntitiesOfClass(ItemEntity.class, man.getBoundingBox().inflate(2)).forEach(ItemEntity::discard);
        man.discard();
    }

    @Test
    void aWerewolfBiteInfectsAHumanPlayerOnce() {
        var wolf = WaywardEntities.HUMAN.get().create(p.level());
        wolf.moveTo(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(wolf);
        race(wolf, "werewolf");
        p.hurt(p.damageSources().mobAttack(wolf), 1);
        assertTrue(p.hasEffect(WaywardEffects.WEREWOLF_HUNGER));
        assertTrue(s.take().contains("The bite burns, and then you are hungry. Hungrier than you have ever been."));
        // Invulnerability frames are cleared so the second bite really lands; otherwise the empty
        // message list would prove nothing.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(wolf), 1);
        assertTrue(s.take().isEmpty()); // already infected: no second bite
        wolf.discard();
    }
}
