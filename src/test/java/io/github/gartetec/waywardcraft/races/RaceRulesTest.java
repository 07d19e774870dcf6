/*
 * Tests that setting a race applies its stats, abilities, body state and passive rules to the
 * single player of a booted Start. Each test calls become and then checks attributes, abilities,
 * possession, food, health or visibility, sometimes after running ticks or skilltree commands
 * through start.run. restore resets the player and the angel skill tree, marks the Rit Zien roll
 * spent again, and re-embodies the player. It also sets health to the maximum, the hit cooldown to
 * zero and food to full, removes effects and makes the player visible, so each test starts from
 * the same state.
 */
package io.github.gartetec.waywardcraft.races;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Setting a race applies its stats and hooks (RaceStats, DivineRace, RaceUtil through the races that use them). */
class RaceRulesTest {
    /**
     * Booted once with --op, so the commands in the tests and in restore are allowed.
     */
    private static final Start start = Start.boot("--op");

    /**
     * Sets the race without embodying, so tests can check the bodyless state a race leaves behind.
     */
    private ServerPlayer become(SupernaturalRace race) {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(race, false);
        return p;
    }

    /** The first-login species and name prompts hold the player invulnerable until answered. */
    @BeforeAll
    static void answerTheFirstLoginPrompts() {
        // The race prompt is answered with false and the name with "Player", the target of both
        // reset commands.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Player", ""));
        // The angel tree's once-ever Rit Zien roll (20%) is spent, so no tick turns an angel into one mid-test.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(start.player(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel"), "rit_zien_awakening");
    }

    @AfterEach
    void restore() {
        start.run("/waywardcraft reset Player");
        // Undoes the angel-tree unlocks made by /skilltree unlock, such as the seraphim promotion.
        start.run("/skilltree reset Player waywardcraft:angel");
        ServerPlayer p = start.player();
        // The reset makes the Rit Zien roll rollable again: it is spent anew.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(p,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel"), "rit_zien_awakening");
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        // Food is refilled because the hunger and Frankenstein tests change it.
        p.getFoodData().setFoodLevel(20);
        p.removeAllEffects();
        // A ghost leaves the player invisible, and later checks expect a visible player.
        p.setInvisible(false);
    }

    @Test
    void tierRacesCarryTheirPresetStats() {
        ServerPlayer p = become(WaywardRaces.GOD.get());
        // Worked values: GOD has 220 max health and 101 attack damage, KNIGHT_OF_HELL_DEMON has 60
        // and 21, and HUMAN has the player's base 20 and 1.
        assertEquals(220, p.getAttributeValue(Attributes.MAX_HEALTH), 0.001);
        assertEquals(101, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 0.001);
        become(WaywardRaces.KNIGHT_OF_HELL_DEMON.get());
        assertEquals(60, p.getAttributeValue(Attributes.MAX_HEALTH), 0.001);
        assertEquals(21, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 0.001);
        become(WaywardRaces.HUMAN.get());
        assertEquals(20, p.getAttributeValue(Attributes.MAX_HEALTH), 0.001);
        assertEquals(1, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 0.001);
    }

    @Test
    void angelGetsGracePoolAndStartsBodyless() {
        ServerPlayer p = become(WaywardRaces.ANGEL.get());
        // ANGEL has 24 max health and at least 100 max grace, starts disembodied and counts as
        // angelic for RaceUtil.
        assertEquals(24, p.getAttributeValue(Attributes.MAX_HEALTH), 0.001);
        assertTrue(p.getAttributeValue(SupernaturalAttributes.MAX_GRACE) >= 100);
        assertTrue(PossessionAPI.isDisembodied(p), "the lower angels start formless");
        assertTrue(RaceUtil.isAngelicRace(p));
    }

