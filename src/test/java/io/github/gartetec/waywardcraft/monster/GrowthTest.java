/*
 * Checks how species trees grow on a booted server: kills, eaten hearts, spells, powers and flight
 * add progress to the tree of the player's race, and the 250th heart raises a werewolf to elite.
 * grown folds a tree's points and progress into one number, so each test reads it before and after
 * an action and asserts the difference. near spawns a still mob beside the player with aim set on
 * the torso; eat uses a held food and runs 40 ticks. restore resets race, aim, flight, effects,
 * inventory, health, food and nearby entities after each test.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.item.HeartItem;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.monster.WerewolfInfection;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Growth: kills, meals, casts, powers and flight feed the species tree; hearts make an elite werewolf. */
class GrowthTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    /** A person who never rose as a vengeful ghost: not a plain HUMAN, raceless as it was never spawned in. */
    final EntityType<? extends Mob> PERSON = WaywardEntities.HUMAN_AMAZON.get();

    static void race(LivingEntity e, String id) {
        RaceAPI.getRaceFrom(e).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    /** All the growth a tree has had: its points and its progress toward the next one. */
    double grown(String tree) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("waywardcraft", tree);
        // Folding points into progress means a gain that completes a point still shows in full in
        // the difference.
        return SkillAPI.getPoints(p, id) * SkillAPI.PROGRESS_PER_POINT + SkillAPI.getProgress(p, id);
    }

    Mob near(EntityType<? extends Mob> type) {
        Mob m = type.create(p.level());
        // One block along x, inside the 8-block box restore clears.
        m.moveTo(p.getX() + 1, p.getY(), p.getZ());
        m.setNoAi(true);
        AimSystem.setAim(p, BodyPart.TORSO); // blows land on the body, taking no limb
        p.level().addFreshEntity(m);
        return m;
    }

    List<String> eat(ItemStack food) {
        p.setItemInHand(InteractionHand.MAIN_HAND, food);
        // useItem only starts eating; the 40 ticks run give the use time to finish before the
        // messages are returned.
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        return s.run("tick 40");
    }

    @BeforeAll
    static void join() {
        // Boots first, so the payloads have a running server to reach.
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        AimSystem.setAim(p, null);
        // Both flags reset, so a tink's flight can't carry into the next test.
        p.getAbilities().flying = false;
        p.getAbilities().mayfly = false;
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        s.server.overworld().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(8), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        s.take();
    }

    @Test
    void aWerewolfTearsOutAPersonsHeartAndGrowsByKillAndMeal() {
        race(p, "werewolf");
        double before = grown("werewolf");
        Mob person = near(PERSON);
        person.hurt(p.damageSources().playerAttack(p), 1000); // bare claws
        // 25 for the kill as a werewolf plus 3, 28 in all.
        assertEquals(before + 25 + 3, grown("werewolf"), 1e-6); // and 3 of every tree's kill progress
        // The heart is sought among items within 2 blocks of the body and must be marked
        // human-like.
        ItemEntity heart = p.level().getEntitiesOfClass(ItemEntity.class, person.getBoundingBox().inflate(2)).stream()
                .filter(i -> i.getItem().is(WaywardItems.HEART.get())).findFirst().orElseThrow();
        assertTrue(HeartItem.component(heart.getItem()).humanlike());

        // Food 10 leaves room to eat the heart.
        p.getFoodData().setFoodLevel(10);
        // A copy is eaten, so the dropped item entity stays as it was.
        eat(heart.getItem().copy());
        // The 28 from the kill plus 30 for the heart.
        assertEquals(before + 28 + 30, grown("werewolf"), 1e-6); // a person's heart: 30
        // The eaten heart is counted on the monster instance's tag.
        assertEquals(1, MonsterUtil.monsterInstance(p).orElseThrow().getOrCreateTag().getInt(WerewolfInfection.TAG_HEARTS));
    }

    @Test
    void theTwoHundredAndFiftiethHeartMakesAnEliteWerewolf() {
        race(p, "werewolf");
        // Starting the count at 249 makes the next heart the 250th.
        MonsterUtil.monsterInstance(p).orElseThrow().getOrCreateTag().putInt(WerewolfInfection.TAG_HEARTS, 249);
        // HeartItem.of builds the heart straight from a fresh person, with no kill needed.
        var out = eat(HeartItem.of(near(PERSON)));
        assertTrue(out.contains("Two hundred and fifty hearts. Your power has grown: you are an Elite Werewolf."), out.toString());
        assertTrue(MonsterUtil.isWerewolf(p));
        assertEquals(MonsterTier.ELITE, MonsterUtil.monsterRace(p).getTier());
    }

    @Test
    void castsPowersAndFlightFeedTheirTrees() {
        race(p, "wicked_witch");
        double witch = grown("wicked_witch");
        s.run("/waywardcraft spell conjure_rain");
        // A cast of conjure_rain adds 8 to the witch's tree.
        assertEquals(witch + 8, grown("wicked_witch"), 1e-6);
        // Clears the weather the spell changed so it can't carry into later tests.
        p.serverLevel().setWeatherParameters(0, 0, false, false);

        race(p, "djinn");
        double djinn = grown("djinn");
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.DJINN_INVISIBILITY.get());
        // The power is learned first, then triggered through the payload a client sends.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.DJINN_INVISIBILITY.get().getRegistryName(), 2, 0, 0));
        assertEquals(djinn + 4 + 1, grown("djinn"), 1e-6); // and 1 for practising a power of its tree
        // Sent again after the check, so its growth is never measured; the power is then forgotten
        // and energy refilled before the tink part.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.DJINN_INVISIBILITY.get().getRegistryName(), 2, 0, 0));
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(WaywardAbilities.DJINN_INVISIBILITY.get());
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));

        race(p, "tink");
        s.run("tick 1"); // a tink may fly
        double tink = grown("tink");
        p.getAbilities().flying = true; // and takes off
        // Twenty ticks in flight are one second on the wing, worth 1.
        s.run("tick 20");
        assertEquals(tink + 1, grown("tink"), 1e-6); // a second on the wing
    }

    @Test
    void onlyKillsThatCountFeedATree() {
        // Read while still human; the same baseline serves the human kill and the werewolf's hell
        // hound kill.
        double werewolf = grown("werewolf");
        near(PERSON).hurt(p.damageSources().playerAttack(p), 1000); // a human grows no monster tree
        assertEquals(werewolf, grown("werewolf"), 1e-6);

        race(p, "werewolf");
        near(WaywardEntities.HELL_HOUND.get()).hurt(p.damageSources().playerAttack(p), 1000); // neither person nor enemy
        assertEquals(werewolf, grown("werewolf"), 1e-6);
        near(EntityType.ZOMBIE_VILLAGER).hurt(p.damageSources().playerAttack(p), 1000); // an enemy
        // The enemy kill adds 6 in all.
        assertEquals(werewolf + 6, grown("werewolf"), 1e-6);

        race(p, "amazon");
        double amazon = grown("amazon");
        near(WaywardEntities.HELL_HOUND.get()).hurt(p.damageSources().playerAttack(p), 1000); // amazons grow from any kill
        assertEquals(amazon + 5, grown("amazon"), 1e-6);
        near(EntityType.ZOMBIE_VILLAGER).hurt(p.damageSources().playerAttack(p), 1000);
        // The zombie villager adds 15 more on top of the hell hound's 5.
        assertEquals(amazon + 5 + 15, grown("amazon"), 1e-6);
    }
}
