/*
 * Drives ghost and spirit powers through C2SAbilityActionPayload and checks how much energy they
 * drain, materialization, phasing through walls, cold, wind, blocked blinks, telekinesis and
 * refusals. Energy checks follow the form start minus ticks times (cost per tick minus REGEN),
 * because energy comes back while a power drains it. For example, 20 ticks of astral perception
 * starting at 10 leave 10 - 20 × (0.05 - 0.025) = 9.5. The Start is static, so one player is
 * shared: prompts are answered once for the class, and restore resets powers, race, mobs, blocks,
 * effects, health, visibility, pose and energy after each test.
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
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.TelekinesisGrab;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ghost's spirit powers as the client's key presses reach them (C2SAbilityActionPayload: 0 press, 1 release, 2 toggle). */
class SpiritAbilitiesTest {
    private static final Start start = Start.boot("--op");
    /** Energy comes back at 0.5 a second meanwhile. */
    private static final double REGEN = 0.025;
    private final List<Mob> mobs = new ArrayList<>();

    /** The first-login race and name prompts hold the player invulnerable until answered. */
    @org.junit.jupiter.api.BeforeAll
    static void answerTheFirstLoginPrompts() {
        // Runs once for the class, since every test reuses the same player through the static
        // Start.
        PacketDistributor.sendToServer(new io.github.gartetec.waywardcraft.network.C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new io.github.gartetec.waywardcraft.network.C2SChooseNamePayload("Player", ""));
    }

    private ServerPlayer learn(SupernaturalAbility ability, double energy) {
        ServerPlayer p = start.player();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(ability);
        EnergyAPI.getEnergyFrom(p).setEnergy(energy);
        return p;
    }

