/*
 * Tests the demons' key powers, each pressed as a client would (press then release) against NPCs
 * or a second player, "Bob", placed straight ahead of the player at the spawn. Most tests read the
 * energy left after a use to prove a cost: promotion takes 50 and hound call 40. A second use
 * right away shows the cooldown. The mark transfer depends on the Mark of Cain and on a compatible
 * receiver, the deal needs a soul-bearing target, and smite damage depends on the target's race.
 * Every NPC or player a test creates goes into `spawned`, and `restore()` removes it, clears
 * stored mark and special-child data, forgets learned abilities and returns the player to a
 * full-energy human at the spawn.
 */
package io.github.gartetec.waywardcraft.races;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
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
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The demons' key powers: transfer_mark, demon_promotion, hound_call, demon_deal, demon_smite. */
class DemonAbilitiesTest {
    /**
     * One harness for the class; every test reads the same player from it.
     */
    private static final Start start = Start.boot("--op");
    /**
     * Everything a test creates goes here so `restore()` can remove it even after a failed
     * assertion.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @BeforeAll
    static void answerTheFirstLoginPrompts() {
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Player", ""));
    }

    /** The player (at the spawn, looking south) becomes the race, in a body. */
    private ServerPlayer become(SupernaturalRace race) {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(race, false);
        // Some races leave the player without a body, so it is given one before any power is
        // pressed.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        return p;
    }

    /** A still NPC of the race, straight ahead at distance z. */
    private LivingEntity npc(SupernaturalRace race, double z) {
        Mob e = WaywardEntities.HUMAN.get().create(start.player().level());
        // At x = 0.5 and yaw 180 the NPC stands on the player's line of sight, facing back at it.
        e.moveTo(0.5, 64, z, 180, 0);
        start.player().level().addFreshEntity(e);
        // Without AI the NPC stays in place for the whole test.
        e.setNoAi(true);
        // A null race keeps whatever race the NPC was created with.
        if (race != null) RaceAPI.getRaceFrom(e).setRace(race, false);
        spawned.add(e);
        return e;
    }

    /** A second player, "Bob", three blocks ahead. */
    private ServerPlayer bob() {
        ServerPlayer bob = new ServerPlayer(start.server, start.server.overworld(), new GameProfile(UUID.randomUUID(), "Bob"), ClientInformation.createDefault());
        bob.moveTo(0.5, 64, 3.0, 180, 0);
        start.server.getPlayerList().placeNewPlayer(bob);
        spawned.add(bob);
        // Messages from Bob joining are drained so they don't show up in the next `press()`
        // result.
        start.take();
        return bob;
    }

