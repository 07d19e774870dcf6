/*
 * Tests race passives on spawned mobs and on the shared player: Frankenstein and zombie death
 * rules, a zombie's rot, ghoul head hits, demon weakness to holy damage and a graceless Seraphim's
 * rise. mob spawns a still HUMAN_ANGEL, sets its race and records it in spawned. hurt clears the
 * hit cooldown before each blow so that every consecutive blow in a test lands. restore discards
 * the spawned mobs, clears the aim, resets the player and rebuilds a stone floor at y 63 with air
 * above, across x and z from -4 to 4. This undoes the rot test's grass and returns the player to
 * the centre.
 */
package io.github.gartetec.waywardcraft.races;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The races' passive rules not covered by RaceRulesTest/GraceTest: frankenstein, zombie, ghoul, demon, graceless. */
class PassiveRacesTest {
    /**
     * A single server for the class, started with --op so the reset and tick commands work.
     */
    private static final Start start = Start.boot("--op");
    /**
     * Filled by mob and emptied in restore. JUnit creates a new instance for each test by default,
     * so each test starts with an empty list.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @BeforeAll
    static void answerTheFirstLoginPrompts() {
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        // Answers the race prompt with false and names the player "Player", the name the reset
        // command uses.
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Player", ""));
        // The angel tree's once-ever Rit Zien roll (20%) is spent, so no tick turns an angel into one mid-test.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(start.player(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel"), "rit_zien_awakening");
    }

    /**
     * Sets the race and embodies the player if that race left it bodyless, so body-based checks
     * such as demon armor or zombie rot have a body to work on.
     */
    private ServerPlayer become(SupernaturalRace race) {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(race, false);
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        return p;
    }

    /** A still person of the race at full health (not a plain HUMAN, whose death may raise a ghost). */
    private LivingEntity mob(SupernaturalRace race) {
        // The race is set after spawning, and health is then set to the maximum, because the race
        // change can change max health.
        Mob e = WaywardEntities.HUMAN_ANGEL.get().create(start.player().level());
        e.moveTo(0.5, 64, 3.5, 0, 0);
        start.player().level().addFreshEntity(e);
        e.setNoAi(true);
        RaceAPI.getRaceFrom(e).setRace(race, false);
        e.setHealth(e.getMaxHealth());
        spawned.add(e);
        return e;
    }

    private static void hurt(LivingEntity e, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Zeroed before every blow so that the damage cooldown never swallows a hit within a test.
        e.invulnerableTime = 0;
        e.hurt(source, amount);
    }

    @AfterEach
    void restore() {
        spawned.forEach(Entity::discard);
        ServerPlayer p = start.player();
        // A null aim removes whatever body part a test aimed at.
        AimSystem.setAim(p, null);
        start.run("/waywardcraft reset Player");
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        GraceAPI.setDamagedGrace(p, 0);
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        // Food is refilled because a Frankenstein regenerates only when fed.
        p.getFoodData().setFoodLevel(20);
        // Rebuilds the 9 by 9 box from y 62 to 66 with stone at y 63 and air elsewhere. Flag 3
        // updates neighbours and sends the change to clients.
        for (BlockPos b : BlockPos.betweenClosed(-4, 62, -4, 4, 66, 4))
            p.level().setBlock(b, (b.getY() == 63 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        // Places the player back on the centre of the restored floor.
        p.teleportTo(0.5, 64, 0.5);
        // Drains leftover messages so that the next test starts with none.
        start.take();
    }

    @Test
    void onlyDecapitationOrBypassingDamageKillsAFrankenstein() {
        LivingEntity sewn = mob(WaywardRaces.FRANKENSTEIN.get());
        // A generic 100 leaves a Frankenstein at 0.5 health instead of killing it.
        hurt(sewn, sewn.damageSources().generic(), 100);
        assertEquals(0.5, sewn.getHealth(), 0.001);
        hurt(sewn, sewn.damageSources().source(SupernaturalDamageTypes.DECAPITATION), 100);
        assertFalse(sewn.isAlive(), "decapitation");
        LivingEntity other = mob(WaywardRaces.FRANKENSTEIN.get());
        // A second Frankenstein is killed by out-of-world damage, which bypasses invulnerability.
        hurt(other, other.damageSources().fellOutOfWorld(), 100);
        assertFalse(other.isAlive(), "damage that bypasses invulnerability");
    }

    @Test
    void unhealableStopsFrankensteinRegeneration() {
        ServerPlayer p = become(WaywardRaces.FRANKENSTEIN.get());
        p.setHealth(10);
        p.addEffect(new MobEffectInstance(WaywardEffects.UNHEALABLE, 100));
        start.run("tick 4");
        assertEquals(10, p.getHealth(), 0.001);
    }

    @Test
    void aZombieDiesOnlyBuriedWithAStakeOrToAHeavyHolyBlow() {
        ServerPlayer p = start.player();
        LivingEntity zombie = mob(WaywardRaces.ZOMBIE.get());
        // Worked case: 100 IN_WALL damage on an unstaked zombie stops at exactly 1 health.
        hurt(zombie, zombie.damageSources().source(net.minecraft.world.damagesource.DamageTypes.IN_WALL), 100);
        assertEquals(1, zombie.getHealth(), 0.001, "not staked: the earth can't take the last point");
        zombie.setHealth(10);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_SWORD));
        AimSystem.setAim(p, BodyPart.LEFT_ARM); // no part loss can kill it
        // With 10 health and an aim at the left arm, a wooden-sword hit of 3 must stake the
        // zombie. After that, 1 point of IN_WALL damage kills it.
        hurt(zombie, zombie.damageSources().playerAttack(p), 3);
        assertTrue(io.github.gartetec.waywardcraft.races.undead.UndeadRace.isStaked(zombie));
        hurt(zombie, zombie.damageSources().source(net.minecraft.world.damagesource.DamageTypes.IN_WALL), 1);
        assertFalse(zombie.isAlive(), "staked and buried");
        LivingEntity other = mob(WaywardRaces.ZOMBIE.get());
        other.setHealth(10);
        // Worked case: at 10 health a holy 12 leaves 0.5, and the following holy 10 kills.
        hurt(other, other.damageSources().source(SupernaturalDamageTypes.HOLY), 12);
        assertEquals(0.5, other.getHealth(), 0.001, "a barely lethal holy blow leaves it standing");
        hurt(other, other.damageSources().source(SupernaturalDamageTypes.HOLY), 10);
        assertFalse(other.isAlive());
    }

