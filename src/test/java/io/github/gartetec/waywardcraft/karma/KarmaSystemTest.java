/*
 * Checks karma from kills, the offer to become an angel in Heaven, the mirroring of karma as skill
 * points, and healing. spawn charges the player's swing and adds a mob set up as if hatched from a
 * spawn egg; kill drops the victim to 0.1 health so a single attack finishes it, then returns the
 * lines sent. Every test works through s.player(). restore resets karma and race and sends the
 * player back to the overworld, so the Heaven tests do not leave the player there.
 */
package io.github.gartetec.waywardcraft.karma;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Karma for kills, the angel offer in Heaven and the mirror to the client. */
class KarmaSystemTest {
    private final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        KarmaAPI.set(s.player(), 0);
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.HUMAN.get(), false);
        s.player().teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    /** Spawns a mob of the type beside the player, as a spawn egg does, with the player's swing charged. */
    private <T extends Mob> T spawn(EntityType<T> type) {
        // The twenty ticks go first, so the player's attack is fully charged by the time kill
        // swings.
        s.run("tick 20");
        ServerLevel level = s.player().serverLevel();
        T mob = type.create(level);
        mob.moveTo(2.5, 64, 0.5, 0, 0);
        // finalizeSpawn with SPAWN_EGG sets the mob up the way an egg-spawned one is, before it
        // joins the level.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.SPAWN_EGG, null);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The player lands the killing blow. */
    private List<String> kill(LivingEntity victim) {
        // At 0.1 health any landing hit kills, so the messages returned come from the killing
        // blow.
        victim.setHealth(0.1F);
        s.player().attack(victim);
        assertTrue(victim.isDeadOrDying());
        return s.take();
    }

    @Test
    void killsOfPeopleAngelsAndTheWicked() {
        assertTrue(kill(spawn(WaywardEntities.HUMAN.get())).contains("Your karma darkens (-5)"));
        assertTrue(kill(spawn(WaywardEntities.HUMAN_ANGEL.get())).contains("Your karma darkens (-10)"));
        assertTrue(kill(spawn(WaywardEntities.HUMAN_DEMON.get())).contains("Your karma lightens (+5)"));
        // The three kills add up: -5, then -10, then +5 gives -10.
        assertEquals(-10, KarmaAPI.get(s.player()));
    }

    @Test
    void killingAMobThatHurtSomeoneElseGoodIsVengeance() {
        Mob hound = spawn(WaywardEntities.HELL_HOUND.get());
        KarmaAPI.set(s.player(), 10);
        s.player().setInvulnerable(false); // out of the race-choice hold
        assertTrue(s.player().hurt(s.player().damageSources().mobAttack(hound), 1.0F));
        // The hound hurt only the player who then killed it, so no vengeance bonus is given and
        // karma stays at 10.
        kill(hound);                                  // it hurt only its killer: no bonus
        assertEquals(10, KarmaAPI.get(s.player()));

        ServerPlayer bob = new ServerPlayer(s.server, s.server.overworld(),
                new GameProfile(UUID.randomUUID(), "Bob"), ClientInformation.createDefault());
        s.server.getPlayerList().placeNewPlayer(bob);
        try {
            KarmaAPI.set(bob, 5);
            bob.setInvulnerable(false);
            Mob other = spawn(WaywardEntities.HELL_HOUND.get());
            assertTrue(bob.hurt(bob.damageSources().mobAttack(other), 1.0F));
            assertTrue(kill(other).contains("Your karma lightens (+3)"));
            // Bob, with karma 5, is hurt by a second hound; killing that hound adds 3, so 10 + 3
            // gives 13.
            assertEquals(13, KarmaAPI.get(s.player()));
        } finally {
            // Removing the extra player in finally keeps Bob out of later tests even when an
            // assertion fails.
            s.server.getPlayerList().remove(bob);
        }
    }

    @Test
    void angelOfferInHeavenAndItsAnswers() {
        KarmaAPI.set(s.player(), 44);
        s.run("/waywardcraft goto waywardcraft:heaven");
        assertEquals(List.of(), s.run("tick 20"));            // below 45: no voice
        assertEquals(List.of("Nobody is asking."), s.run("/waywardcraft ascend accept"));

        KarmaAPI.set(s.player(), 45);
        List<String> offer = s.run("tick 20");
        assertTrue(offer.get(0).startsWith("A voice, very close and very far"), offer.toString());
        assertEquals("[Become an Angel]  [Remain as you are]", offer.get(1));
        assertEquals(List.of("\"Then go in peace.\""), s.run("/waywardcraft ascend decline"));
        assertEquals(List.of("Nobody is asking."), s.run("/waywardcraft ascend accept"));
        assertEquals(List.of(), s.run("tick 20"));            // the voice waits ten minutes

        // Removing this stored time lets the next ticks make the offer again, so accepting turns
        // the player into an Angel.
        s.player().getPersistentData().remove("waywardcraft:angel_offer_at");
        s.run("tick 20");
        assertEquals(List.of("Light pours into you where the rest of you used to be. You are an Angel."),
                s.run("/waywardcraft ascend accept"));
        assertSame(WaywardRaces.ANGEL.get(), RaceAPI.getRaceFrom(s.player()).getRace().orElseThrow().getRace());
    }

    @Test
    void offerClosesWhenLeavingHeaven() {
        KarmaAPI.set(s.player(), 50);
        s.run("/waywardcraft goto waywardcraft:heaven");
        // The same stored time is cleared so the offer comes at once at 50 karma; leaving Heaven
        // must then close it.
        s.player().getPersistentData().remove("waywardcraft:angel_offer_at");
        assertFalse(s.run("tick 20").isEmpty());
        s.run("/waywardcraft goto minecraft:overworld");
        s.run("tick 20");
        assertEquals(List.of("Nobody is asking."), s.run("/waywardcraft ascend accept"));
    }

    @Test
    void karmaIsMirroredAsSkillPoints() {
        s.run("/waywardcraft karma set Player -30");
        // The test expects skill points equal to karma plus 100, so -30 shows as 70.
        assertEquals(List.of("Player has 70 waywardcraft:karma"), s.run("/skilltree points Player waywardcraft:karma"));
    }

    @Test
    void healingAGoodSoulEarnsOncePerMinute() {
        ServerPlayer healer = s.player();
        RaceAPI.getRaceFrom(healer).setRace(WaywardRaces.RIT_ZIEN.get(), false);
        ServerPlayer bob = new ServerPlayer(s.server, s.server.overworld(),
                new GameProfile(UUID.randomUUID(), "Patient"), ClientInformation.createDefault());
        // The patient faces the healer at yaw 180 from two blocks along +z, and the healer faces
        // +z at yaw 0.
        bob.moveTo(0.5, 64, 2.5, 180, 0);                      // right in front of the healer
        s.server.getPlayerList().placeNewPlayer(bob);
        try {
            KarmaAPI.set(bob, 5);
            healer.moveTo(0.5, 64, 0.5, 0, 0);                  // looking at the patient
            // Grace is added before each cast so the spell can be paid for.
            GraceAPI.addGrace(healer, 100);
            s.take();
            assertTrue(s.run("/waywardcraft spell healing").contains("Your karma lightens (+2)"));
            assertEquals(2, KarmaAPI.get(healer));
            s.run("tick 100");                                  // past the spell's cooldown, not the minute
            GraceAPI.addGrace(healer, 100);
            s.run("/waywardcraft spell healing");
            // The second heal falls inside the same minute, so karma must stay at 2.
            assertEquals(2, KarmaAPI.get(healer));
        } finally {
            s.server.getPlayerList().remove(bob);
        }
    }
}
