/*
 * Tests what possessing a mob gives an angel for as long as it wears that shape. A blaze gives the
 * creative-flight attribute and turns away fire and fall damage, and a chicken clears fall
 * distance and slows the fall. The last test shows that neither shape grants what its kind lacks
 * and that the player's own body takes fall damage again. Each wear sets the angel race, clears
 * nearby mobs, puts the player back at (0.5, 64, 0.5) facing +z and possesses a still mob two
 * blocks ahead, so it can be called twice in one test. Restore stops any possession and resets
 * race, fire, damage cooldown and health.
 */
package io.github.gartetec.waywardcraft.morph;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a worn shape gives its wearer: an angel possesses a blaze or a chicken and wears its shape. */
class ShapeTraitsTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    /** An angel possesses a still mob of the type two blocks ahead (the player faces south, +z). */
    void wear(EntityType<? extends Mob> type) {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        // Clearing mobs first leaves only the new one in front of the player, which matters when a
        // test wears a second shape.
        p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10)).forEach(Mob::discard);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        Mob mob = type.create(p.level());
        mob.moveTo(0.5, p.getEyeY() - mob.getBbHeight() / 2, 2.5, 180, 0); // at eye level
        mob.setNoAi(true);
        p.level().addFreshEntity(mob);
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession"), 0, 0, 0));
        // Fails early if the possession did not produce a shape of the requested type.
        assertSame(type, ShapeTraits.shapeOf(p).getType());
    }

    @AfterEach
    void restore() {
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10)).forEach(Mob::discard);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        p.setDeltaMovement(Vec3.ZERO);
        p.clearFire();
        // Zeroing the damage cooldown keeps a hit from the previous test from absorbing the next
        // test's hurt call.
        p.invulnerableTime = 0;
        p.setHealth(p.getMaxHealth());
        s.take();
    }

    @Test
    void aBlazesShapeFliesAndTakesNoFireOrFallDamage() {
        wear(EntityType.BLAZE);
        float health = p.getHealth();
        assertEquals(1.0, p.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT), 1e-6);
        p.igniteForTicks(100);
        s.run("tick 1");
        // One tick after being lit for 100 ticks, the blaze shape is no longer burning.
        assertFalse(p.isOnFire());
        // Both false results mean the damage was not applied: fire for 4, and a 20-block fall.
        assertFalse(p.hurt(p.damageSources().onFire(), 4));
        assertFalse(p.causeFallDamage(20, 1, p.damageSources().source(net.minecraft.world.damagesource.DamageTypes.FALL)));
        // The health taken before the fire is unchanged after fire and fall.
        assertEquals(health, p.getHealth(), 1e-6);
        PossessionAPI.stopPossessing(p, true);
        assertEquals(0.0, p.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT), 1e-6);
    }

    @Test
    void aChickensShapeFluttersDownWithoutFallDamage() {
        wear(EntityType.CHICKEN);
        p.teleportTo(s.server.overworld(), 0.5, 80, 0.5, 0, 0);
        // A fall already going at 1 block per tick with 10 blocks of fall distance, started at y
        // 80 so nothing is hit within the single tick.
        p.setDeltaMovement(0, -1, 0);
        p.fallDistance = 10;
        s.run("tick 1");
        assertEquals(0.0f, p.fallDistance);
        // After one tick the fall distance is 0 and the downward speed is less than 1.
        assertTrue(p.getDeltaMovement().y > -1, "the fall is slowed");
        assertFalse(p.causeFallDamage(20, 1, p.damageSources().source(net.minecraft.world.damagesource.DamageTypes.FALL)));
    }

    @Test
    void aShapeGivesOnlyWhatItsKindHas() {
        wear(EntityType.BLAZE); // fire immunity stops fire, not other harm
        assertTrue(p.hurt(p.damageSources().generic(), 2));
        PossessionAPI.stopPossessing(p, true);
        p.invulnerableTime = 0;
        wear(EntityType.CHICKEN); // a flutterer neither flies nor resists fire
        assertEquals(0.0, p.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT), 1e-6);
        assertTrue(p.hurt(p.damageSources().onFire(), 2));
        PossessionAPI.stopPossessing(p, true);
        p.invulnerableTime = 0;
        assertNull(ShapeTraits.shapeOf(p)); // in its own body an angel falls as anyone does
        assertTrue(p.causeFallDamage(20, 1, p.damageSources().source(net.minecraft.world.damagesource.DamageTypes.FALL)));
    }
}
