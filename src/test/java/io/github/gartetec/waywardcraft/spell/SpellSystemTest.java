/*
 * Checks what spell effects do over time once cast, by casting through the command and then
 * advancing the server with "tick": holy fire's repeated damage and its end, a sedated NPC's
 * recovery, and servants defending their master. Each NPC spawns at x 0.5 facing yaw 180, toward
 * the player at the origin. Restore removes the NPCs and returns the player's energy, inventory,
 * effects, health, position and cooldowns.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the spell systems do on their own after a cast: ticking holy fire, waking, servants. */
class SpellSystemTest {
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.moveTo(0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
    }

    /**
     * Yaw 180 turns an NPC at positive z toward the player. One placed at negative z, like the
     * enemy, faces away from the player.
     */
    static Mob npcAt(double z) {
        Mob mob = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        mob.moveTo(0.5, 64, z, 180, 0);
        S.player().serverLevel().addFreshEntity(mob);
        return mob;
    }

    @Test
    void holyFireBurnsEverySecondUntilItEnds() {
        Mob npc = npcAt(3.5);
        // Blaze powder goes into the inventory before the cast, for holy fire.
        S.player().getInventory().add(new ItemStack(Items.BLAZE_POWDER));
        S.run("/waywardcraft spell holy_fire");
        float before = npc.getHealth();
        // After 40 ticks the NPC has lost at least 2 health. After 200 more the HOLY_FIRE effect
        // is gone, and a further 40 ticks take nothing, so the damage stops with the effect.
        S.run("tick 40");
        assertTrue(npc.getHealth() <= before - 2, "burnt: " + npc.getHealth());
        S.run("tick 200");
        assertFalse(npc.hasEffect(WaywardEffects.HOLY_FIRE));
        float after = npc.getHealth();
        S.run("tick 40");
        assertEquals(after, npc.getHealth(), 0.01);
    }

    @Test
    void sedatedMobWakesWhenItsTimeIsUp() {
        Mob npc = npcAt(2.5);
        S.run("/waywardcraft spell sedation");
        // Sedation turns the NPC's AI off, and within 620 ticks it is back on.
        assertTrue(npc.isNoAi());
        S.run("tick 620");
        assertFalse(npc.isNoAi());
    }

    @Test
    void servantsTurnOnWhoeverHurtsTheirMaster() {
        Mob servant = npcAt(3.5);
        S.run("/waywardcraft spell servitude");
        Mob enemy = npcAt(-3.5);
        // The enemy deals the master 1 damage, and the servant takes that enemy as its target.
        S.player().hurt(S.player().damageSources().mobAttack(enemy), 1f);
        assertSame(enemy, servant.getTarget());
    }
}