    @Test
    void aZombieRotsThePlantsAroundIt() {
        // The rot is tested on the player as a zombie, so the box around it is its surroundings.
        ServerPlayer p = become(WaywardRaces.ZOMBIE.get());
        // Every block the rot may sample holds a grass block or a plant, so each of its picks finds one.
        for (BlockPos b : BlockPos.betweenClosed(-4, 62, -4, 4, 66, 4))
            p.level().setBlock(b, (b.getY() == 63 ? Blocks.GRASS_BLOCK : Blocks.SHORT_GRASS).defaultBlockState(), 3);
        // Two hundred ticks give the rot time to act.
        start.run("tick 200");
        int grass = 0, plants = 0, coarse = 0;
        for (BlockPos b : BlockPos.betweenClosed(-4, 62, -4, 4, 66, 4)) {
            if (p.level().getBlockState(b).is(Blocks.GRASS_BLOCK)) grass++;
            if (p.level().getBlockState(b).is(Blocks.SHORT_GRASS)) plants++;
            if (p.level().getBlockState(b).is(Blocks.COARSE_DIRT)) coarse++;
        }
        // The box holds 81 positions per layer: 81 grass blocks at y 63 and 4 × 81 = 324 short
        // grass on the other four layers, and at least one must be gone.
        assertTrue(grass + plants < 81 + 324, "twelve picks rot what they find");
        // Every grass block that is lost must have become coarse dirt, so the coarse count equals
        // 81 minus the grass left.
        assertEquals(81 - grass, coarse, "grass blocks turn to coarse dirt");
    }

    @Test
    void onlyAHeadHitKillsAGhoulAndAnAimedOneHitsTwice() {
        ServerPlayer p = start.player();
        LivingEntity ghoul = mob(WaywardRaces.GHOUL.get());
        AimSystem.setAim(p, BodyPart.LEFT_ARM); // a body blow where no part loss can kill
        // A 100-point blow to the left arm leaves the ghoul at 0.5.
        hurt(ghoul, ghoul.damageSources().playerAttack(p), 100);
        assertEquals(0.5, ghoul.getHealth(), 0.001, "a body blow leaves it standing");
        ghoul.setHealth(20);
        AimSystem.setAim(p, BodyPart.HEAD);
        hurt(ghoul, ghoul.damageSources().playerAttack(p), 3);
        // Worked case: a head hit of 3 doubled is 6, so health falls from 20 to 14.
        assertEquals(14, ghoul.getHealth(), 0.001, "an aimed head hit doubles");
        AimSystem.setAim(p, BodyPart.HEAD);
        hurt(ghoul, ghoul.damageSources().playerAttack(p), 100);
        assertFalse(ghoul.isAlive());
    }

    @Test
    void demonsTakeHolyDamageTwiceAndAngelicThrice() {
        ServerPlayer p = become(WaywardRaces.DEMON.get());
        // Index 0 holds the health lost to cactus, index 1 to holy damage and index 2 to
        // angelic-key damage, all from blows of 4.
        float[] lost = new float[3];
        var sources = List.of(p.damageSources().source(net.minecraft.world.damagesource.DamageTypes.CACTUS), p.damageSources().source(SupernaturalDamageTypes.HOLY),
                p.damageSources().source(SupernaturalDamageTypes.ANGELIC_KEY));
        for (int i = 0; i < 3; i++) {
            // Health is refilled before each blow so that every loss is measured from the same
            // full start.
            p.setHealth(p.getMaxHealth());
            hurt(p, sources.get(i), 4);
            lost[i] = p.getMaxHealth() - p.getHealth();
        }
        // The demon's armor takes the same share of each of these small blows.
        assertEquals(2 * lost[0], lost[1], 0.001);
        assertEquals(3 * lost[0], lost[2], 0.001);
    }

    @Test
    void aFallenSeraphimLosesSmiteAndRisesOnlyBelowNinetyPercent() {
        ServerPlayer p = become(WaywardRaces.SERAPHIM.get());
        // Smite is learned first so that its removal on demotion can be seen.
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.SMITE.get());
        GraceAPI.setDamagedGrace(p, GraceAPI.getRawMaxGrace(p));
        start.run("tick 1");
        assertSame(WaywardRaces.GRACELESS_SERAPHIM.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.SMITE.get()).isEmpty(), "the graceless can't smite");
        // Worked case: 90% of 250 is 225, so 226 damaged grace stays graceless and 224 restores
        // SERAPHIM.
        GraceAPI.setDamagedGrace(p, 226);
        start.run("tick 1");
        assertSame(WaywardRaces.GRACELESS_SERAPHIM.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace(), "still above 90% of 250");
        GraceAPI.setDamagedGrace(p, 224);
        start.run("tick 1");
        assertSame(WaywardRaces.SERAPHIM.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
    }
}
