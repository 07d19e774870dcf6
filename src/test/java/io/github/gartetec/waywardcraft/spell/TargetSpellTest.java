/*
 * Drives targeted spells through the /waywardcraft spell command and checks each spell's effect on
 * a human mob set straight ahead of the caster. Every test shares one booted server and player.
 * The static block settles the player's race and name once for the class. restore runs after each
 * test to undo what a test leaves behind: it removes nearby non-player entities, resets the race
 * to human, refills energy and soul, empties the inventory and effects, returns the player to the
 * origin and zeroes every registered spell's cooldown. npcAhead is how every test gets a target:
 * it poses the player and the mob facing each other so the player's look lands on the mob.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Spells cast at the entity the player looks at, through /waywardcraft spell. */
class TargetSpellTest {
    /**
     * Static, so a test's changes outlive it unless restore undoes them.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // inflate(60) grows the player's box by 60 blocks each way, and every non-player entity
        // inside is discarded, so a mob from one test never becomes the next test's target.
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        // Some tests change the caster's race, such as the angel test, so without this reset the
        // next test would cast as that race.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Two tests check that energy is still exactly 100 after a refused cast, which only holds
        // if the pool starts full.
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        SoulAPI.getSoulFrom(p).setSoul(SoulAPI.getMaxSoul(p));
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        // Casting puts a spell on cooldown; zeroing every registered spell lets the next test cast
        // the same one again.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
    }

    /** A human NPC (of the given race, or none) three blocks in front of the player, who faces it. */
    static Mob npcAhead(SupernaturalRace race) {
        // Yaw 0 and pitch 0 make the player look level along +z.
        S.player().moveTo(0.5, 64, 0.5, 0, 0);
        Mob mob = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        // The mob stands three blocks along +z at the player's height, and yaw 180 turns it back
        // toward the player, so the player's level look meets it.
        mob.moveTo(0.5, 64, 3.5, 180, 0);
        S.player().serverLevel().addFreshEntity(mob);
        // With null the mob keeps whatever race it was created with.
        if (race != null) RaceAPI.getRaceFrom(mob).setRace(race, false);
        return mob;
    }

    @Test
    void pyrokinesisSetsTheTargetAlight() {
        // No mob has been placed yet, so the look hits nothing and the spell answers with only
        // this line.
        assertEquals(List.of("Look at something to burn, or sneak to throw the fire."), S.run("/waywardcraft spell pyrokinesis"));
        Mob npc = npcAhead(null);
        S.run("/waywardcraft spell pyrokinesis");
        assertTrue(npc.getRemainingFireTicks() > 0);
        // The burn has cost exactly 2 health by the time the command returns; 0.01 allows for
        // float rounding.
        assertEquals(npc.getMaxHealth() - 2, npc.getHealth(), 0.01);
    }

    @Test
    void holyFireTakesBlazePowderAndBurnsHoly() {
        Mob npc = npcAhead(null);
        S.player().getInventory().add(new ItemStack(Items.BLAZE_POWDER));
        S.run("/waywardcraft spell holy_fire");
        assertTrue(npc.hasEffect(WaywardEffects.HOLY_FIRE));
        // The powder is consumed, so no stack of it remains anywhere in the main inventory.
        assertTrue(S.player().getInventory().items.stream().noneMatch(s -> s.is(Items.BLAZE_POWDER)));
    }

    @Test
    void snapNeckBreaksSmallNecksOnly() {
        Mob npc = npcAhead(null);
        // At 200 max health the neck is too big; the refusal must cost nothing, so energy stays at
        // 100.
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        npc.setHealth(200);
        assertEquals(List.of("That neck will not turn."), S.run("/waywardcraft spell snap_neck"));
        assertEquals(100, EnergyAPI.getEnergy(S.player()), 0.01);
        // At 60 max health the same spell goes through and deals damage.
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60);
        npc.setHealth(60);
        S.run("/waywardcraft spell snap_neck");
        assertTrue(npc.getHealth() < 60);
    }

    @Test
    void disintegrateUnmakesAMortalForAnAngel() {
        RaceAPI.getRaceFrom(S.player()).setRace(WaywardRaces.ANGEL.get(), false);
        // The angel casts with a full grace pool.
        GraceAPI.getGraceFrom(S.player()).setGrace(GraceAPI.getMaxGrace(S.player()));
        Mob npc = npcAhead(null);
        List<String> out = S.run("/waywardcraft spell disintegrate");
        // Only the last output line is checked, and only by its ending, since the line starts with
        // the target's name; out.toString() is the failure message.
        assertTrue(out.get(out.size() - 1).endsWith(" is unmade. Nothing remains."), out.toString());
        assertTrue(npc.isRemoved());
    }

    @Test
    void sedationPutsAMobToSleep() {
        Mob npc = npcAhead(null);
        S.run("/waywardcraft spell sedation");
        assertTrue(npc.isNoAi());
        assertTrue(npc.hasEffect(WaywardEffects.SEDATED));
    }

    @Test
    void servitudeBindsTheTargetToTheCaster() {
        Mob npc = npcAhead(null);
        S.run("/waywardcraft spell servitude");
        assertTrue(npc.hasEffect(WaywardEffects.SERVITUDE));
        // The caster's UUID is stored in the mob's persistent data under this key.
        assertEquals(S.player().getUUID(), npc.getPersistentData().getUUID("waywardcraft:servant_master"));
    }

    @Test
    void curseOfUnhealingTakesABone() {
        Mob npc = npcAhead(null);
        S.run("/waywardcraft spell curse_of_unhealing");
        assertFalse(npc.hasEffect(WaywardEffects.UNHEALABLE)); // no bone: refused
        S.player().getInventory().add(new ItemStack(Items.BONE));
        S.run("/waywardcraft spell curse_of_unhealing");
        assertTrue(npc.hasEffect(WaywardEffects.UNHEALABLE));
        assertTrue(S.player().getInventory().items.stream().noneMatch(s -> s.is(Items.BONE)));
    }

    @Test
    void biokinesisGivesAHeartAttack() {
        Mob npc = npcAhead(null);
        S.run("/waywardcraft spell biokinesis");
        assertTrue(npc.hasEffect(WaywardEffects.HEART_ATTACK));
    }

    @Test
    void exorcismBurnsOnlyUncleanSpirits() {
        Mob npc = npcAhead(null);
        assertTrue(S.run("/waywardcraft spell exorcism").contains("The rite finds no unclean spirit to cast out."));
        npc.discard();
        // The first cast put exorcism on cooldown, and restore only runs between tests, so it is
        // reset here before the second cast.
        SpellAPI.getSpellsFrom(S.player()).setCooldown(WaywardSpells.EXORCISM.get(), 0);
        Mob demon = npcAhead(WaywardRaces.DEMON.get());
        S.run("/waywardcraft spell exorcism");
        assertTrue(demon.getHealth() <= demon.getMaxHealth() - 10); // holy damage, more on a demon
        // A z speed above 1 means the blast flung the demon away from the caster along +z.
        assertTrue(demon.getDeltaMovement().z > 1);
    }

    @Test
    void angelicExorcismNeedsAnAngelInside() {
        npcAhead(null);
        assertTrue(S.run("/waywardcraft spell angelic_exorcism").contains("There is no angel in that body to cast out."));
    }

    @Test
    void reverseExorcismOnlyForSpirits() {
        npcAhead(null);
        assertEquals(List.of("Only a spirit can force itself into a body."), S.run("/waywardcraft spell reverse_exorcism"));
        // A refused cast costs no energy.
        assertEquals(100, EnergyAPI.getEnergy(S.player()), 0.01);
    }
}
