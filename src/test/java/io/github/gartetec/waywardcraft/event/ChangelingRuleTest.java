/*
 * Checks that with the mother-changeling game rule turned off, killing a player of the alpha
 * changeling race leaves a changeling child alive and unremoved, and that changelings can still be
 * spawned afterwards. The test sets races through RaceAPI, drives the server with commands such as
 * "tick 1", and reads the output lines back through take(). restore puts the rule, the player's
 * race and position and the level's entities back, so the next test starts from the same state.
 */
package io.github.gartetec.waywardcraft.event;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Game rules: with waywardcraft:motherchangelingneeded off, the Mother Changeling's death unmakes no one. */
class ChangelingRuleTest {
    /**
     * Built anew for each test, since JUnit makes a fresh instance per test method by default.
     */
    private final Start s = Start.boot("--op");

    /**
     * Sets the race registered under the waywardcraft namespace, so "changeling" looks up
     * waywardcraft:changeling.
     */
    private static void race(LivingEntity e, String id) {
        RaceAPI.getRaceFrom(e).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    @AfterEach
    void restore() {
        s.run("/gamerule waywardcraft:motherchangelingneeded true");
        // Respawns only a dead player, which covers a test that failed before it could respawn the
        // mother itself.
        if (s.player().isDeadOrDying()) s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED);
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.HUMAN.get(), false);
        // Discards every entity but the player, including the child and the late changeling the
        // test added.
        for (Entity e : s.player().serverLevel().getAllEntities()) if (e != s.player()) e.discard();
        s.player().teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Drains leftover output so the next test's take() sees only its own lines.
        s.take();
    }

    @Test
    void withTheRuleOffTheMothersDeathLeavesHerChildren() {
        assertEquals(List.of("Gamerule waywardcraft:motherchangelingneeded is now set to: false"),
                s.run("/gamerule waywardcraft:motherchangelingneeded false"));
        // Checks the stored rule value as well as the command's reply.
        assertFalse(s.server.overworld().getGameRules().getBoolean(
                io.github.gartetec.waywardcraft.registry.WaywardGameRules.MOTHER_CHANGELING_NEEDED));
        ServerPlayer mother = s.player();
        race(mother, "alpha_changeling");
        Mob child = WaywardEntities.HUMAN_CHANGELING.get().create(mother.level());
        child.moveTo(5.5, 64, 5.5);
        child.setNoAi(true);
        mother.level().addFreshEntity(child);
        race(child, "changeling");
        // Lets the world run one tick with the child in it before the mother dies.
        s.run("tick 1");
        mother.hurt(mother.damageSources().magic(), 1000); // new blood dies to magic
        List<String> out = s.take();
        assertFalse(out.contains("The Mother Changeling is dead. Her children wither with her; there will be no more."), out.toString());
        assertTrue(MonsterUtil.isKind(child, MonsterKind.CHANGELING));
        assertFalse(child.isRemoved());
        // Brings the mother back, so s.player() has a level for the next spawn.
        s.server.getPlayerList().respawn(mother, false, Entity.RemovalReason.KILLED);
        Mob late = WaywardEntities.HUMAN_CHANGELING.get().create(s.player().level());
        late.moveTo(6.5, 64, 5.5);
        late.setNoAi(true);
        // addFreshEntity returns false when the spawn is refused, so true means changelings are
        // still allowed in.
        assertTrue(s.player().level().addFreshEntity(late), "changelings still come");
    }
}
