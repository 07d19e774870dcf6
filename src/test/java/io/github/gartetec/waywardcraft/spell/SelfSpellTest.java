/*
 * Drives single spells through the /waywardcraft spell command and checks the reply lines, the
 * costs paid and the effects on the caster, the world or an NPC placed in front of them. One
 * booted server with one human player named "Player" is shared by every test, so the player, the
 * world and the cooldowns carry over from test to test, and only restore separates them. Tests
 * that need a target call npcAhead, which also puts the caster back at the origin, facing the NPC.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.warding.WardingAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.item.MagicCompassItem;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Spells cast on oneself or all around, each through /waywardcraft spell as a player types it. */
class SelfSpellTest {
    /**
     * Booted once for the whole class, so the player and the world persist across tests and only
     * restore keeps them apart.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        io.github.gartetec.waywardcraft.races.monster.RaceChoice.choose(S.player(), false);
        io.github.gartetec.waywardcraft.races.monster.RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }
    /**
     * The NPC from the latest npcAhead call, discarded in restore. Restore also sweeps every
     * non-player entity within 60 blocks, which catches NPCs spawned directly and projectiles such
     * as the energy orb.
     */
    Mob mob;

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        if (mob != null) mob.discard();
        S.server.overworld().getEntitiesOfClass(net.minecraft.world.entity.Entity.class, p.getBoundingBox().inflate(60),
                e -> !(e instanceof ServerPlayer)).forEach(e -> e.discard());
        // Tests change race, energy, soul, inventory, effects, health and weather. Each is reset
        // here so the next test's expected costs, such as the 80 energy left after localization,
        // start from full bars.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        SoulAPI.getSoulFrom(p).setSoul(SoulAPI.getMaxSoul(p));
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        // Clears the hurt cooldown, so the next test's first hit on the player is not swallowed by
        // a cooldown left over from this one.
        p.invulnerableTime = 0;
        // Yaw 0 faces positive z, where npcAhead puts its NPC. The block position 0, 64, 0 is what
        // the localization reply reports.
        p.moveTo(0.5, 64, 0.5, 0, 0);
        // Clear skies, so weatherSpellsTurnTheSky sees conjure_rain actually start the rain.
        p.serverLevel().setWeatherParameters(0, 0, false, false);
        // Zeroes every registered spell's cooldown, since a spell cast in one test would otherwise
        // be refused in the next.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
    }

    /** A human NPC of the given race (or none) three blocks in front of the player, who faces it. */
    Mob npcAhead(SupernaturalRace race) {
        // Puts the caster back at the origin facing positive z, so the NPC at z 3.5 with yaw 180
        // looks straight back from three blocks away. This also wipes any pitch a test set
        // earlier.
        S.player().moveTo(0.5, 64, 0.5, 0, 0);
        mob = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        mob.moveTo(0.5, 64, 3.5, 180, 0);
        S.player().serverLevel().addFreshEntity(mob);
        // The race is set after the NPC has joined the level. Passing null leaves the race the
        // entity spawned with.
        if (race != null) RaceAPI.getRaceFrom(mob).setRace(race, false);
        return mob;
    }

    @Test
    void localizationTellsWhereAPlayerIs() {
        assertEquals(List.of("Player is at 0, 64, 0 in minecraft:overworld."), S.run("/waywardcraft spell localization Player"));
        // The player starts with a full bar of 100, so 80 left means localization costs 20 energy.
        assertEquals(80, EnergyAPI.getEnergy(S.player()), 0.01);
    }

    @Test
    void enochianWardingPaysSoulAndWardsAgainstAngelic() {
        ServerPlayer p = S.player();
        double soul = SoulAPI.getSoul(p);
        List<String> out = S.run("/waywardcraft spell enochian_warding");
        assertTrue(out.contains("Enochian sigils burn beneath your skin. Heaven cannot find you (10 minutes)."), out.toString());
        // The ward is paid in soul, 20 of it. A non-null findBlockingWard means it then stops a
        // level-1 snap_neck.
        assertEquals(soul - 20, SoulAPI.getSoul(p), 0.01);
        assertNotNull(WardingAPI.findBlockingWard(p, WaywardSpells.SNAP_NECK.get(), 1));
    }

    @Test
    void trackingTurnsACompassIntoAMagicCompass() {
        ServerPlayer p = S.player();
        // The compass is the reagent. Tracking replaces it, so no plain compass remains, and the
        // magic compass in its place targets the caster's own UUID.
        p.getInventory().add(new ItemStack(Items.COMPASS));
        assertEquals(List.of("The needle swings toward Player."), S.run("/waywardcraft spell tracking Player"));
        assertTrue(p.getInventory().items.stream().noneMatch(s -> s.is(Items.COMPASS)));
        ItemStack compass = p.getInventory().items.stream().filter(s -> s.getItem() instanceof MagicCompassItem).findFirst().orElseThrow();
        assertEquals(p.getUUID(), MagicCompassItem.target(compass));
    }

    @Test
    void protectiveCharmOnSelf() {
        ServerPlayer p = S.player();
        // Energy goes from 100 to 60, so the charm costs 40.
        assertEquals(List.of("You are under a protective charm (level 5)."), S.run("/waywardcraft spell protective_charm"));
        assertTrue(p.hasEffect(WaywardEffects.PROTECTIVE_CHARM));
        assertEquals(60, EnergyAPI.getEnergy(p), 0.01);
    }

    @Test
    void regenerationHealsSelf() {
        ServerPlayer p = S.player();
        p.setHealth(10);
        S.run("/waywardcraft spell regeneration");
        // From 10 health the cast heals 2 at once and leaves a regeneration effect to do the rest.
        assertEquals(12, p.getHealth(), 0.01);
        assertTrue(p.hasEffect(MobEffects.REGENERATION));
    }

    @Test
    void dispelBreaksCurseUnlessStronger() {
        ServerPlayer p = S.player();
        // The curse is an UNHEALABLE effect plus a level kept in persistent data. Dispel weighs
        // that level against its working: a curse of 6 beats it, a curse of 5 does not.
        p.addEffect(new MobEffectInstance(WaywardEffects.UNHEALABLE, 600));
        p.getPersistentData().putInt("waywardcraft:curse_level", 6);
        assertEquals(List.of("The curse (level 6) is stronger than your working."), S.run("/waywardcraft spell dispel"));
        assertTrue(p.hasEffect(WaywardEffects.UNHEALABLE));
        p.getPersistentData().putInt("waywardcraft:curse_level", 5);
        // The cooldown is cleared so the second cast is decided by the curse level alone.
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.DISPEL.get(), 0);
        assertEquals(List.of("The curse is broken."), S.run("/waywardcraft spell dispel"));
        assertFalse(p.hasEffect(WaywardEffects.UNHEALABLE));
    }

    @Test
    void weatherSpellsTurnTheSky() {
        var level = S.player().serverLevel();
        assertEquals(List.of("The clouds come when you call them."), S.run("/waywardcraft spell conjure_rain"));
        assertTrue(level.isRaining());
        assertEquals(List.of("The sky splits and roars for you."), S.run("/waywardcraft spell conjure_thunderstorm"));
        assertTrue(level.isThundering());
        // Energy is refilled after rain and thunderstorm have been paid for, so clear_weather can
        // be cast.
        EnergyAPI.getEnergyFrom(S.player()).setEnergy(100);
        assertEquals(List.of("The sky clears at your word."), S.run("/waywardcraft spell clear_weather"));
        assertFalse(level.isRaining());
    }

    @Test
    void angelBanishingWithNoAngelNearCostsHealth() {
        assertEquals(List.of("The sigil flares, but no angel was near."), S.run("/waywardcraft spell angel_banishing"));
        // With no angel in range the sigil still takes its price, 4 health from the caster.
        assertEquals(S.player().getMaxHealth() - 4, S.player().getHealth(), 0.01);
    }

    @Test
    void demonicBanishmentHurlsDemonsAway() {
        Mob demon = npcAhead(WaywardRaces.DEMON.get());
        assertEquals(List.of("Banished 1 demon(s)."), S.run("/waywardcraft spell demonic_banishment"));
        // Each banishing spell throws a matching NPC more than 400 blocks away, and the reply
        // counts the ones it moved.
        assertTrue(demon.position().distanceTo(S.player().position()) > 400);
    }

    @Test
    void fairyBanishingHurlsFairiesAway() {
        Mob fairy = npcAhead(WaywardRaces.MORE_MONSTERS.get("tink").get());
        assertEquals(List.of("Banished 1 fairy(s)."), S.run("/waywardcraft spell fairy_banishing"));
        assertTrue(fairy.position().distanceTo(S.player().position()) > 400);
    }

    @Test
    void bansheeBanishingHurlsBansheesAway() {
        Mob banshee = npcAhead(WaywardRaces.MORE_MONSTERS.get("banshee").get());
        assertEquals(List.of("Banished 1 banshee(s)."), S.run("/waywardcraft spell banshee_banishing"));
        assertTrue(banshee.position().distanceTo(S.player().position()) > 400);
    }

    @Test
    void photokinesisBurnsWhatSeesTheCaster() {
        Mob target = npcAhead(null);
        S.run("/waywardcraft spell photokinesis");
        // The NPC faces the caster, which is the case photokinesis burns, and it takes 6 damage.
        assertEquals(target.getMaxHealth() - 6, target.getHealth(), 0.01);
    }

    @Test
    void pushDrivesThingsAheadButSparesTheMindImmune() {
        Mob target = npcAhead(null);
        // A second NPC stands 1.5 blocks to the side of the target and carries the special child's
        // immunity flag, so one push meets both a normal body and an immune one.
        Mob immune = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        immune.moveTo(2.0, 64, 3.5, 180, 0);
        immune.getPersistentData().putBoolean(io.github.gartetec.waywardcraft.races.special_child.SpecialChild.KEY_IMMUNITY, true);
        S.player().serverLevel().addFreshEntity(immune);
        S.run("/waywardcraft spell push");
        // The target takes 5 damage and is flung along positive z at more than 1 block per tick.
        // The immune NPC keeps full health and no motion at all.
        assertEquals(target.getMaxHealth() - 5, target.getHealth(), 0.01);
        assertTrue(target.getDeltaMovement().z > 1);
        assertEquals(immune.getMaxHealth(), immune.getHealth(), 0.01);
        assertEquals(net.minecraft.world.phys.Vec3.ZERO, immune.getDeltaMovement());
    }

    @Test
    void electrokinesisStrikesTheLookSpot() {
        S.player().moveTo(0.5, 64, 0.5, 0, 90); // looking down at the floor
        Mob target = npcAhead(null);
        // npcAhead resets the pitch to 0, so the downward look is set again after it. Pitch 60
        // sends the strike to a spot on the ground.
        S.player().moveTo(0.5, 64, 0.5, 0, 60);
        S.run("/waywardcraft spell electrokinesis");
        // The strike deals 8 damage and adds slowness.
        assertEquals(target.getMaxHealth() - 8, target.getHealth(), 0.01);
        assertTrue(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void energyProjectionLaunchesAnOrb() {
        S.run("/waywardcraft spell energy_projection");
        // Counted right after the cast, while the single orb is still within 4 blocks of the
        // caster.
        assertEquals(1, S.player().serverLevel().getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                S.player().getBoundingBox().inflate(4), e -> e.getType() == WaywardEntities.ENERGY_ORB.get()).size());
    }
}
