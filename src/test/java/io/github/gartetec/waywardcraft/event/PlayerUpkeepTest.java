/*
 * Checks what the mod does for a player with no command involved: a first-time player becomes
 * human, a race that never eats is refilled each tick, experience points feed the race's skill
 * tree, mod data survives death while per-life flags are cleared, and iron items get a tooltip
 * line. One static server is shared by all tests. restore runs the mod's reset command on the
 * player named Player and refills food, so each test starts human with a full bar.
 */
package io.github.gartetec.waywardcraft.event;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the mod does for a player by itself: at login, at each tick, on gaining experience, across death, on hover. */
class PlayerUpkeepTest {
    static final Start S = Start.boot("--op");

    @AfterEach
    void restore() {
        // "Player" is the booted player's name.
        S.run("/waywardcraft reset Player");
        S.player().getFoodData().setFoodLevel(20);
        S.take();
    }

    @Test
    void theFirstLoginMakesAHuman() {
        ServerPlayer p = S.player();
        assertSame(WaywardRaces.HUMAN.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        // The journal is Patchouli's book; without Patchouli here it is owed, to be given at a later login.
        assertFalse(p.getPersistentData().getBoolean("waywardcraft:gave_book"));
    }

    @Test
    void racesThatNeverEatAreKeptFed() {
        ServerPlayer p = S.player();
        // Five is well below the full bar of 20, so a refill shows.
        p.getFoodData().setFoodLevel(5);
        S.run("tick 1");
        assertEquals(5, p.getFoodData().getFoodLevel(), "a human hungers");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        S.run("tick 1");
        assertEquals(20, p.getFoodData().getFoodLevel());
    }

    @Test
    void experienceFundsTheSkillTrees() {
        ServerPlayer p = S.player();
        ResourceLocation human = ResourceLocation.parse("waywardcraft:human");
        // Progress is measured as a total: progress plus points times PROGRESS_PER_POINT. With
        // progress 3 and one point, that is 3 + PROGRESS_PER_POINT, so progress that rolls over
        // into a point still adds up.
        double before = SkillAPI.getProgress(p, human) + SkillAPI.getPoints(p, human) * SkillAPI.PROGRESS_PER_POINT;
        p.giveExperiencePoints(7);
        double after = SkillAPI.getProgress(p, human) + SkillAPI.getPoints(p, human) * SkillAPI.PROGRESS_PER_POINT;
        // The tolerance absorbs floating-point error in the sum.
        assertEquals(before + 7, after, 1e-9);
    }

    @Test
    void modDataOutlivesDeathButPerLifeStatesDoNot() {
        ServerPlayer p = S.player();
        p.getPersistentData().putString("waywardcraft:character_name", "Ann");
        // scry_blind is the per-life flag that death must clear; character_name must survive.
        p.getPersistentData().putBoolean("waywardcraft:scry_blind", true);
        // genericKill at Float.MAX_VALUE makes sure the player dies.
        p.hurt(p.damageSources().genericKill(), Float.MAX_VALUE);
        // respawn returns a new ServerPlayer object, and S.player() must now return that one.
        ServerPlayer next = S.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        assertSame(next, S.player());
        assertEquals("Ann", next.getPersistentData().getString("waywardcraft:character_name"));
        assertFalse(next.getPersistentData().contains("waywardcraft:scry_blind"));
        // Moves the new player back to the spot the other tests expect.
        next.teleportTo(0.5, 64, 0.5);
    }

    @Test
    void tooltipsTellIronAndBlessing() {
        List<Component> lines = new ArrayList<>();
        // Posting the event straight onto the NeoForge bus runs the mod's tooltip listeners
        // without a client.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(Items.IRON_SWORD), S.player(), lines));
        // Exactly one added line, with no blessing line for an unblessed sword.
        assertEquals(List.of("Contains Iron"), lines.stream().map(Component::getString).toList());
        lines.clear();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(Items.BONE), S.player(), lines));
        // An item without iron gets no line at all.
        assertEquals(List.of(), lines);
    }
}
