/*
 * Covers travel to Heaven, Avalon, Purgatory and Hell, how each realm holds or releases the
 * player, Heaven's temporary residents and the sulfur demons drop. Each test sets the player's
 * race, abilities or position, then advances the game with spell and mod commands, a right-click
 * on a gate or "tick N", and checks the player's dimension and the messages returned by run or
 * take. Two helpers cover the shared setup: learning Long-Range Teleport, and dying then
 * respawning as the client would. restore respawns a dead player, undoes the race, the ability,
 * the game mode and the Avalon and Purgatory hold entries, moves the player to the overworld
 * origin, and waits 201 ticks.
 */
package io.github.gartetec.waywardcraft.realm;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.entity.human.RealmPopulation;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.hell.Sulfur;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Going to Heaven, Hell, Avalon and Purgatory, the holds there and the ways back. */
class RealmsTest {
    /**
     * An instance field, so boot is called for each test instance.
     */
    private final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        // Respawn replaces the player object, so p is read only after this line.
        if (s.player().isDeadOrDying()) s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED);
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        p.setGameMode(GameType.SURVIVAL);
        // Removes the Avalon and Purgatory hold times so a later test does not start out held.
        p.getPersistentData().remove("waywardcraft:avalon_held_until");
        p.getPersistentData().remove("waywardcraft:purgatory_held_until");
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.run("tick 201"); // spell cooldowns run out
    }

    /**
     * Teaches the ability that the Heaven check below requires, then turns off invulnerability.
     */
    private void knowLongRangeTeleport() {
        AbilityAPI.getAbilitiesFrom(s.player()).learnAbility(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        s.player().setInvulnerable(false);
    }

    private void dieAndRespawn() {
        // An invulnerable player ignores the damage, so this must come before hurt.
        s.player().setInvulnerable(false);
        s.player().hurt(s.player().damageSources().generic(), 1000.0F);
        // Discards the death messages, so the caller's next take returns only what came after the
        // respawn.
        s.take();
        s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED); // the client's respawn button
    }

    @Test
    void heavenIsForAngelsWhoKnowTheWay() {
        // A human is refused before race or ability are checked.
        assertEquals(List.of("Only angelic races may enter Heaven."), s.run("/waywardcraft spell enter_heaven"));
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.ANGEL.get(), false);
        // Waits out the cooldown from the previous cast before casting again.
        s.run("tick 201");
        assertEquals(List.of("You must unlock Long-Range Teleport to enter Heaven."), s.run("/waywardcraft spell enter_heaven"));
        knowLongRangeTeleport();
        s.run("tick 201");
        List<String> up = s.run("/waywardcraft spell enter_heaven");
        assertTrue(up.contains("You ascend to Heaven."), up.toString());
        assertTrue(HeavenHelper.isHeaven(s.player().level()));
    }

    @Test
    void avalonThereAndBackAgain() {
        knowLongRangeTeleport();
        // Zeroes FAE_PERCEPTION points, so the true canSeeFairies result below cannot come from
        // points left over by another test.
        SkillAPI.addPoints(s.player(), AvalonSystem.FAE_PERCEPTION, -SkillAPI.getPoints(s.player(), AvalonSystem.FAE_PERCEPTION));
        // Sets the departure point that the return is checked against at the end.
        s.player().teleportTo(s.server.overworld(), 10.5, 64, 5.5, 0, 0);
        List<String> in = s.run("/waywardcraft spell enter_avalon");
        assertTrue(AvalonSystem.isAvalon(s.player().level()));
        assertTrue(in.get(0).startsWith("The air tastes of honey"), in.toString());
        assertTrue(AvalonSystem.canSeeFairies(s.player()));
        s.run("tick 201");
        // Casting the same spell inside Avalon takes the player back.
        s.run("/waywardcraft spell enter_avalon");
        assertSame(Level.OVERWORLD, s.player().level().dimension());
        assertEquals(new Vec3(10.5, 64, 5.5), s.player().position()); // where it left
    }

    @Test
    void standingInTheRingSendsYouBack() {
        knowLongRangeTeleport();
        s.run("/waywardcraft spell enter_avalon");
        ServerLevel avalon = s.player().serverLevel();
        // Centres on the ring block's x and z at its floor, so the player stands inside the ring.
        Vec3 ring = Vec3.atBottomCenterOf(AvalonSystem.ringCenter(avalon));
        s.player().teleportTo(avalon, ring.x, ring.y, ring.z, 0, 0);
        // Standing in the ring for 60 ticks is enough to be sent back.
        assertTrue(s.run("tick 60").contains("The ring lets you go."));
        assertSame(Level.OVERWORLD, s.player().level().dimension());
    }

    @Test
    void fairiesWakeInAvalonAndAreHeld() {
        // The tink race is taken from the MORE_MONSTERS map by its key.
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.MORE_MONSTERS.get("tink").get(), false);
        dieAndRespawn();
        assertTrue(AvalonSystem.isAvalon(s.player().level()));
        // dieAndRespawn already discarded the death messages, so this take starts with the wake
        // message.
        assertTrue(s.take().contains("You wake in Avalon. It will keep you for fifteen minutes before it lets you go."));
        assertTrue(AvalonSystem.heldFor(s.player()) > 0);
        // Casting the exit spell while held leaves the player in Avalon, as the next assertion
        // shows.
        s.run("/waywardcraft spell enter_avalon");
        assertTrue(AvalonSystem.isAvalon(s.player().level()));
    }

    @Test
    void purgatoryKeepsMonstersUntilTheGateOpens() {
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.VAMPIRE.get(), false);
        dieAndRespawn();
        ServerPlayer p = s.player();
        assertSame(PurgatorySystem.PURGATORY, p.level().dimension());
        assertTrue(s.take().contains("You wake among grey trees. Purgatory keeps its monsters; the gate will open in fifteen minutes."));
        BlockPos gate = PurgatorySystem.ensureGate(p.serverLevel());
        // Falls back to the block below when ensureGate's position is not the gate itself.
        if (!p.level().getBlockState(gate).is(WaywardBlocks.PURGATORY_GATE.get())) gate = gate.below();
        // A hit on the top face at the gate's centre, as a right-click on the block would produce.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(gate), Direction.UP, gate, false);
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
        // Right after waking, the full fifteen minutes are still left.
        assertEquals(List.of("Purgatory is not done with you. 15:00 left."), s.take());
        assertSame(PurgatorySystem.PURGATORY, p.level().dimension());
        p.setGameMode(GameType.CREATIVE); // nothing holds a creative player
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
        assertEquals(List.of("The gate opens, and the trees let you go."), s.take());
        assertSame(Level.OVERWORLD, p.level().dimension());
    }

    @Test
    void theHellGateLeadsBackUp() {
        s.run("/waywardcraft hell");
        ServerLevel hell = HellHelper.hell(s.server);
        // Same offset as the return pool in PortalWalkTest: three blocks east of the arrival and
        // one down.
        BlockPos portal = s.player().blockPosition().offset(3, -1, 0);
        List<String> out = List.of();
        // Up to three tries; the loop stops as soon as the player leaves Hell, and out keeps the
        // last tick's messages.
        for (int i = 0; i < 3 && HellHelper.isHell(s.player().level()); i++) {
            hell.getBlockState(portal).entityInside(hell, portal, s.player()); // the host, as the player stands in it
            out = s.run("tick 1");
        }
        assertSame(Level.OVERWORLD, s.player().level().dimension());
        assertEquals(List.of("You climb out into cooler air."), out);
    }

    @Test
    void heavensResidentsComeWhileSomeoneIsThere() {
        s.run("/waywardcraft goto waywardcraft:heaven");
        ServerLevel heaven = s.player().serverLevel();
        // 160 ticks give residents time to appear around the player.
        s.run("tick 160");
        List<HumanEntity> residents = heaven.getEntitiesOfClass(HumanEntity.class, s.player().getBoundingBox().inflate(64),
                h -> h.getPersistentData().getBoolean(RealmPopulation.TAG_REALM_SPAWNED));
        assertFalse(residents.isEmpty());
        assertTrue(residents.stream().allMatch(h -> h.getType() == WaywardEntities.HUMAN_ANGEL.get() || h.getType() == WaywardEntities.HUMAN.get()));
        residents.forEach(h -> { h.setNoAi(true); h.setTarget(null); }); // a resident in a fight is kept: none may start one
        s.run("/waywardcraft goto minecraft:overworld");
        // 80 ticks after the player has left, every resident must be removed.
        s.run("tick 80");
        assertTrue(residents.stream().allMatch(Entity::isRemoved));
    }

    @Test
    void demonsDieLeavingSulfur() {
        ServerLevel level = s.player().serverLevel();
        HumanEntity demon = WaywardEntities.HUMAN_DEMON.get().create(level);
        // One block from the position restore uses for the player.
        demon.moveTo(0.5, 64, 1.5, 0, 0);
        // Finalized as a spawn-egg spawn, with no spawn data.
        demon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.SPAWN_EGG, null);
        level.addFreshEntity(demon);
        int before = sulfur();
        demon.hurt(level.damageSources().generic(), 1000.0F);
        s.run("tick 20"); // the player walks over the drops and picks them up
        // Counts only what was gained, so sulfur that was already held does not count.
        int got = sulfur() - before;
        // Death must drop from 1 to 3 sulfur, both ends included.
        assertTrue(got >= 1 && got <= 3, "sulfur " + got);
        // Empties every sulfur slot so later counts start from zero.
        s.player().getInventory().items.replaceAll(st -> st.is(Sulfur.item()) ? ItemStack.EMPTY : st);
    }

    /**
     * Adds up counts across the main inventory; stacks of 2 and 1 give 3.
     */
    private int sulfur() {
        return s.player().getInventory().items.stream().filter(st -> st.is(Sulfur.item())).mapToInt(ItemStack::getCount).sum();
    }
}