    @Test
    void raceChangeTakesWhatTheNewRaceMayNotKeep() {
        ServerPlayer p = become(WaywardRaces.GOD.get());
        Abilities abilities = AbilityAPI.getAbilitiesFrom(p);
        // Three abilities are learned as GOD, one from each tree, so the next race change can be
        // seen sorting them.
        abilities.learnAbility(WaywardAbilities.SMITE.get());
        abilities.learnAbility(WaywardAbilities.TELEKINESIS.get());
        abilities.learnAbility(WaywardAbilities.HOUND_CALL.get());
        // Setting the same race again is enough for sorting: Smite stays, while telekinesis and
        // hound call are taken.
        become(WaywardRaces.GOD.get());
        assertTrue(abilities.getAbility(WaywardAbilities.SMITE.get()).isPresent(), "an angel keeps Smite");
        assertTrue(abilities.getAbility(WaywardAbilities.TELEKINESIS.get()).isEmpty(), "ghost-tree power goes");
        assertTrue(abilities.getAbility(WaywardAbilities.HOUND_CALL.get()).isEmpty(), "demon-tree power goes");
        // LEVIATHAN is not angelic, so Smite is taken as well.
        become(WaywardRaces.LEVIATHAN.get());
        assertTrue(abilities.getAbility(WaywardAbilities.SMITE.get()).isEmpty(), "Smite goes with the angel");
    }

