/*
 * Checks monster-kin behaviour end to end on a booted server: drawing vampire blood, turning a
 * human mob, the stay/follow order, banshee deafness, alpha telepathy and fairy fixation. Each
 * instance boots the harness with "--op" and keeps the player it returns. The one-time join step
 * takes that player through the first-login picker as a human named Ann. Each test sets a race
 * through the helper, acts on the player or on mobs it spawns, then reads the chat lines drained
 * by s.take() or s.run(). After each test the player's race, effects, items, hands, sneaking,
 * deafness data and health are reset, and pending messages are drained.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.monster.Deafness;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Vampire blood and turning, own monsters, deafness, alpha telepathy, fairy fixation. */
class MonsterKinTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    /**
     * Looks the race up in the race registry by id under the waywardcraft namespace and sets it on
     * the entity, so tests can switch kin with a short string such as "vampire".
     */
    static void race(LivingEntity e, String id) {
        RaceAPI.getRaceFrom(e).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    @BeforeAll
    static void join() {
        // Runs before any instance exists, so the species choice and then the name are sent once
        // for the whole class, and the player leaves the picker that RaceChoiceTest shows holding
        // new players.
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
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        p.setShiftKeyDown(false);
        // The deafness count and permanent flag live in persistent data, which removeAllEffects
        // does not touch; without these lines one test's screams would carry into the next.
        p.getPersistentData().remove(Deafness.KEY_FOREVER);
        p.getPersistentData().remove(Deafness.KEY_SCREAMS);
        p.setHealth(p.getMaxHealth());
        // Drains the messages left by the reset so the next test's take() sees only its own lines.
        s.take();
    }

    @Test
    void aVampireDrawsItsBloodAndTurnsAPersonItCanThenOrderToStay() {
        race(p, "vampire");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        // A vampire using an empty bottle with a blade in the off hand spends its own health: from
        // full health (20 unless changed) the use leaves 17, and the bottle becomes vampire blood.
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(17, p.getHealth());
        assertTrue(p.getInventory().contains(new ItemStack(WaywardItems.VAMPIRE_BLOOD.get())));

        var man = WaywardEntities.HUMAN.get().create(p.level());
        man.moveTo(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(man);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.VAMPIRE_BLOOD.get()));
        // With vampire blood in hand a 1000-point blow does not kill the human; it rises as the
        // player's vampire, which the next three asserts check.
        man.hurt(p.damageSources().playerAttack(p), 1000);
        assertTrue(man.isAlive());
        assertTrue(MonsterUtil.isVampire(man));
        assertTrue(s.take().contains(man.getName().getString() + " rises as your vampire."));

        // Sneaking turns the interaction into an order, and each sneaking use toggles it: the
        // first tells the monster to stay, the second to follow.
        p.setShiftKeyDown(true);
        p.interactOn(man, InteractionHand.MAIN_HAND);
        assertTrue(s.take().contains("Your monster will stay here."));
        p.interactOn(man, InteractionHand.MAIN_HAND);
        assertTrue(s.take().contains("Your monster will follow you."));
        // The mob is discarded here because the reset does not remove entities.
        man.discard();
    }

    @Test
    void theFifthScreamLeavesAPlayerDeafForever() {
        // Calls the scream hook exactly the permanent threshold's number of times, which the test
        // name puts at five.
        for (int i = 0; i < Deafness.SCREAMS_TO_PERMANENT; i++) Deafness.screamedAt(p); // a banshee's screams
        assertTrue(s.take().contains("The ringing never stops. Then it does, and there is nothing at all."));
        // Removing the effect and running 20 ticks shows it comes back with infinite duration, so
        // permanence is held apart from the effect itself.
        p.removeEffect(WaywardEffects.DEAF);
        s.run("tick 20");
        assertTrue(p.getEffect(WaywardEffects.DEAF).isInfiniteDuration());
    }

    @Test
    void onlyAnAlphaSpeaksToItsKindAndOfflineKinHearItAtLogin() {
        race(p, "werewolf");
        // A plain werewolf is refused before any alpha exists.
        assertTrue(s.run("/waywardcraft alpha_telepathy hello").contains("Only an alpha can reach its kind like that."));

        GameProfile kinProfile = new GameProfile(UUID.randomUUID(), "Kin");
        // Uses a second player with a fixed profile so the same UUID can log in again after
        // logging out.
        ServerPlayer kin = new ServerPlayer(s.server, s.server.overworld(), kinProfile, ClientInformation.createDefault());
        s.server.getPlayerList().placeNewPlayer(kin);
        race(kin, "werewolf");
        s.server.getPlayerList().remove(kin); // logs out a werewolf

        race(p, "alpha_werewolf");
        var out = s.run("/waywardcraft alpha_telepathy hunt tonight");
        assertTrue(out.contains("[werewolf telepathy] Player: hunt tonight"));
        // With only p online the count is 1; the offline werewolf's copy is held for later.
        assertTrue(out.contains("Your voice reaches 1 of your kind now; the rest will hear it when they wake."));

        // A new player object built from the same profile counts as the same kin, and the held
        // message reaches it while it is placed.
        ServerPlayer back = new ServerPlayer(s.server, s.server.overworld(), kinProfile, ClientInformation.createDefault());
        s.server.getPlayerList().placeNewPlayer(back);
        assertTrue(back.connection.takeSystemMessages().stream().map(Component::getString)
                .anyMatch("[werewolf telepathy] Player: hunt tonight"::equals));
        // Removes the returning player so later tests see only p online.
        s.server.getPlayerList().remove(back);
    }

    @Test
    void aFairySeesThrownDustAndMustCountIt() {
        race(p, "tink");
        var thrower = WaywardEntities.HUMAN.get().create(p.level());
        thrower.moveTo(p.getX(), p.getY(), p.getZ() + 4);
        p.level().addFreshEntity(thrower);
        // The dust lies two blocks ahead at eye height and is marked as thrown by a human four
        // blocks away; one tick is enough for the fairy to notice it.
        ItemEntity dust = new ItemEntity(p.level(), p.getX(), p.getEyeY(), p.getZ() + 2, new ItemStack(Items.GLOWSTONE_DUST));
        dust.setThrower(thrower);
        p.level().addFreshEntity(dust);
        assertTrue(s.run("tick 1").contains("You can't look away from it. You have to count every grain."));
        assertTrue(p.hasEffect(WaywardEffects.FIXATED));
        dust.discard();
        thrower.discard();
    }
}