    /** A key press and release, as the client sends them; what the player was told. */
    private List<String> press(SupernaturalAbility ability) {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), 0, 0, 0));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), 1, 0, 0));
        return start.take();
    }

    private static SupernaturalRace raceOf(LivingEntity e) {
        // The test fails here if the entity has no race set.
        return RaceAPI.getRaceFrom(e).getRace().orElseThrow().getRace();
    }

    private List<HellHoundEntity> hounds() {
        ServerPlayer p = start.player();
        // Hounds are looked for within 8 blocks of the player.
        return p.level().getEntitiesOfClass(HellHoundEntity.class, p.getBoundingBox().inflate(8), h -> true);
    }

    @AfterEach
    void restore() {
        ServerPlayer p = start.player();
        for (Entity e : spawned) {
            // Players have to leave through the player list; other entities are simply discarded.
            if (e instanceof ServerPlayer other) start.server.getPlayerList().remove(other);
            else e.discard();
        }
        hounds().forEach(Entity::discard);
        // These stored keys are removed before the resyncs, so the next test starts with no mark
        // and no special-child state.
        for (String key : List.of(MarkOfCain.KEY_MARK, MarkOfCain.KEY_COMPATIBLE, SpecialChild.KEY_SPECIAL, SpecialChild.KEY_TYPES, SpecialChild.KEY_SIPS))
            p.getPersistentData().remove(key);
        MarkOfCain.resync(p);
        SpecialChild.resync(p);
        start.run("/skilltree reset Player waywardcraft:mark_of_cain");
        Abilities abilities = AbilityAPI.getAbilitiesFrom(p);
        // Each learned ability is forgotten, so a test that calls `learnAbility` doesn't leak it
        // into the next.
        abilities.getLearnedAbilities().values().forEach(i -> abilities.forgetAbility(i.getAbility()));
        become(WaywardRaces.HUMAN.get());
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.teleportTo(0.5, 64, 0.5);
        // Yaw and pitch 0 point the gaze down +z, where `npc` and `bob` place their targets.
        p.setYRot(0);
        p.setXRot(0);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        // One tick lets the reset take effect before its messages are drained.
        start.run("tick 1");
        start.take();
    }

    @Test
    void theBearerLearnsToPassTheMarkToACompatiblePlayer() {
        ServerPlayer p = start.player();
        ResourceLocation tree = ResourceLocation.fromNamespaceAndPath("waywardcraft", "mark_of_cain");
        // The first unlock is attempted without the Mark and must be refused.
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(tree, "transfer_mark"));
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.TRANSFER_MARK.get()).isEmpty(), "not without the Mark");
        MarkOfCain.give(p);
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(tree, "transfer_mark"));
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.TRANSFER_MARK.get()).isPresent());
        ServerPlayer bob = bob();
        MarkOfCain.makeCompatible(bob);
        // The press passes the Mark to Bob, who stands 3 blocks ahead and is compatible.
        assertTrue(press(WaywardAbilities.TRANSFER_MARK.get()).contains("The Mark leaves you. Your arm is only an arm again."));
        assertFalse(MarkOfCain.hasMark(p));
        assertTrue(MarkOfCain.hasMark(bob));
    }

    @Test
    void theMarkStaysWithoutAWillingReceiver() {
        ServerPlayer p = start.player();
        SupernaturalAbility transfer = WaywardAbilities.TRANSFER_MARK.get();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(transfer);
        MarkOfCain.give(p);
        start.take();
        // With no one ahead, the press only asks for a target.
        assertEquals(List.of("Look at the one who is to carry it."), press(transfer));
        ServerPlayer bob = bob();
        assertEquals(List.of("The Mark won't take in them."), press(transfer), "Bob is not compatible");
        assertTrue(MarkOfCain.hasMark(p));
        MarkOfCain.remove(p);
        MarkOfCain.makeCompatible(bob);
        start.take();
        // With the Mark gone, the press says nothing and passes nothing, even to a compatible Bob.
        assertEquals(List.of(), press(transfer), "no Mark, nothing to pass");
        assertFalse(MarkOfCain.hasMark(bob));
    }

    @Test
    void promotionCostsFiftyEnergyThenCoolsDown() {
        ServerPlayer p = become(WaywardRaces.KNIGHT_OF_HELL_DEMON.get());
        SupernaturalAbility promotion = WaywardAbilities.DEMON_PROMOTION.get();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(promotion);
        LivingEntity first = npc(WaywardRaces.DEMON.get(), 3.0);
        // 49 is just under the cost that the next steps show to be 50.
        EnergyAPI.getEnergyFrom(p).setEnergy(49);
        press(promotion);
        assertSame(WaywardRaces.DEMON.get(), raceOf(first), "too little energy");
        EnergyAPI.getEnergyFrom(p).setEnergy(100);
        press(promotion);
        assertSame(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), raceOf(first));
        // 100 - 50 = 50, which shows the promotion costs 50 energy.
        assertEquals(50, EnergyAPI.getEnergy(p), 0.001);
        first.discard();
        LivingEntity second = npc(WaywardRaces.DEMON.get(), 3.0);
        press(promotion);
        // The player still has 50 energy, enough for another use, so the refusal can only come
        // from the cooldown.
        assertSame(WaywardRaces.DEMON.get(), raceOf(second), "cooling down");
    }

    @Test
    void aCalledHoundServesAgainstTheLookedAtTargetForEnergy() {
        ServerPlayer p = start.player();
        SupernaturalAbility call = WaywardAbilities.HOUND_CALL.get();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(call);
        EnergyAPI.getEnergyFrom(p).setEnergy(100);
        assertEquals(List.of("Point the hound at something."), press(call));
        // Energy is still 100 after the "point the hound" reply, so a press with no target costs
        // nothing.
        assertEquals(100, EnergyAPI.getEnergy(p), 0.001, "no target costs nothing");
        LivingEntity quarry = npc(WaywardRaces.HUMAN.get(), 6.0);
        // 39 is just under the cost of 40 shown below.
        EnergyAPI.getEnergyFrom(p).setEnergy(39);
        press(call);
        assertTrue(hounds().isEmpty(), "too little energy");
        EnergyAPI.getEnergyFrom(p).setEnergy(100);
        press(call);
        List<HellHoundEntity> hounds = hounds();
        assertEquals(1, hounds.size());
        assertEquals(p.getUUID(), hounds.get(0).getSummoner());
        assertEquals(quarry.getUUID(), hounds.get(0).getQuarry());
        // 100 - 40 = 60, so the call costs 40 energy.
        assertEquals(60, EnergyAPI.getEnergy(p), 0.001);
        hounds.get(0).discard(); // before any tick: the hound and the NPC never fight
        // This press falls inside the cooldown, so no new hound appears.
        press(call);
        assertTrue(hounds().isEmpty(), "a minute's cooldown");
    }

    @Test
    void aDealingDemonOpensABargainWithThePlayerItLooksAt() {
        become(WaywardRaces.CROSSROADS_DEMON.get());
        bob();
        press(WaywardAbilities.DEMON_DEAL.get());
        List<String> sessions = start.run("/waywardcraft deals sessions");
        assertEquals(1, sessions.size(), sessions::toString);
        // Exactly one session between Player and Bob must be listed.
        assertTrue(sessions.get(0).matches("#\\d+ Player <-> Bob: .*"), sessions::toString);
    }

    @Test
    void aDemonFindsNoSoulInAnEmptyGazeOrASoullessRace() {
        become(WaywardRaces.CROSSROADS_DEMON.get());
        assertEquals(List.of("Look at the one you want to deal with."), press(WaywardAbilities.DEMON_DEAL.get()));
        ServerPlayer bob = bob();
        // Bob becomes a Leviathan, a race the reply below says has no soul to sell.
        RaceAPI.getRaceFrom(bob).setRace(WaywardRaces.LEVIATHAN.get(), false);
        assertEquals(List.of("Only a human or a ghost has a soul to sell."), press(WaywardAbilities.DEMON_DEAL.get()));
        // The refused offer must leave no session open.
        assertEquals(List.of("No deal is being made."), start.run("/waywardcraft deals sessions"));
    }

    @Test
    void demonSmiteStrikesDemonsFourfoldAndOthersAtAQuarter() {
        ServerPlayer p = start.player();
        ItemStack blood = new ItemStack(WaywardItems.AZAZELS_BLOOD.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, blood);
        p.gameMode.useItem(p, p.level(), blood, InteractionHand.MAIN_HAND);
        // 41 ticks run after the blood is used, before the smite is tried.
        start.run("tick 41");
        SupernaturalAbility smite = WaywardAbilities.DEMON_SMITE.get();
        // A human's base 5 angelic damage, once: the first damage tick is the second held tick.
        LivingEntity human = npc(WaywardRaces.HUMAN.get(), 3.0);
        float before = human.getHealth();
        // The key is held for 2 ticks before release; the comment above says damage lands once, on
        // the second held tick.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(smite.getRegistryName(), 0, 0, 0));
        start.run("tick 2");
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(smite.getRegistryName(), 1, 0, 0));
        // 5 x 0.25 = 1.25 damage against a human.
        assertEquals(1.25, before - human.getHealth(), 0.001, "a quarter against a human");
        human.discard();
        start.run("tick 10");
        LivingEntity knight = npc(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), 3.0);
        // The knight starts at full health so its loss can be measured.
        knight.setHealth(knight.getMaxHealth());
        before = knight.getHealth();
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(smite.getRegistryName(), 0, 0, 0));
        start.run("tick 2");
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(smite.getRegistryName(), 1, 0, 0));
        // 5 x 4 = 20 angelic damage through the Knight's armor 20 / toughness 8 leaves 8 (x1 would leave 1.25).
        assertEquals(8, before - knight.getHealth(), 0.001, "fourfold against a demon");
        // The ticks pass the short gap before smite is tried again.
        start.run("tick 10");
        EnergyAPI.getEnergyFrom(p).setEnergy(1);
        // With 1 energy, a direct press on the ability API is refused and returns false.
        assertFalse(AbilityAPI.getAbilitiesFrom(p).press(smite.getRegistryName(), 0, 0), "no energy");
    }
}
