/*
 * Tests monster key powers by giving the player a race by id, standing still mobs or extra players
 * in front of it along +z, sending a press and a release, and reading back health, hunger,
 * effects, karma, dimension and messages. The fields are instance fields, so each test gets its
 * own s, p and karma baseline, read when the instance is made. Everything made by ahead or
 * otherPlayer goes into spawned. After each test, restore removes those entities and resets race,
 * effects, flight, Avalon return data, position, food, energy and karma, then drains s.take() so
 * leftover messages don't reach the next test.
 */
package io.github.gartetec.waywardcraft.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;
import io.github.gartetec.waywardcraft.possession.InnerWorldDimensions;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.races.special_child.TelepathyAbility;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Monster key powers as the client's key press reaches them: bites, sniff, scream, touch, apporting, telepathy. */
class MonsterAbilitiesTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Karma before any power is used. The bite tests expect this minus 10, and restore writes it
     * back.
     */
    private final int karma = KarmaAPI.get(p);

    /**
     * Looks the race up in the registry under the waywardcraft namespace, so id must be the bare
     * path, such as "thrall" or "djinn".
     */
    private void race(LivingEntity e, String id) {
        RaceAPI.getRaceFrom(e).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    /**
     * Sends action 0 then action 1 so a power that acts on release fires inside one call. Returns
     * what s.take() gives back for message checks.
     */
    private List<String> press(SupernaturalAbility ability) {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), 0, 0, 0));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), 1, 0, 0));
        return s.take();
    }

    /** A still creature z blocks ahead of the player, who stands at the spawn looking south (+z). */
    private <T extends Mob> T ahead(EntityType<T> type, double z) {
        T mob = type.create(p.level());
        mob.moveTo(0.5, 64, z, 180, 0);
        p.level().addFreshEntity(mob);
        // Set after the mob is added. Without AI it stays on the line along +z that the powers aim
        // at.
        mob.setNoAi(true);
        spawned.add(mob);
        return mob;
    }

    /**
     * Adds a real second player through the player list, with a random UUID so repeated calls
     * don't clash. It is left vulnerable so damage assertions can hold, and its queued system
     * messages are drained so said() only sees what the power sends.
     */
    private ServerPlayer otherPlayer(String name, double z) {
        ServerPlayer other = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        other.moveTo(0.5, 64, z, 180, 0);
        s.server.getPlayerList().placeNewPlayer(other);
        other.setInvulnerable(false);
        other.connection.takeSystemMessages();
        spawned.add(other);
        return other;
    }

    /**
     * Drains the player's system messages and turns each one into plain text. A second call only
     * sees messages that came in after the first.
     */
    private static List<String> said(ServerPlayer player) {
        return player.connection.takeSystemMessages().stream().map(Component::getString).toList();
    }

    @AfterEach
    void restore() {
        for (Entity e : spawned) {
            // Players are taken out through the player list. Other entities are just discarded.
            if (e instanceof ServerPlayer other) s.server.getPlayerList().remove(other);
            else e.discard();
        }
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.removeAllEffects();
        p.getAbilities().mayfly = false;
        p.getAbilities().flying = false;
        // Clears the data the apporting test may leave behind about where to return from Avalon.
        p.getPersistentData().remove("waywardcraft:avalon_return");
        // Teleports through the overworld level so a player moved into Avalon or an inner world
        // comes back to the normal dimension.
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        p.getFoodData().setFoodLevel(20);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        KarmaAPI.set(p, karma);
        s.take();
    }

    /**
     * Food goes from 10 to 14 (+4), the human loses 6 health, and the thrall's race becomes
     * vampire along with the message about it.
     */
    @Test
    void aThrallsFirstBiteOnAPersonFeedsItAndCompletesItsTurning() {
        race(p, "thrall");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 2.5);
        p.getFoodData().setFoodLevel(10);
        List<String> out = press(WaywardAbilities.BITE.get());
        assertEquals(man.getMaxHealth() - 6, man.getHealth(), 0.01);
        assertEquals(14, p.getFoodData().getFoodLevel());
        assertTrue(out.contains("The first taste of human blood completes your turning. You are a Vampire."), out.toString());
        assertSame(WaywardRaces.VAMPIRE.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
    }

    /**
     * Two humans stand 6 and 9 blocks ahead. The far one wears scent blocking for 600 ticks, so
     * only 1 scent is reported. A second sniff straight away returns no message at all.
     */
    @Test
    void sniffCountsTheScentsOnTheAirButNotAHiddenOne() {
        race(p, "werewolf");
        ahead(WaywardEntities.HUMAN.get(), 6.5);
        ahead(WaywardEntities.HUMAN.get(), 9.5).addEffect(new MobEffectInstance(WaywardEffects.SCENT_BLOCKING, 600));
        assertEquals(List.of("You breathe in. 1 scent on the air."), press(WaywardAbilities.SNIFF.get()));
        assertEquals(List.of(), press(WaywardAbilities.SNIFF.get()), "cooling down");
    }

    @Test
    void aSkinwalkersBitePlantsTheCurseInAPlayerForKarma() {
        race(p, "skinwalker");
        ServerPlayer victim = otherPlayer("Kin", 2.5);
        press(WaywardAbilities.SKINWALKER_BITE.get());
        assertTrue(victim.hasEffect(WaywardEffects.SKINWALKER_CURSE));
        assertTrue(victim.getHealth() < victim.getMaxHealth());
        assertTrue(said(victim).contains("The bite festers. Something is taking root in you. Milk might wash it out, if you're quick."));
        assertEquals(karma - 10, KarmaAPI.get(p));
        assertEquals("skinwalker", victim.getPersistentData().getString("waywardcraft:infected_by_kind"));
    }

    @Test
    void anArachnesVenomBitePoisonsAndCursesAPersonOnlyOnce() {
        race(p, "arachne");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 2.5);
        press(WaywardAbilities.VENOM_BITE.get());
        assertTrue(man.hasEffect(MobEffects.POISON));
        assertTrue(man.hasEffect(WaywardEffects.ARACHNE_VENOM));
        assertEquals(karma - 10, KarmaAPI.get(p));
        s.run("tick 60");
        // Resetting the hurt cooldown lets the second bite land as a real hit, so its lack of
        // karma cost comes from the target already being cursed.
        man.invulnerableTime = 0;
        press(WaywardAbilities.VENOM_BITE.get());
        assertEquals(karma - 10, KarmaAPI.get(p), "already cursed: no second infection");
    }

    @Test
    void aVetalaBiteSlowsAndWeakensAndFeeds() {
        race(p, "vetala");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 2.5);
        p.getFoodData().setFoodLevel(10);
        press(WaywardAbilities.VETALA_BITE.get());
        assertEquals(4, man.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(4, man.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertEquals(man.getMaxHealth() - 4, man.getHealth(), 0.01);
        assertEquals(14, p.getFoodData().getFoodLevel());
    }

    @Test
    void aDjinnsTouchSendsAPlayerDreamingAndFreezesAMob() {
        race(p, "djinn");
        ServerPlayer dreamer = otherPlayer("Dreamer", 2.5);
        press(WaywardAbilities.HALLUCINOGENIC_TOUCH.get());
        assertTrue(InnerWorldDimensions.isInnerWorld(dreamer.level()));
        assertTrue(dreamer.hasEffect(WaywardEffects.SEDATED));
        assertTrue(said(dreamer).contains("A hand on your skin, and the world melts into a dream."));
        // The dreamer is removed here and dropped from spawned, so restore doesn't remove it a
        // second time.
        s.server.getPlayerList().remove(dreamer);
        spawned.remove(dreamer);

        // Gives 400 ticks before the second touch so it is not refused as a repeat.
        s.run("tick 400");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 2.5);
        // AI is switched back on so the later isNoAi check can only pass if the touch itself froze
        // the mob.
        man.setNoAi(false);
        press(WaywardAbilities.HALLUCINOGENIC_TOUCH.get());
        assertTrue(man.isNoAi());
        assertTrue(man.hasEffect(WaywardEffects.SEDATED));
    }

    @Test
    void aBansheesScreamHurtsShovesAndDeafensWhatIsAheadOnly() {
        race(p, "banshee");
        Mob ahead = ahead(WaywardEntities.HUMAN.get(), 4.5);
        Mob behind = ahead(WaywardEntities.HUMAN.get(), -4.5);
        double energy = EnergyAPI.getEnergy(p);
        press(WaywardAbilities.SONIC_SCREAM.get());
        assertTrue(ahead.getHealth() < ahead.getMaxHealth());
        assertTrue(ahead.hasEffect(WaywardEffects.DEAF));
        assertTrue(ahead.getDeltaMovement().z > 0 && ahead.getDeltaMovement().y > 0, "shoved away and lifted");
        assertFalse(behind.hasEffect(WaywardEffects.DEAF));
        assertEquals(energy - 20, EnergyAPI.getEnergy(p), 0.01);
    }

    @Test
    void aFairyApportsEveryoneNearIntoAvalon() {
        race(p, "tink");
        Mob near = ahead(WaywardEntities.HUMAN.get(), 4.5);
        Mob far = ahead(WaywardEntities.HUMAN.get(), 14.5);
        press(WaywardAbilities.APPORTING.get());
        assertTrue(AvalonSystem.isAvalon(p.level()));
        assertTrue(near.isRemoved(), "carried off with the fairy");
        // Counts humans within 16 blocks of the player in Avalon. Exactly 1 means only the near
        // human was carried along.
        List<LivingEntity> there = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(16),
                e -> e.getType() == WaywardEntities.HUMAN.get());
        assertEquals(1, there.size());
        // The carried copy goes into spawned so restore discards it too.
        spawned.addAll(there);
        assertFalse(far.isRemoved());
    }

    @Test
    void telepathyReadsWhomTheDjinnLooksAt() {
        race(p, "djinn");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 6.5);
        List<String> out = press(WaywardAbilities.TELEPATHY.get());
        assertEquals(List.of("You read " + man.getName().getString() + ". You'll see them coming."), out);
        assertTrue(TelepathyAbility.isMarked(p, man));
    }

    @Test
    void powersRefusedWithoutEnergyTargetOrTheRightKind() {
        race(p, "banshee");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 2.5);
        EnergyAPI.getEnergyFrom(p).setEnergy(19);
        press(WaywardAbilities.SONIC_SCREAM.get());
        assertFalse(man.hasEffect(WaywardEffects.DEAF), "too little energy to scream");

        race(p, "tink");
        EnergyAPI.getEnergyFrom(p).setEnergy(39);
        press(WaywardAbilities.APPORTING.get());
        assertFalse(AvalonSystem.isAvalon(p.level()), "too little energy to apport");

        race(p, "werewolf"); // no bite of its own; a learned one is still refused
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.BITE.get());
        press(WaywardAbilities.BITE.get());
        // Forgotten at once so the learned bite doesn't stay with the player after this test.
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(WaywardAbilities.BITE.get());
        assertEquals(man.getMaxHealth(), man.getHealth(), 0.01, "only vampires and ghouls bite");

        race(p, "djinn");
        // Once this persistent flag is set, telepathy refuses the target and leaves it unmarked.
        man.getPersistentData().putBoolean(SpecialChild.KEY_IMMUNITY, true);
        assertEquals(List.of("Their mind is a closed door."), press(WaywardAbilities.TELEPATHY.get()));
        assertFalse(TelepathyAbility.isMarked(p, man));
        man.discard();
        // The man was discarded, so the look finds no one and gets the no-target message.
        assertEquals(List.of("Look at someone to read them."), press(WaywardAbilities.TELEPATHY.get()));
    }
}
