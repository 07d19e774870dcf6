package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.entity.ai.MobPowerGoal;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SAimPartPayload;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NPC goals as the host runs them: the untameable hell hound, an angel's smite, a demon at the bargain, a monster at heel. */
class NpcGoalsTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final ServerLevel level = p.serverLevel();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
        // The demon tree's once-ever Prince roll (5%) is spent, so no tick makes the player a bodyless prince.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(Start.boot("--op").player(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "demon"), "prince_awakening");
    }

    /** A spawned NPC of the type, its rolled combat powers forgotten (their use would be chance). */
    private HumanEntity npc(EntityType<HumanEntity> type, double x, double z) {
        HumanEntity e = type.create(level);
        e.moveTo(x, 64, z, 0, 0);
        e.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.STRUCTURE, null);
        Abilities powers = AbilityAPI.getAbilitiesFrom(e);
        for (SupernaturalAbilityInstance i : List.copyOf(powers.getLearnedAbilities().values())) powers.forgetAbility(i.getAbility());
        assertFalse(MobPowerGoal.hasPowers(e));
        level.addFreshEntity(e);
        return e;
    }

    /** A plain person standing still, never finalized (no armour, no role). */
    private HumanEntity still(double x, double z) {
        HumanEntity e = WaywardEntities.HUMAN.get().create(level);
        e.moveTo(x, 64, z, 0, 0);
        e.setNoAi(true);
        level.addFreshEntity(e);
        return e;
    }

    @AfterEach
    void restore() {
        for (Entity e : level.getAllEntities()) if (e != p) e.discard();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        p.setHealth(p.getMaxHealth());
        level.setDayTime(1000);
        s.run("tick 10"); // lets a bargain left open drift apart
        s.take();
    }

    @Test
    void aHellHoundCannotBeTamed() {
        HellHoundEntity hound = WaywardEntities.HELL_HOUND.get().create(level);
        hound.moveTo(2.5, 64, 0.5, 0, 0);
        hound.setNoAi(true);
        level.addFreshEntity(hound);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
        assertEquals(InteractionResult.PASS, p.interactOn(hound, InteractionHand.MAIN_HAND));
        assertEquals(1, p.getMainHandItem().getCount(), "the bone is not taken");
        assertFalse(hound.isTame());
        assertNull(hound.getOwnerUUID());
    }

    @Test
    void anAngelSmitesItsQuarryAndMonstersTwiceAsHard() {
        for (boolean monster : new boolean[] {false, true}) {
            HumanEntity angel = npc(WaywardEntities.HUMAN_ANGEL.get(), 10.5, 10.5);
            HumanEntity quarry = still(13.5, 10.5);
            if (monster) MonsterUtil.become(quarry, MonsterKind.SKINWALKER, MonsterTier.NORMAL);
            float full = quarry.getHealth();
            angel.setTarget(quarry);
            s.run("tick 2"); // the channel starts; its first blow lands on its second tick
            assertEquals(full - (monster ? 10 : 5), quarry.getHealth(), 0.5, monster ? "a monster" : "a person"); // (a skinwalker heals a little each tick)
            angel.discard();
            quarry.discard();
        }
    }

    @Test
    void aCrossroadsDemonHoldsStillWhileItBargains() {
        HumanEntity demon = npc(WaywardEntities.HUMAN_CROSSROADS_DEMON.get(), 0.5, 3.5);
        HumanEntity other = still(0.5, 12.5);
        p.interactOn(demon, InteractionHand.MAIN_HAND); // the player opens a bargain
        assertTrue(s.take().stream().anyMatch(l -> l.endsWith("So. What'll it be?")));
        demon.setTarget(other);
        demon.getNavigation().moveTo(8.5, 64, 3.5, 1.0);
        s.run("tick 8"); // (it turns its head 30 degrees a tick)
        assertNull(demon.getTarget(), "untargeted");
        assertTrue(demon.getNavigation().isDone(), "its path dropped");
        assertEquals(0.5, demon.getX(), 1e-6);
        assertEquals(180.0F, Math.abs(net.minecraft.util.Mth.wrapDegrees(demon.getYHeadRot())), 1.0F, "faces the player to the north");

        p.teleportTo(level, 0.5, 64, -20.5, 0, 0); // walks off: the bargain ends, and so does the hold
        assertTrue(s.run("tick 10").contains("You've drifted apart. The deal is off."));
        demon.setTarget(other);
        s.run("tick 1");
        assertSame(other, demon.getTarget());
    }

    @Test
    void aTurnedVampireFollowsItsMasterUnlessToldToStay() {
        level.setDayTime(18000); // night: the sun slows a vampire to a crawl
        RaceAPI.getRaceFrom(p).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", "vampire")), false);
        HumanEntity man = WaywardEntities.HUMAN.get().create(level);
        man.moveTo(1.5, 64, 0.5, 0, 0);
        level.addFreshEntity(man);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.VAMPIRE_BLOOD.get()));
        PacketDistributor.sendToServer(new C2SAimPartPayload(BodyPart.LEFT_ARM.ordinal())); // (an unaimed blow may roll the head: a kill the next tick)
        man.hurt(p.damageSources().playerAttack(p), 1000); // rises as the player's vampire
        PacketDistributor.sendToServer(new C2SAimPartPayload(-1));
        assertTrue(MonsterUtil.isVampire(man));

        p.teleportTo(level, 9.5, 64, 0.5, 0, 0);
        for (int i = 0; i < 300 && man.distanceTo(p) >= 3; i++) s.run("tick 1"); // (its pace is rolled when it turns)
        assertTrue(man.distanceTo(p) < 3, "walked after its master: " + man.distanceTo(p));

        p.setShiftKeyDown(true);
        p.interactOn(man, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(false);
        assertTrue(s.take().contains("Your monster will stay here."));
        p.teleportTo(level, man.getX() + 25, 64, 0.5, 0, 0); // far enough that a follower would blink to heel
        s.run("tick 20"); // (a staying monster may still stroll a few steps on its own)
        assertTrue(man.distanceTo(p) > 10, "stays: " + man.distanceTo(p));
    }
}