    @Test
    void aBodylessAngelPromotedToSeraphimKeepsSmite() {
        ServerPlayer p = become(WaywardRaces.ANGEL.get());
        // Smite is unlocked before seraphim. The promotion must keep the player bodyless and keep
        // Smite.
        start.run("/skilltree unlock Player waywardcraft:angel smite");
        start.run("/skilltree unlock Player waywardcraft:angel seraphim");
        assertSame(WaywardRaces.SERAPHIM.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        assertTrue(PossessionAPI.isDisembodied(p), "still bodyless");
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.SMITE.get()).isPresent());
    }

    @Test
    void leviathanCutsDamageAndRegenerates() {
        ServerPlayer p = become(WaywardRaces.LEVIATHAN.get());
        assertEquals(60, p.getAttributeValue(Attributes.MAX_HEALTH), 0.001);
        assertEquals(7, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 0.001);
        // Worked case: a generic 20 is cut to 5, so health goes from 60 to 55, and twenty ticks,
        // one second, add 0.5.
        p.setHealth(60);
        p.hurt(p.damageSources().generic(), 20);
        assertEquals(55, p.getHealth(), 0.001);
        start.run("tick 20");
        assertEquals(55.5, p.getHealth(), 0.001, "a quarter heart a second");
    }

    @Test
    void frankensteinSurvivesOrdinaryLethalHitsAndRegeneratesOnlyFed() {
        ServerPlayer p = become(WaywardRaces.FRANKENSTEIN.get());
        p.setHealth(6);
        // Worked case: from 6 health, a lethal 10 stops at 0.5 and the player lives.
        p.hurt(p.damageSources().generic(), 10);
        assertEquals(0.5, p.getHealth(), 0.001);
        assertTrue(p.isAlive());
        // With food at 0, four ticks restore nothing. With food at 20, four ticks add 1, taking
        // health from 0.5 to 1.5.
        p.getFoodData().setFoodLevel(0);
        start.run("tick 4");
        assertEquals(0.5, p.getHealth(), 0.001, "no regeneration when starving");
        p.getFoodData().setFoodLevel(20);
        start.run("tick 4");
        assertEquals(1.5, p.getHealth(), 0.001);
    }

    @Test
    void divineRacesNeverHunger() {
        ServerPlayer p = become(WaywardRaces.GOD.get());
        // A GOD's food of 5 is back at 20 after one tick, while a HUMAN's stays at 5.
        p.getFoodData().setFoodLevel(5);
        start.run("tick 1");
        assertEquals(20, p.getFoodData().getFoodLevel());
        become(WaywardRaces.HUMAN.get());
        p.getFoodData().setFoodLevel(5);
        start.run("tick 1");
        assertEquals(5, p.getFoodData().getFoodLevel());
    }

    @Test
    void demonsAreSoulshornPossessorsWeakToHolyDamage() {
        ServerPlayer p = become(WaywardRaces.DEMON.get());
        Abilities abilities = AbilityAPI.getAbilitiesFrom(p);
        assertTrue(abilities.getAbility(WaywardAbilities.POSSESSION.get()).isPresent());
        assertTrue(abilities.getAbility(WaywardAbilities.DEMON_DEAL.get()).isEmpty(), "a plain demon makes no deals");
        // A plain DEMON has possession but no deals, 25 max soul and no body, and CROSSROADS_DEMON
        // adds deals.
        assertEquals(25, p.getAttributeValue(SupernaturalAttributes.MAX_SOUL), 0.001);
        assertTrue(PossessionAPI.isDisembodied(p));
        become(WaywardRaces.CROSSROADS_DEMON.get());
        assertTrue(abilities.getAbility(WaywardAbilities.DEMON_DEAL.get()).isPresent());
        // The demon is embodied and healed so that the holy hit is measured against full health.
        PossessionAPI.embody(p);
        p.setHealth(p.getMaxHealth());
        float before = p.getHealth();
        // A holy 2 doubled is 4, and a loss above 3 still leaves room for the armor's cut.
        p.hurt(p.damageSources().source(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.HOLY), 2);
        assertTrue(before - p.getHealth() > 3, "holy damage doubled (before armor)");
        become(WaywardRaces.HUMAN.get());
        assertTrue(abilities.getAbility(WaywardAbilities.POSSESSION.get()).isEmpty(), "intrinsic powers go with the race");
    }

    @Test
    void zombiesShrugOffMundaneDeathUntilStaked() {
        ServerPlayer p = become(WaywardRaces.ZOMBIE.get());
        p.setHealth(5);
        // Worked case: from 5 health, a generic 50 stops at 1.
        p.hurt(p.damageSources().generic(), 50);
        assertEquals(1, p.getHealth(), 0.001);
        p.invulnerableTime = 0;
        net.minecraft.world.entity.LivingEntity hunter = io.github.gartetec.waywardcraft.registry.WaywardEntities.HUMAN.get().create(p.level());
        hunter.moveTo(1.5, 64, 0.5, 0, 0);
        p.level().addFreshEntity(hunter);
        hunter.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WOODEN_SWORD));
        p.setHealth(10);
        // Drains earlier messages so that the stake-message check sees only the hunter's hit.
        start.take();
        // Health is set to 10 first, and the hunter's wooden-sword blow of 3 must stake the zombie
        // and send the stake message.
        p.hurt(p.damageSources().mobAttack(hunter), 3);
        assertTrue(io.github.gartetec.waywardcraft.races.undead.UndeadRace.isStaked(p));
        assertTrue(start.take().stream().anyMatch(l -> l.contains("The stake pins something in you")));
        hunter.discard();
    }

    @Test
    void ghostsAreUnseenRefuseEffectsAndIronLocksThem() {
        ServerPlayer p = become(WaywardRaces.GHOST.get());
        assertTrue(p.isInvisible());
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.NIGHT_VISION, 100));
        // A ghost refuses Night Vision, so the effect is absent right after it is added.
        assertFalse(p.hasEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION));
        // Speed is read before the iron hit. One tick later it must be lower, and after 200 more
        // ticks it must be back to the same value.
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        p.hurt(p.damageSources().source(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.IRON), 1);
        start.run("tick 1");
        assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "iron slows a bodiless ghost");
        start.run("tick 200");
        assertEquals(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 0.0001, "the iron lock wears off");
    }

    @Test
    void aGhostResetToHumanIsSeenAgain() {
        ServerPlayer p = become(WaywardRaces.GHOST.get());
        // A tick after becoming a ghost the player is invisible. After the reset and another tick,
        // the player is seen again.
        start.run("tick 1");
        assertTrue(p.isInvisible());
        start.run("/waywardcraft reset Player");
        start.run("tick 1");
        assertFalse(p.isInvisible());
    }
}
