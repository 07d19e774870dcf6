/*
 * Turns a mob into a monster and gives it AI goals. Per-mob state lives in the monster instance
 * tag under three keys: mob_hunger, master and stay. makeMonster writes that tag and then calls
 * applyGoals. The readers below interpret the tag: FollowMasterGoal calls masterOf and shouldStay,
 * and the targeting predicates call isHungry and isMaster each time they choose a target.
 */
package io.github.gartetec.waywardcraft.races.monster.ai;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.entity.ai.MobPowerGoal;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.DoorInteractGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Goal/AI helpers for converted monster mobs.
 */
public final class MonsterMobAI {

    /**
     * Static helpers only; never instantiated.
     */
    private MonsterMobAI() {
    }

    /** Mark a mob as a monster of this kind, optionally bound to a master. */
    public static void makeMonster(Mob mob, MonsterKind kind, @Nullable UUID master) {
        // setRace runs before applyGoals, which adds nothing when MonsterUtil.monsterRace yields
        // null.
        RaceAPI.getRaceFrom(mob).setRace(MonsterUtil.raceFor(kind, MonsterTier.NORMAL), false);
        MonsterUtil.monsterInstance(mob).ifPresent(i -> {
            // Hunger starts at 100, well above the isHungry threshold of 30, so a new monster does
            // not hunt at first.
            i.getOrCreateTag().putInt("mob_hunger", 100);
            // Without a master the key is absent, masterOf returns null, and FollowMasterGoal
            // never starts.
            if (master != null) i.getOrCreateTag().putUUID("master", master);
            i.markDirty();
        });
        mob.setPersistenceRequired();
        // Mobs that are not PathfinderMob keep the race and tag but get no goals.
        if (mob instanceof PathfinderMob pm) applyGoals(pm);
        WaywardDebug.log(WaywardDebug.SPECIES, "{} became a {} mob (master {})",
                mob.getName().getString(), kind.id(), master);
    }

    /**
     * Adds follow, power, melee and hunting goals to a PathfinderMob. Rakshasa
     * mobs lose the ability to open doors; vampires and werewolves also hunt
     * villagers, animals and players while hungry.
     */
    public static void applyGoals(PathfinderMob mob) {
        MonsterRace race = MonsterUtil.monsterRace(mob);
        if (race == null) return;

        if (race.getKind() == MonsterKind.RAKSHASA) {
            // Rakshasa cannot open doors
            if (mob.getNavigation() instanceof GroundPathNavigation nav) {
                // Door opening can only be switched off for ground navigation; other navigation
                // types are left as they are.
                nav.setCanOpenDoors(false);
            }
            // Existing door goals are removed so the mob can't open doors through them either.
            mob.goalSelector.removeAllGoals(g -> g instanceof DoorInteractGoal);
        }

        // Follow the master
        mob.goalSelector.addGoal(1, new FollowMasterGoal(mob, 1.1, 6.0F, 2.5F));

        // Monster power ability
        mob.goalSelector.addGoal(2, new MobPowerGoal(mob, 120));

        // Melee attack
        boolean hasMeleeAttack = mob.goalSelector.getAvailableGoals().stream()
                .anyMatch(g -> g.getGoal() instanceof net.minecraft.world.entity.ai.goal.MeleeAttackGoal);
        // Melee is added only when no MeleeAttackGoal exists, so a mob's own melee goal is not
        // doubled.
        if (!hasMeleeAttack) {
            mob.goalSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(mob, 1.2, true));
        }

        // Fight back when hit
        mob.targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(mob));

        // Hunt humans
        mob.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(mob, HumanEntity.class, 10, true, false,
                h -> h != mob && isHungry(mob) && !MonsterUtil.isMonster(h) && !isMaster(mob, h)));

        // Hungry vampires hunt villagers, animals and players
        if (race.getKind() == MonsterKind.VAMPIRE) {
            // The arguments 10, true, false are the random check interval, must see and must
            // reach. Lower priority numbers win, so vampires prefer villagers, then animals, then
            // players. Each predicate asks isHungry on every check.
            mob.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(mob, net.minecraft.world.entity.npc.Villager.class, 10, true, false,
                    v -> isHungry(mob)));
            mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(mob, net.minecraft.world.entity.animal.Animal.class, 10, true, false,
                    a -> isHungry(mob)));
            // Players that are neither the master nor monsters
            mob.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(mob, Player.class, 10, true, false,
                    p -> isHungry(mob) && !isMaster(mob, p) && !MonsterUtil.isMonster(p)));
        }
        // Hungry werewolves hunt animals, players and villagers
        else if (race.getKind() == MonsterKind.WEREWOLF) {
            // Werewolves use the opposite order: animals first, then players, with villagers last.
            mob.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(mob, net.minecraft.world.entity.animal.Animal.class, 10, true, false,
                    a -> isHungry(mob)));
            mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(mob, Player.class, 10, true, false,
                    p -> isHungry(mob) && !isMaster(mob, p) && !MonsterUtil.isMonster(p)));
            mob.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(mob, net.minecraft.world.entity.npc.Villager.class, 10, true, false,
                    v -> isHungry(mob)));
        }
    }

    /** Untamed wolves hunt shapeshifter players. */
    public static void makeWolfHuntShifters(Wolf wolf) {
        // isTame is read at each check, so a wolf that gets tamed stops picking shapeshifters.
        wolf.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(wolf, Player.class, 10, true, false,
                p -> p instanceof LivingEntity le && MonsterUtil.isShapeshifter(le) && !wolf.isTame()));
    }

    /**
     * No monster instance means not hungry, and no tag counts as 100. A tag without mob_hunger
     * reads as 0 through getInt, which counts as hungry. A value of 29 is hungry; 30 is not.
     */
    public static boolean isHungry(Mob mob) {
        return MonsterUtil.monsterInstance(mob)
                .map(i -> (i.getTag() == null ? 100 : i.getTag().getInt("mob_hunger"))
                        < 30)
                .orElse(false);
    }

    /**
     * Returns false when there is no instance, no tag or no stored master.
     */
    public static boolean isMaster(Mob mob, LivingEntity entity) {
        return MonsterUtil.monsterInstance(mob)
                .map(i -> i.getTag() != null && i.getTag().hasUUID("master")
                        && i.getTag().getUUID("master").equals(entity.getUUID()))
                .orElse(false);
    }

    @Nullable
    public static UUID masterOf(Mob mob) {
        return MonsterUtil.monsterInstance(mob)
                .map(i -> i.getTag() != null && i.getTag().hasUUID("master")
                        ? i.getTag().getUUID("master") : null)
                .orElse(null);
    }

    /**
     * getBoolean reads a missing stay key as false, so mobs follow unless told to stay.
     */
    public static boolean shouldStay(Mob mob) {
        return MonsterUtil.monsterInstance(mob)
                .map(i -> i.getTag() != null && i.getTag().getBoolean("stay"))
                .orElse(false);
    }

    /** Players and entities tagged as humanlike. */
    public static boolean isHumanlike(LivingEntity entity) {
        // Players always count; other entities count only through the HUMANLIKE type tag.
        return entity instanceof Player || entity.getType().is(SpeciesTags.HUMANLIKE);
    }


}
