/*
 * Tests the Mark of Cain and the special child on the shared player of a booted Start: earning
 * compatibility by killing humans, getting the Mark from a Cain entity, the bearer's deathless
 * sleep, the First Blade and Azazel's blood. Tests spawn still mobs, act on them, and check the
 * chat lines returned by start.take or start.run. After each test, restore removes every
 * MarkOfCain and SpecialChild key from persistent data, resets the player, resyncs both systems
 * and drains pending messages. This keeps one test's kills, mark or sips from carrying into the
 * next.
 */
package io.github.gartetec.waywardcraft.races;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.mark.MarkOfCain;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mark of Cain (MarkSystem, MarkOfCain) and the special child (Azazel's blood, SpecialChild). */
class MarkAndSpecialChildTest {
    /**
     * One server for the whole class, started with --op so the reset and tick commands can run.
     */
    private static final Start start = Start.boot("--op");

    @BeforeAll
    static void answerTheFirstLoginPrompts() {
        // Answers the first-login race prompt with false and the name prompt with "Player", the
        // name used by the reset command.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Player", ""));
    }

    /**
     * Places the entity at (x, 64, 1.5) in the player's level. The cast below requires type to
     * produce a Mob, otherwise a ClassCastException is thrown.
     */
    private LivingEntity spawn(EntityType<? extends LivingEntity> type, double x) {
        LivingEntity e = type.create(start.player().level());
        e.moveTo(x, 64, 1.5, 0, 0);
        start.player().level().addFreshEntity(e);
        ((net.minecraft.world.entity.Mob) e).setNoAi(true); // a still target
        return e;
    }

    @AfterEach
    void restore() {
        ServerPlayer p = start.player();
        // These keys are removed before the reset command. Resync then runs for both systems on
        // the emptied data.
        for (String key : List.of(MarkOfCain.KEY_KILLS, MarkOfCain.KEY_COMPATIBLE, MarkOfCain.KEY_MARK, MarkOfCain.KEY_SLEEP_UNTIL,
                SpecialChild.KEY_SPECIAL, SpecialChild.KEY_TYPES, SpecialChild.KEY_SIPS)) p.getPersistentData().remove(key);
        start.run("/waywardcraft reset Player");
        MarkOfCain.resync(p);
        SpecialChild.resync(p);
        // Some races leave the player bodyless, so it is embodied again before health and
        // inventory are restored.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        // Drains the messages produced by the cleanup so that the next test's first take returns
        // only its own lines.
        start.take();
    }

    @Test
    void humanKillsEarnCompatibilityAndCainGivesTheMark() {
        ServerPlayer p = start.player();
        LivingEntity cain = spawn(WaywardEntities.HUMAN_CAIN.get(), 2.5);
        // Before any kills, Cain's answer is his refusal line.
        p.interactOn(cain, InteractionHand.MAIN_HAND);
        assertTrue(String.join("\n", start.take()).contains("It would burn straight through you"));
        List<String> said = new ArrayList<>();
        // Fifty kills: each one is a 1000-damage player attack on a fresh HUMAN at x -2.5, and the
        // messages from all of them are collected.
        for (int i = 0; i < 50; i++) {
            LivingEntity victim = spawn(WaywardEntities.HUMAN.get(), -2.5);
            victim.hurt(victim.damageSources().playerAttack(p), 1000);
            assertFalse(victim.isAlive());
            said.addAll(start.take());
        }
        assertEquals(50, MarkOfCain.kills(p));
        // A progress line of (10/50) must be among the collected messages, and fifty kills must
        // make the player compatible.
        assertTrue(said.stream().anyMatch(l -> l.contains("(10/50)")));
        assertTrue(MarkOfCain.isCompatible(p));
        // A second interaction after reaching compatibility is expected to burn the Mark in.
        p.interactOn(cain, InteractionHand.MAIN_HAND);
        assertTrue(String.join("\n", start.take()).contains("The Mark burns into your arm"));
        assertTrue(MarkOfCain.hasMark(p));
        cain.discard();
    }

    @Test
    void onlyAHumanKillerCounts() {
        ServerPlayer p = start.player();
        // As LEVIATHAN the same lethal attack leaves the kill count at 0.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.LEVIATHAN.get(), false);
        LivingEntity victim = spawn(WaywardEntities.HUMAN.get(), -2.5);
        victim.hurt(victim.damageSources().playerAttack(p), 1000);
        assertEquals(0, MarkOfCain.kills(p));
    }

    @Test
    void theBearerSleepsInsteadOfDyingAndWakesAKnightOfHell() {
        ServerPlayer p = start.player();
        MarkOfCain.give(p);
        // With the Mark, a 1000-point generic hit must leave the player alive as
        // KNIGHT_OF_HELL_DEMON and asleep.
        p.hurt(p.damageSources().generic(), 1000);
        assertTrue(p.isAlive());
        assertSame(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        assertTrue(MarkOfCain.isSleeping(p));
        float health = p.getHealth();
        // The hit cooldown is cleared so that unchanged health shows the sleep's protection rather
        // than the cooldown.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().generic(), 5);
        assertEquals(health, p.getHealth(), 0.001, "no harm while the Mark holds the sleeper");
    }

    @Test
    void theFirstBladeStrikesOnlyInABearersHand() {
        ServerPlayer p = start.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.FIRST_BLADE.get()));
        LivingEntity victim = spawn(WaywardEntities.HUMAN.get(), 0.5);
        // Without the Mark, the First Blade attack must leave the victim at its maximum health.
        p.attack(victim);
        assertEquals(victim.getMaxHealth(), victim.getHealth(), 0.001, "no Mark: the blade is dead");
        MarkOfCain.give(p);
        // Twenty ticks pass after the Mark is given and before the second swing, which must then
        // hurt or kill the victim.
        start.run("tick 20");
        p.attack(victim);
        assertTrue(victim.getHealth() < victim.getMaxHealth() || !victim.isAlive());
        victim.discard();
    }

    @Test
    void azazelsBloodMakesAHumanASpecialChildAndBurnsOthers() {
        ServerPlayer p = start.player();
        ItemStack blood = new ItemStack(WaywardItems.AZAZELS_BLOOD.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, blood);
        p.gameMode.useItem(p, p.level(), blood, InteractionHand.MAIN_HAND);
        // The drink's result is read from the messages of the 41 ticks run after the use.
        List<String> said = start.run("tick 41");
        assertTrue(said.stream().anyMatch(l -> l.contains("You are a Special Child")), said::toString);
        assertTrue(SpecialChild.isSpecial(p));
        // A new special child starts with exactly 5 sips and gains DEMON_SMITE.
        assertEquals(5, SpecialChild.sips(p));
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.DEMON_SMITE.get()).isPresent(), "a special child carries demonic smite");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.LEVIATHAN.get(), false);
        // One tick after the change to LEVIATHAN, DEMON_SMITE must be gone.
        start.run("tick 1");
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.DEMON_SMITE.get()).isEmpty());
        ItemStack second = new ItemStack(WaywardItems.AZAZELS_BLOOD.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, second);
        // Drinking a second time as LEVIATHAN is expected to give the rejection line instead.
        p.gameMode.useItem(p, p.level(), second, InteractionHand.MAIN_HAND);
        assertTrue(start.run("tick 41").stream().anyMatch(l -> l.contains("It was never meant for what you are")));
    }
}
