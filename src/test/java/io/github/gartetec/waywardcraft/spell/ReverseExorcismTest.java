/*
 * A demon or ghost caster speaks reverse exorcism at the mob it looks at. A fit body is taken over
 * and removed from the world, while unfit or protected bodies refuse the rite. `ahead` places a
 * still mob three blocks into the player's line of sight. `cast` clears all cooldowns before
 * casting, so one test can cast repeatedly. `restore` ends any possession and discards nearby
 * non-player entities, then resets race, energy, position and cooldowns.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Reverse exorcism: a demon or ghost says the rite at a body and starts possessing it. */
class ReverseExorcismTest {
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.teleportTo(S.server.overworld(), 0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    /** A still mob of the given kind three blocks ahead of the player, who faces it. */
    static Mob ahead(EntityType<? extends Mob> type) {
        ServerPlayer p = S.player();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        Mob mob = type.create(p.serverLevel());
        mob.setNoAi(true);
        mob.moveTo(0.5, 64, 3.5, 180, 0);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    static List<String> cast() {
        // Without this, the second and later casts in a test would be refused for cooldown rather
        // than for the reason under test.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(S.player()).setCooldown(SpellAPI.getSpell(id), 0));
        return S.run("/waywardcraft spell reverse_exorcism");
    }

    @Test
    void aDemonForcesItselfIntoTheBodyItLooksAt() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        Mob man = ahead(WaywardEntities.HUMAN.get());
        double energy = EnergyAPI.getEnergy(p);
        cast();
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(man.isRemoved(), "the body is worn, not left standing");
        // The rite took 40 energy, checked within 0.5.
        assertEquals(energy - 40, EnergyAPI.getEnergy(p), 0.5);
        // A caster already wearing a body is refused before any vessel is looked for.
        assertEquals(List.of("You already have a body."), cast());
    }

    @Test
    void theRiteFindsNoVesselInAGolemNorInAnInkedHunter() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        Mob golem = ahead(EntityType.IRON_GOLEM);
        // An iron golem is in sight but isn't accepted as a vessel.
        assertEquals(List.of("That is no fit vessel."), cast());
        golem.discard();
        cast();                                                   // nothing in sight: fails quietly
        assertFalse(PossessionAPI.isPossessing(p));

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        Mob hunter = ahead(WaywardEntities.HUMAN_HUNTER.get());
        // `create` alone skips spawn-time setup; `finalizeSpawn` runs it the way a spawn egg
        // would.
        hunter.finalizeSpawn(S.server.overworld(), S.server.overworld().getCurrentDifficultyAt(hunter.blockPosition()), MobSpawnType.SPAWN_EGG, null);
        S.run("tick 10");                                         // a hunter inks its anti-demon tattoo
        assertTrue(cast().contains("Something in that body refuses you."));
        assertFalse(PossessionAPI.isPossessing(p));
        // The refusal leaves the hunter in the world, unlike the demon's successful take-over.
        assertFalse(hunter.isRemoved());
    }
}
