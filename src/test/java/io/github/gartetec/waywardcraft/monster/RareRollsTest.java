/*
 * Checks the behaviours that depend on a random roll by repeating each action until the rare
 * outcome shows, with a loop bound that puts a false failure near 1e-11. Covered are a zombie
 * rotting flowers, spawn-time turning of villagers, structure villagers bringing a human, Cain's
 * spawn game rule, and instant alphas. Spawns are simulated by posting FinalizeSpawnEvent for mobs
 * that are never added to the level. The reset after each test returns the player to a named
 * human, releases every kind's alpha, restores both game rules, rebuilds the flower spot and
 * removes dropped items nearby.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.monster.AlphaRegistry;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that rest on a chance roll: zombie rot, spawn turning, village humans, Cain's rule, instant alphas. */
class RareRollsTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();

    @BeforeAll
    static void join() { // the first login's picker: a human with a name
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Resends the name because chooseMonster reopens the picker through rechoose.
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
        // Frees every alpha so a kind claimed in one test is open again in the next.
        for (MonsterKind k : MonsterKind.values()) AlphaRegistry.get(s.server).release(k);
        // Puts both game rules back to the values the tests expect at the start: Cain off, instant
        // alphas on.
        s.run("/gamerule waywardcraft:allowcainspawning false");
        s.run("/gamerule waywardcraft:instantalphas true");
        // Rebuilds the stone floor and clears the flower block that breakPoppy uses.
        level.setBlock(new BlockPos(3, 63, 3), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(3, 64, 3), Blocks.AIR.defaultBlockState(), 3);
        level.getEntitiesOfClass(ItemEntity.class, new AABB(-8, 60, -8, 8, 70, 8)).forEach(ItemEntity::discard);
        s.take();
    }

    /** The host's spawn hook for a mob about to join at (x, 64, z): FinalizeSpawnEvent. */
    private <T extends Mob> T spawning(EntityType<T> type, int x, int z, MobSpawnType how) {
        // The mob is created and positioned but never added to the level; only the spawn event
        // sees it, so test mobs do not pile up.
        T mob = type.create(level);
        mob.moveTo(x + 0.5, 64, z + 0.5, 0, 0);
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), how));
        return mob;
    }

    private boolean breakPoppy(BlockPos at) { // true when a wither rose stands in its place
        // Plants a poppy and breaks it in a single start-destroy action, since a flower breaks
        // instantly; the result is either a wither rose or air.
        level.setBlock(at, Blocks.POPPY.defaultBlockState(), 3);
        p.gameMode.handleBlockBreakAction(at, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 320, 0);
        if (level.getBlockState(at).is(Blocks.WITHER_ROSE)) return true;
        assertTrue(level.getBlockState(at).isAir(), "the flower is simply broken");
        return false;
    }

    @Test
    void aZombieBreakingAFlowerSometimesLeavesAWitherRose() {
        BlockPos at = new BlockPos(3, 64, 3);
        level.setBlock(at.below(), Blocks.DIRT.defaultBlockState(), 3);
        // As a human, 500 breaks must never rot the flower.
        for (int i = 0; i < 500; i++) assertFalse(breakPoppy(at), "a human never rots a flower");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ZOMBIE.get(), false);
        boolean rotted = false;
        // Stops at the first rose; if each break rots with chance 1/20, missing all 500 is about
        // 7e-12.
        for (int i = 0; i < 500 && !rotted; i++) rotted = breakPoppy(at); // (19/20)^500 ≈ 7e-12
        assertTrue(rotted);
        // A rose left behind breaks like any other block.
        p.gameMode.handleBlockBreakAction(at, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 320, 0);
        assertTrue(level.getBlockState(at).isAir(), "a wither rose breaks as any block");
    }

    @Test
    void aSpawningVillagerIsSometimesTurnedVampireOrWerewolf() {
        boolean vampire = false, werewolf = false;
        // Each kind has roughly a 1/100 chance per spawn, so both are expected well within 2500
        // tries.
        for (int i = 0; i < 2500 && !(vampire && werewolf); i++) { // each kind missed: (99/100)^2500 ≈ 1.2e-11
            Mob villager = spawning(EntityType.VILLAGER, 10, 10, MobSpawnType.NATURAL);
            vampire |= MonsterUtil.isVampire(villager);
            werewolf |= MonsterUtil.isWerewolf(villager);
            // Chickens and the mod's own humans are checked every round and must never be turned.
            assertFalse(MonsterUtil.isMonster(spawning(EntityType.CHICKEN, 10, 10, MobSpawnType.NATURAL)), "not humanlike");
            assertFalse(MonsterUtil.isMonster(spawning(WaywardEntities.HUMAN.get(), 10, 10, MobSpawnType.NATURAL)), "our own humans");
        }
        assertTrue(vampire && werewolf);
    }

    @Test
    void aVillagerPlacedByAStructureSometimesBringsAHuman() {
        AABB around = new AABB(18, 60, 18, 23, 70, 23);
        // Sixty natural villager spawns must never bring a human; only structure placement does.
        for (int i = 0; i < 60; i++) {
            spawning(EntityType.VILLAGER, 20, 20, MobSpawnType.NATURAL);
            assertTrue(level.getEntitiesOfClass(HumanEntity.class, around).isEmpty(), "only structure villagers get company");
        }
        List<HumanEntity> found = List.of();
        // At about a 35% chance per structure spawn, sixty misses in a row is about 6e-12.
        for (int i = 0; i < 60 && found.isEmpty(); i++) { // (65/100)^60 ≈ 6e-12
            spawning(EntityType.VILLAGER, 20, 20, MobSpawnType.STRUCTURE);
            found = level.getEntitiesOfClass(HumanEntity.class, around);
        }
        assertEquals(1, found.size());
        HumanEntity human = found.get(0);
        // The human is discarded and messages drained before the remaining checks, so a failing
        // assert does not leave it behind.
        human.discard();
        s.take();
        // The companion stands within one block of the villager at (20, 20) on y 64, is kept from
        // despawning and has a rolled role.
        assertTrue(Math.abs(human.getBlockX() - 20) <= 1 && Math.abs(human.getBlockZ() - 20) <= 1 && human.getBlockY() == 64);
        assertTrue(human.isPersistenceRequired());
        assertNotNull(human.getRole(), "finalized: its role is rolled");
    }

    @Test
    void cainMaySpawnOnlyWhileHisGameRuleIsOn() {
        BlockPos pos = new BlockPos(6, 64, 6);
        // Ordinary humans pass the spawn rules at this spot, while Cain fails until the game rule
        // turns on.
        assertTrue(SpawnPlacements.checkSpawnRules(WaywardEntities.HUMAN.get(), level, MobSpawnType.NATURAL, pos, level.getRandom()));
        assertFalse(SpawnPlacements.checkSpawnRules(WaywardEntities.HUMAN_CAIN.get(), level, MobSpawnType.NATURAL, pos, level.getRandom()));
        s.run("/gamerule waywardcraft:allowcainspawning true");
        assertTrue(SpawnPlacements.checkSpawnRules(WaywardEntities.HUMAN_CAIN.get(), level, MobSpawnType.NATURAL, pos, level.getRandom()));
    }

    /** Re-offers the species picker and picks Monster; returns the kind drawn and what the player was told. */
    private MonsterKind chooseMonster(List<String> told) {
        // Resets to human, reopens the picker for "Player" and answers it with the monster choice;
        // the messages are copied into told and the drawn kind is read from the new race.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        s.run("/waywardcraft rechoose Player");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(true));
        told.clear();
        told.addAll(s.take());
        return MonsterUtil.monsterRace(p).getKind();
    }

    @Test
    void withInstantAlphasTheFirstOfATieredKindIsItsAlpha() {
        List<String> told = new java.util.ArrayList<>();
        MonsterKind kind = null;
        // Redraws until a tiered kind comes up; 5 of 14 kinds are untiered, so 25 straight misses
        // is about 7e-12.
        for (int i = 0; i < 25 && (kind == null || !kind.tiered()); i++) { // untiered 5 of 14: (5/14)^25 ≈ 7e-12
            kind = chooseMonster(told);
            if (!kind.tiered()) assertEquals(MonsterTier.NORMAL, MonsterUtil.monsterRace(p).getTier(), "untiered kinds have no alpha");
        }
        assertTrue(kind.tiered());
        assertEquals(MonsterTier.ALPHA, MonsterUtil.monsterRace(p).getTier());
        assertTrue(told.stream().anyMatch(m -> m.startsWith("You are the first of your kind here")), told.toString());
        // The alpha is released so the second half begins with no alpha held for this kind.
        AlphaRegistry.get(s.server).release(kind);

        s.run("/gamerule waywardcraft:instantalphas false");
        kind = null;
        for (int i = 0; i < 25 && (kind == null || !kind.tiered()); i++) kind = chooseMonster(told); // (5/14)^25 ≈ 7e-12
        assertTrue(kind.tiered());
        assertEquals(MonsterTier.NORMAL, MonsterUtil.monsterRace(p).getTier());
        assertTrue(told.contains("You are a " + kind.displayName() + "."), told.toString());
        // With instant alphas off, a tiered kind drawn first is a normal member and no alpha is
        // recorded.
        assertFalse(AlphaRegistry.get(s.server).hasAlpha(kind));
    }
}
