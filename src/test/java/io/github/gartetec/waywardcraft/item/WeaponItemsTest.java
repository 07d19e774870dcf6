/*
 * Tests the mod's weapons through real attacks and shots. target puts a still NPC two blocks ahead
 * of the player, strike charges a full swing and attacks it, and shoot fires an arrow straight
 * along that line. Each test then reads the target's health, effects, immobilized state or the
 * items dropped near it. restore discards every other entity, empties the inventory and puts the
 * player back at the start position that the shot path depends on.
 */
package io.github.gartetec.waywardcraft.item;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.magic.TrapSystem;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Striking with the mod's held items, as a player's attack calls their hurtEnemy. */
class WeaponItemsTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();

    /** A still villager-folk NPC two blocks in front of the player. */
    private Mob target() {
        Mob mob = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(player.level());
        // The spot is two blocks along +z from the player's rest position at (0.5, 64, 0.5), on
        // the line shoot fires along.
        mob.moveTo(0.5, 64, 2.5, 0, 0);
        mob.setNoAi(true);
        player.level().addFreshEntity(mob);
        return mob;
    }

    private void strike(ItemStack held, Mob target) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        start.run("tick 20"); // a full swing
        player.attack(target);
    }

    /** Looses one arrow of the given kind from the player at whatever stands ahead (the stand-in has no bow draw). */
    private void shoot(Item kind) {
        // The arrow has the player as owner, the chosen arrow item as its stack and a bow as the
        // weapon, so the silver and trapped kinds can act through their own stack.
        Arrow arrow = new Arrow(player.level(), player, new ItemStack(kind), new ItemStack(Items.BOW));
        // It starts a block up at the player's x and z, so flying along +z it crosses the target
        // standing at z 2.5.
        arrow.moveTo(0.5, 65, 0.5, 0, 0);
        // Direction (0, 0, 1) at speed 3 with zero spread, so every shot follows the same path.
        arrow.shoot(0, 0, 1, 3, 0);
        player.level().addFreshEntity(arrow);
        // At three blocks a tick, the two-block gap is crossed well within the three ticks waited.
        start.run("tick 3");
    }

    @AfterEach
    void restore() {
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        player.getInventory().clearContent();
        // Putting the player back here keeps the arrow path and target positions lined up for the
        // next test.
        player.teleportTo(0.5, 64, 0.5);
    }

    @Test
    void saltLeavesItsTargetSalty() {
        Mob target = target();
        strike(new ItemStack(WaywardItems.SALT_ITEM.get()), target);
        assertTrue(target.hasEffect(WaywardEffects.SALTY));
    }

    @Test
    void deathScytheStrikesForThirtyMore() {
        Mob target = target();
        strike(new ItemStack(WaywardItems.DEATH_SCYTHE.get()), target);
        // The NPC dies only if the scythe adds its own 30 points on top of the normal swing.
        assertTrue(target.isDeadOrDying(), "the scythe's own 30-point hit kills a " + target.getMaxHealth() + "-health NPC");
    }

    @Test
    void angelBladeKillsAWerewolfASwordOnlyHurts() {
        Mob wolf = target();
        MonsterUtil.become(wolf, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
        // The iron sword swings first, then the angel blade. Before each swing the wolf is set to
        // 0.5 health and checked alive, so the check before the second swing proves the sword did
        // not kill it.
        for (ItemStack held : new ItemStack[]{new ItemStack(Items.IRON_SWORD), new ItemStack(WaywardItems.ANGEL_BLADE.get())}) {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            start.run("tick 20");
            wolf.setHealth(0.5f);
            assertFalse(wolf.isDeadOrDying(), "the undying survive the sword");
            player.attack(wolf);
        }
        assertTrue(wolf.isDeadOrDying(), "an angel blade is a werewolf's death");
    }

    @Test
    void aSwungAngelBladeCutsAnAngelOnceAndItsGraceOnce() {
        Mob angel = target();
        RaceAPI.getRaceFrom(angel).setRace(WaywardRaces.ANGEL.get(), false);
        float health = angel.getHealth();
        strike(new ItemStack(WaywardItems.ANGEL_BLADE.get()), angel);
        assertTrue(angel.getHealth() < health, "cut");
        // Exactly one point of grace damage and exactly one grace item within two blocks, so a
        // single swing must not apply the cut twice.
        assertEquals(1, GraceAPI.getDamagedGrace(angel), 0.001);
        assertEquals(1, player.level().getEntitiesOfClass(ItemEntity.class, angel.getBoundingBox().inflate(2),
                i -> i.getItem().is(WaywardItems.GRACE_ITEM.get())).size(), "one grace item let fall");
    }

    @Test
    void aThrownAngelBladeStrikesAsAngelBladeAndIsPickedUpWhereItFell() {
        Mob wolf = target();
        MonsterUtil.become(wolf, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
        wolf.setHealth(0.5f);
        ItemStack blade = new ItemStack(WaywardItems.ANGEL_BLADE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, blade);
        // Thrown by starting a use, holding it for ten ticks and then releasing, just as a player
        // would.
        player.gameMode.useItem(player, player.level(), blade, InteractionHand.MAIN_HAND);
        start.run("tick 10");
        player.releaseUsingItem(); // the use key let go
        assertTrue(player.getMainHandItem().isEmpty(), "thrown out of the hand");
        // Looks for the thrown blade within four blocks of the player and takes the first one; the
        // player must be its owner.
        ThrownAngelBlade thrown = player.level().getEntitiesOfClass(ThrownAngelBlade.class, player.getBoundingBox().inflate(4)).get(0);
        assertSame(player, thrown.getOwner());
        start.run("tick 20");
        assertTrue(wolf.isDeadOrDying(), "angel-blade damage is a werewolf's death");
        // Teleporting the player onto the blade's x and z and waiting one tick must remove the
        // entity and put a blade back into the inventory.
        start.run("/tp Player " + thrown.getX() + " 64 " + thrown.getZ());
        start.run("tick 1");
        assertTrue(thrown.isRemoved());
        assertTrue(player.getInventory().contains(new ItemStack(WaywardItems.ANGEL_BLADE.get())), "picked up again");
    }

    @Test
    void silverArrowStrikesAMonsterAsSilver() {
        // Index 0 holds the plain arrow's damage and index 1 the silver arrow's; each is measured
        // on a new full-health werewolf so the two can be compared.
        float[] lost = new float[2];
        Item[] arrows = {Items.ARROW, WaywardItems.SILVER_ARROW.get()};
        for (int i = 0; i < 2; i++) {
            Mob wolf = target();
            MonsterUtil.become(wolf, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
            wolf.setHealth(wolf.getMaxHealth());
            shoot(arrows[i]);
            lost[i] = wolf.getMaxHealth() - wolf.getHealth();
            wolf.discard();
        }
        assertTrue(lost[0] > 0, "the plain arrow hit");
        // Silver must beat plain by more than two points; for example, a plain loss of 6 times 1.4
        // gives 8.4, which clears 8.
        assertTrue(lost[1] > lost[0] + 2, "silver bites a werewolf 1.4 times as hard: " + lost[0] + " vs " + lost[1]);
    }

    @Test
    void trappedArrowPinsADemonOnly() {
        // A plain NPC must be hurt by the trapped arrow but not immobilized; a fresh target set to
        // the demon race must then end up immobilized.
        Mob man = target();
        shoot(WaywardItems.TRAPPED_ARROW.get());
        assertTrue(man.getHealth() < man.getMaxHealth(), "hit");
        assertFalse(TrapSystem.isImmobilized(man));
        man.discard();
        Mob demon = target();
        RaceAPI.getRaceFrom(demon).setRace(WaywardRaces.DEMON.get(), false);
        shoot(WaywardItems.TRAPPED_ARROW.get());
        assertTrue(TrapSystem.isImmobilized(demon));
    }
}