    /**
     * Sends one payload with the given action and returns what start.take() hands back.
     */
    private List<String> send(SupernaturalAbility ability, int action) {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), action, 0, 0));
        return start.take();
    }

    private boolean toggled(SupernaturalAbility ability) {
        // Counts a power that is missing as off rather than throwing, so it can be asked after a
        // refusal or after forgetting.
        return AbilityAPI.getAbilitiesFrom(start.player()).getAbility(ability).map(i -> i.isToggled()).orElse(false);
    }

    /**
     * A human at (x, 64, z) facing yaw 0. The mob is tracked in mobs so restore discards it.
     */
    private Mob npc(double x, double z) {
        Mob m = WaywardEntities.HUMAN.get().create(start.player().level());
        m.moveTo(x, 64, z, 0, 0);
        m.setNoAi(true); // a still target that does not fight back
        start.player().level().addFreshEntity(m);
        mobs.add(m);
        return m;
    }

    @AfterEach
    void restore() {
        ServerPlayer p = start.player();
        Abilities abilities = AbilityAPI.getAbilitiesFrom(p);
        // Switches off any power that is still on before forgetting it, so nothing is forgotten
        // while active.
        abilities.getLearnedAbilities().values().forEach(i -> { if (i.isToggled()) abilities.toggle(i, 0, 0); });
        abilities.getLearnedAbilities().values().forEach(i -> abilities.forgetAbility(i.getAbility()));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        mobs.forEach(Mob::discard);
        // The box x -4..4, y 64..65, z -4..10 covers the phasing wall, the salt block at z 9 and
        // any snow from thermokinesis.
        for (BlockPos pos : BlockPos.betweenClosed(-4, 64, -4, 4, 65, 10)) p.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        // Clears the hurt cooldown from the iron hit in the refusal test, so later damage lands at
        // once.
        p.invulnerableTime = 0;
        p.setInvisible(false);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
    }

    @Test
    void astralPerceptionCostsEnergyUntilItRunsDry() {
        SupernaturalAbility sense = WaywardAbilities.ASTRAL_PERCEPTION.get();
        ServerPlayer p = learn(sense, 10);
        assertTrue(GhostUtil.canSeeGhosts(p), "holding the sense lets a human see ghosts");
        send(sense, 2);
        start.run("tick 20");
        assertEquals(10 - 20 * (0.05 - REGEN), EnergyAPI.getEnergy(p), 0.01, "one energy a second");
        EnergyAPI.getEnergyFrom(p).setEnergy(0.01);
        start.run("tick 1");
        assertFalse(toggled(sense), "switched off when dry");
    }

    @Test
    void partialMaterializationGivesTheGhostABodyForEnergy() {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        SupernaturalAbility pm = WaywardAbilities.PARTIAL_MATERIALIZATION.get();
        long xp = GhostData.getGhostXp(GhostUtil.getGhostInstance(p).orElseThrow());
        send(pm, 2);
        start.run("tick 40");
        assertTrue(GhostUtil.isMaterialized(p));
        assertFalse(p.isInvisible(), "a materialized ghost is seen");
        assertEquals(50 - 40 * (0.2 - REGEN), EnergyAPI.getEnergy(p), 0.01, "0.2 energy a tick");
        assertTrue(GhostData.getGhostXp(GhostUtil.getGhostInstance(p).orElseThrow()) > xp, "staying materialized earns ghost XP");
        send(pm, 2);
        start.run("tick 1");
        assertFalse(GhostUtil.isMaterialized(p));
        assertTrue(p.isInvisible());
    }

    @Test
    void aMaterializedGhostLetsItsBodyGoInAFreeRealm() {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        SupernaturalAbility pm = WaywardAbilities.PARTIAL_MATERIALIZATION.get();
        send(pm, 2);
        start.run("tick 1");
        assertTrue(GhostUtil.isMaterialized(p));
        p.teleportTo(HellHelper.hell(p.server), 0.5, 64, 0.5, 0, 0);
        try {
            start.run("tick 1");
            assertFalse(toggled(pm));
            assertFalse(GhostUtil.isMaterialized(p));
        } finally {
            p.teleportTo(p.server.overworld(), 0.5, 64, 0.5, 0, 0);
        }
    }

    @Test
    void phasingGhostWalksThroughAWall() {
        SupernaturalAbility phasing = WaywardAbilities.PHASING.get();
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        learn(phasing, 10);
        p.level().setBlock(new BlockPos(0, 64, 2), Blocks.STONE.defaultBlockState(), 3);
        p.level().setBlock(new BlockPos(0, 65, 2), Blocks.STONE.defaultBlockState(), 3);
        p.move(MoverType.SELF, new Vec3(0, 0, 2));
        assertEquals(0.5, p.getZ(), 0.01, "the wall stops a ghost that is not phasing");
        send(phasing, 2);
        start.run("tick 10");
        assertEquals(10 - 10 * (0.1 - REGEN), EnergyAPI.getEnergy(p), 0.01, "0.1 energy a tick");
        p.move(MoverType.SELF, new Vec3(0, 0, 2));
        assertEquals(2.5, p.getZ(), 0.01, "inside the wall");
        assertEquals(64, p.getY(), 0.01, "the floor stays solid underfoot");
    }

    @Test
    void thermokinesisFreezesAndSnowsButSparesLeather() {
        SupernaturalAbility cold = WaywardAbilities.THERMOKINESIS.get();
        ServerPlayer p = learn(cold, 20);
        Mob bare = npc(0.5, 3.0);
        Mob dressed = npc(-2.5, 0.5);
        dressed.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        dressed.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
        send(cold, 2);
        start.run("tick 20");
        assertTrue(bare.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(bare.getHealth() < bare.getMaxHealth(), "freeze damage");
        assertTrue(bare.getTicksFrozen() > 0);
        assertFalse(dressed.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "two leather pieces keep the cold out");
        assertEquals(dressed.getMaxHealth(), dressed.getHealth(), 0.001);
        assertEquals(20 - 20 * (0.3 - REGEN), EnergyAPI.getEnergy(p), 0.01, "0.3 energy a tick");
        int snow = 0;
        for (BlockPos b : BlockPos.betweenClosed(-3, 64, -3, 3, 64, 3)) if (p.level().getBlockState(b).is(Blocks.SNOW)) snow++;
        assertTrue(snow > 0, "snow around the caster");
    }

    @Test
    void aerokinesisShovesWhatIsAroundAlongTheLook() {
        SupernaturalAbility wind = WaywardAbilities.AEROKINESIS.get();
        ServerPlayer p = learn(wind, 20);
        p.moveTo(0.5, 64, 0.5, 0, 0); // looking south (+z)
        Mob target = npc(3.5, 4.0);
        send(wind, 2);
        start.run("tick 10");
        assertTrue(target.getZ() > 4.2, "blown along the look, not away from the caster");
        assertEquals(3.5, target.getX(), 0.01);
        assertEquals(20 - 10 * (0.4 - REGEN), EnergyAPI.getEnergy(p), 0.01, "0.4 energy a tick");
    }

    @Test
    void saltAheadStopsAGhostsBlinkForFree() {
        SupernaturalAbility blink = WaywardAbilities.TELEPORTATION.get();
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        learn(blink, 50);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        p.level().setBlock(new BlockPos(1, 64, 9), WaywardBlocks.SALT_BLOCK.get().defaultBlockState(), 3);
        assertEquals(List.of("Salt repels you — you cannot teleport across it."), send(blink, 0));
        send(blink, 1);
        assertEquals(0.5, p.getZ(), 0.01);
        assertEquals(50, EnergyAPI.getEnergy(p), 0.01, "a blocked blink costs nothing");
    }

    @Test
    void telekinesisHoldsTheLookedAtMobThenThrowsIt() {
        SupernaturalAbility tk = WaywardAbilities.TELEKINESIS.get();
        ServerPlayer p = learn(tk, 10);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        Mob target = npc(0.5, 3.0);
        send(tk, 2);
        assertTrue(TelekinesisGrab.isGrabbing(p));
        start.run("tick 8");
        assertEquals(10 - 8 * (0.125 - REGEN), EnergyAPI.getEnergy(p), 0.01, "0.125 energy a tick");
        assertTrue(target.getZ() > 5.5 && target.getY() > 64.5, "pulled up to the hold point 6 blocks ahead");
        send(tk, 2);
        assertFalse(TelekinesisGrab.isGrabbing(p));
        assertFalse(target.isNoGravity(), "let go");
        assertTrue(target.getDeltaMovement().z > 1.0, "thrown along the look");
    }

    @Test
    void spiritPowersRefuseWithoutEnergyBodyOrTarget() {
        ServerPlayer p = learn(WaywardAbilities.PARTIAL_MATERIALIZATION.get(), 50);
        List<String> said = send(WaywardAbilities.PARTIAL_MATERIALIZATION.get(), 2);
        assertTrue(said.contains("Only a ghost can materialize."), said.toString());
        assertFalse(toggled(WaywardAbilities.PARTIAL_MATERIALIZATION.get()));
        learn(WaywardAbilities.TELEKINESIS.get(), 50);
        p.moveTo(0.5, 64, 0.5, 0, 0); // nothing within reach ahead
        send(WaywardAbilities.TELEKINESIS.get(), 2);
        assertFalse(toggled(WaywardAbilities.TELEKINESIS.get()), "nothing in sight to grab");
        for (SupernaturalAbility a : List.of(WaywardAbilities.PHASING.get(), WaywardAbilities.THERMOKINESIS.get(), WaywardAbilities.AEROKINESIS.get())) {
            // learn resets energy to 0.05 for each power, so one refused power can't change the
            // energy the next one sees.
            learn(a, 0.05);
            send(a, 2);
            assertFalse(toggled(a), a.getRegistryName() + " without energy");
        }
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        // One point of iron damage is what the later "Iron still holds you" refusal relies on,
        // since energy is refilled right after.
        p.hurt(p.damageSources().source(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.IRON), 1);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        said = send(WaywardAbilities.PARTIAL_MATERIALIZATION.get(), 2);
        assertTrue(said.contains("Iron still holds you. 11s."), said.toString());
        assertFalse(GhostUtil.isMaterialized(p));
    }
}
