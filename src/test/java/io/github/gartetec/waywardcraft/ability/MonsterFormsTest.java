/*
 * Tests toggled monster forms by sending action 2 for the player and checking its custom name,
 * stored disguise data, mimic shape, movement speed and flight. A form that uses energy is
 * switched off and undone by setting energy to 0 and running one tick. The same toggle sent again
 * turns a form off. restore removes spawned entities and clears the disguise, the ghoul's bite
 * memory, flight, position and energy.
 */
package io.github.gartetec.waywardcraft.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.races.monster.ability.ShapeshiftAbility;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Monster toggles as the client's key toggle reaches them: shapeshift, animal forms, camouflage. */
class MonsterFormsTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final List<Entity> spawned = new ArrayList<>();

    /**
     * Sets the player's race by bare id in the waywardcraft namespace. None of these tests learns
     * the forms itself.
     */
    private void race(String id) {
        RaceAPI.getRaceFrom(p).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    /**
     * Sends a single payload with the given action, then returns what s.take() hands back.
     */
    private List<String> send(SupernaturalAbility ability, int action) {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), action, 0, 0));
        return s.take();
    }

    /**
     * Uses orElseThrow, so the test fails outright if the player holds no instance of the ability.
     */
    private boolean toggled(SupernaturalAbility ability) {
        return AbilityAPI.getAbilitiesFrom(p).getAbility(ability).orElseThrow().isToggled();
    }

    /** A still creature z blocks ahead of the player, who stands at the spawn looking south (+z). */
    private <T extends Mob> T ahead(EntityType<T> type, double z) {
        T mob = type.create(p.level());
        mob.moveTo(0.5, 64, z, 180, 0);
        p.level().addFreshEntity(mob);
        mob.setNoAi(true);
        spawned.add(mob);
        return mob;
    }

    @AfterEach
    void restore() {
        for (Entity e : spawned) {
            if (e instanceof ServerPlayer other) s.server.getPlayerList().remove(other);
            else e.discard();
        }
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Drops any disguise left on from a test that was stopped midway.
        ShapeshiftAbility.clear(p);
        // Forgets which face the ghoul bit, so a later ghoul test is refused until it bites again.
        p.getPersistentData().remove("waywardcraft:ghoul_last_bitten");
        p.getAbilities().mayfly = false;
        p.getAbilities().flying = false;
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        s.take();
    }

    @Test
    void aShapeshifterWearsThePlayersNameItLooksAtUntilItsEnergyRunsOut() {
        race("shapeshifter");
        ServerPlayer kin = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Kin"), ClientInformation.createDefault());
        kin.moveTo(0.5, 64, 3.5, 180, 0);
        s.server.getPlayerList().placeNewPlayer(kin);
        spawned.add(kin);
        SupernaturalAbility shift = WaywardAbilities.SHAPESHIFT.get();
        send(shift, 2);
        assertEquals("Kin", p.getCustomName().getString());
        assertEquals(kin.getUUID(), p.getPersistentData().getUUID(ShapeshiftAbility.SPOOF_UUID));
        EnergyAPI.getEnergyFrom(p).setEnergy(0);
        // A single tick is enough for the energy check to run and undo the disguise.
        s.run("tick 1");
        assertFalse(toggled(shift));
        assertNotEquals("Kin", p.getName().getString());
        assertFalse(p.getPersistentData().contains(ShapeshiftAbility.SPOOF_NAME));
    }

    @Test
    void aGhoulWearsOnlyAFaceItHasBitten() {
        race("ghoul");
        Mob man = ahead(WaywardEntities.HUMAN.get(), 2.5);
        SupernaturalAbility shift = WaywardAbilities.SHAPESHIFT.get();
        assertEquals(List.of("A ghoul can only wear a face it has tasted. Bite them first."), send(shift, 2));
        assertFalse(toggled(shift));
        send(WaywardAbilities.BITE.get(), 0);
        send(WaywardAbilities.BITE.get(), 1);
        send(shift, 2);
        assertSame(WaywardEntities.HUMAN.get(), MimicShapeService.currentShape(p).getType());
        send(shift, 2);
        assertNull(MimicShapeService.currentShape(p));
        assertTrue(man.isAlive());
    }

    @Test
    void aSkinwalkerTakesTheWolfsShapeAndSpeedWhileItsEnergyLastsAndAKitsuneTheFoxs() {
        race("skinwalker");
        SupernaturalAbility wolf = WaywardAbilities.WOLF_FORM.get();
        double walk = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        send(wolf, 2);
        assertEquals(EntityType.byString("minecraft:wolf").orElseThrow(), MimicShapeService.currentShape(p).getType());
        assertEquals(walk * 1.25, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        EnergyAPI.getEnergyFrom(p).setEnergy(0);
        s.run("tick 1");
        assertFalse(toggled(wolf));
        assertNull(MimicShapeService.currentShape(p));
        assertEquals(walk, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        race("kitsune");
        // Energy is refilled because the wolf check left it at 0.
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        send(WaywardAbilities.FOX_FORM.get(), 2);
        assertEquals(EntityType.byString("minecraft:fox").orElseThrow(), MimicShapeService.currentShape(p).getType());
        send(WaywardAbilities.FOX_FORM.get(), 2);
        assertNull(MimicShapeService.currentShape(p));
    }

    @Test
    void aBansheesCamouflageGroundsItUntilItIsDropped() {
        race("banshee");
        s.run("tick 1");
        assertTrue(p.getAbilities().mayfly, "a banshee flies");
        send(WaywardAbilities.CAMOUFLAGE.get(), 2);
        assertFalse(p.getAbilities().mayfly);
        s.run("tick 5");
        assertFalse(p.getAbilities().mayfly, "no flight while hidden");
        send(WaywardAbilities.CAMOUFLAGE.get(), 2);
        s.run("tick 1");
        assertTrue(p.getAbilities().mayfly);
    }

    @Test
    void formsRefusedWithoutEnergyOrAHumanLikeTarget() {
        race("shapeshifter");
        SupernaturalAbility shift = WaywardAbilities.SHAPESHIFT.get();
        assertEquals(List.of("Look at someone to take their shape."), send(shift, 2));
        LivingEntity hound = ahead(WaywardEntities.HELL_HOUND.get(), 2.5);
        assertEquals(List.of("You can only take a human-like shape."), send(shift, 2));
        assertFalse(toggled(shift));
        assertNull(MimicShapeService.currentShape(p));
        // Discarded at once so the hound isn't in the way for the kitsune part, even though
        // restore would remove it later.
        hound.discard();

        race("kitsune");
        EnergyAPI.getEnergyFrom(p).setEnergy(0);
        send(WaywardAbilities.FOX_FORM.get(), 2);
        assertFalse(toggled(WaywardAbilities.FOX_FORM.get()));
        assertNull(MimicShapeService.currentShape(p));
    }
}
