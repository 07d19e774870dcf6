/*
 * Checks three key-press powers (teleportation, webbing and demon promotion) by sending a press
 * and a release for the shared player, then reading back its position, the cobwebs placed, races
 * and energy. learn grants a power and fixes the energy the player starts with. press sends both
 * halves of the key press and returns whatever start.take() hands back, so refusal text can be
 * asserted. The Start is static, so every test works on one player. restore puts that player back
 * as a human at spawn, facing south, with full energy, no learned powers and an empty block box.
 */
package io.github.gartetec.waywardcraft.ability;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Key-press powers through C2SAbilityActionPayload: their effect, energy cost, cooldown and refusals. */
class AbilityPowersTest {
    /**
     * One booted Start shared by all tests in the class, so any state a test leaves on the player
     * carries into the next test unless restore undoes it.
     */
    private static final Start start = Start.boot("--op");

    /**
     * Grants the power and then sets energy to an exact amount, so a test decides up front whether
     * the cost can be paid.
     */
    private ServerPlayer learn(SupernaturalAbility ability, double energy) {
        ServerPlayer p = start.player();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(ability);
        EnergyAPI.getEnergyFrom(p).setEnergy(energy);
        return p;
    }

    /**
     * Action 0 then action 1 stands for pressing and releasing the key. Powers that fire on
     * release therefore run within this one call.
     */
    private List<String> press(SupernaturalAbility ability) {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), 0, 0, 0));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), 1, 0, 0));
        return start.take();
    }

    /**
     * Counts cobwebs at y 64 over x -3..3 and z -3..6, which is 70 positions. restore clears
     * exactly this box, so each test's count starts at 0.
     */
    private static int webs(ServerPlayer p) {
        int n = 0;
        for (BlockPos b : BlockPos.betweenClosed(-3, 64, -3, 3, 64, 6)) if (p.level().getBlockState(b).is(Blocks.COBWEB)) n++;
        return n;
    }

    @AfterEach
    void restore() {
        ServerPlayer p = start.player();
        Abilities abilities = AbilityAPI.getAbilitiesFrom(p);
        // Forgets every learned power, so a later test only has what it learns itself.
        abilities.getLearnedAbilities().values().forEach(i -> abilities.forgetAbility(i.getAbility()));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // The demon test gives the player a demon race and then checks for disembodiment. This
        // step re-embodies a player left disembodied, so the next test has a body.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        // Flag 3 updates neighbours and sends the change to clients, clearing cobwebs the webbing
        // test spun.
        for (BlockPos pos : BlockPos.betweenClosed(-3, 64, -3, 3, 64, 6)) p.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        p.teleportTo(0.5, 64, 0.5);
        // Yaw 0 and pitch 0 face the player level toward +z, the direction the blink and webbing
        // tests aim along.
        p.setYRot(0);
        p.setXRot(0);
    }

    @Test
    void teleportationBlinksEightBlocksThenCoolsDown() {
        SupernaturalAbility blink = WaywardAbilities.TELEPORTATION.get();
        ServerPlayer p = learn(blink, 50);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        press(blink);
        assertEquals(8.5, p.getZ(), 0.01);
        double energy = EnergyAPI.getEnergy(p);
        assertTrue(energy < 50);
        press(blink);
        assertEquals(8.5, p.getZ(), 0.01, "cooling down");
        // Lets 100 ticks pass so the test can treat the cooldown as over, leaving zero energy as
        // the only reason left for the third refusal.
        start.run("tick 100");
        EnergyAPI.getEnergyFrom(p).setEnergy(0);
        press(blink);
        assertEquals(8.5, p.getZ(), 0.01, "no energy");
    }

    @Test
    void webbingSpinsNineCobwebsWhereTheSpiderLooks() {
        SupernaturalAbility webbing = WaywardAbilities.WEBBING.get();
        ServerPlayer p = learn(webbing, 5);
        // Pitch 50 tilts the look downward, so the webs land on the floor in front, inside the box
        // webs() counts.
        p.moveTo(0.5, 64, 0.5, 0, 50);
        press(webbing);
        assertEquals(0, webs(p), "too little energy");
        EnergyAPI.getEnergyFrom(p).setEnergy(20);
        press(webbing);
        assertEquals(9, webs(p));
        assertEquals(10, EnergyAPI.getEnergy(p), 0.1);
    }

    @Test
    void aKnightOfHellRaisesOnlyADemon() {
        SupernaturalAbility promotion = WaywardAbilities.DEMON_PROMOTION.get();
        ServerPlayer p = learn(promotion, 100);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        Mob other = WaywardEntities.HUMAN.get().create(p.level());
        // Placed 2.5 blocks ahead on +z and facing back at the player (yaw 180), where the power
        // looks.
        other.moveTo(0.5, 64, 3.0, 180, 0);
        p.level().addFreshEntity(other);
        other.setNoAi(true); // a still target
        RaceAPI.getRaceFrom(other).setRace(WaywardRaces.DEMON.get(), false);
        press(promotion);
        // The caster is still human here, so the target must stay an ordinary demon.
        assertSame(WaywardRaces.DEMON.get(), RaceAPI.getRaceFrom(other).getRace().orElseThrow().getRace(), "only a Knight of Hell raises");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), false);
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        RaceAPI.getRaceFrom(other).setRace(WaywardRaces.HUMAN.get(), false);
        assertTrue(press(promotion).contains("Only a demon can be raised."));
        RaceAPI.getRaceFrom(other).setRace(WaywardRaces.DEMON.get(), false);
        press(promotion);
        assertSame(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), RaceAPI.getRaceFrom(other).getRace().orElseThrow().getRace());
        // Discarded by hand because restore removes no entities.
        other.discard();
    }
}
