/*
 * Tests what a player's death leaves behind and what the player keeps, as a human and as a ghost.
 * `dieAndRespawn` advances one tick, deals 1000 generic damage, optionally sends the ghost choice,
 * and then respawns through the player list. Tests must use the returned player, since respawning
 * gives a new `ServerPlayer`. `restore` resets the race to HUMAN, empties the inventory, heals,
 * teleports to the origin and discards item entities within 48 blocks of it.
 */
package io.github.gartetec.waywardcraft.ghost;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SBecomeGhostPacket;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Becoming a ghost at death, or leaving loot and remains behind. */
class GhostDeathTest {
    final Start s = Start.boot("--op");

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    /** Dies where it stands and presses Respawn on the death screen (after "Become a ghost" if asked). */
    ServerPlayer dieAndRespawn(boolean ghost) {
        s.run("tick 1"); // a death of its own tick
        ServerPlayer p = s.player();
        // 1000 damage is more than the player's health.
        p.hurt(p.damageSources().generic(), 1000);
        // The ghost choice goes out between death and respawn, in the same order as on the death
        // screen.
        if (ghost) PacketDistributor.sendToServer(new C2SBecomeGhostPacket());
        return s.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
    }

    @AfterEach
    void restore() {
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.getInventory().clearContent();
        p.setHealth(p.getMaxHealth());
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // A 48-block box around the origin covers both death spots the tests use, (10, 64, 10) and
        // (-21, 64, -21).
        s.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(BlockPos.ZERO).inflate(48)).forEach(ItemEntity::discard);
        s.take();
    }

    @Test
    void dyingAsAHumanLeavesTheLootWhereTheyDied() {
        ServerPlayer p = s.player();
        // x and z of 10.5 put the player in block (10, 64, 10), where the drops are looked for.
        p.moveTo(10.5, 64, 10.5);
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST, 5));
        ServerPlayer fresh = dieAndRespawn(false);
        assertFalse(GhostUtil.isGhost(fresh));
        // The respawned player's feet are at y 65, so the block under them is (0, 64, 0).
        assertEquals(new BlockPos(0, 64, 0), fresh.blockPosition().below()); // back at spawn
        assertTrue(s.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(10, 64, 10)).inflate(1))
                .stream().anyMatch(i -> i.getItem().is(Items.GLOWSTONE_DUST) && i.getItem().getCount() == 5));
        assertTrue(s.server.overworld().getBlockState(new BlockPos(10, 64, 10)).isAir()); // no remains for the living
    }

    @Test
    void spiritboundThingsStayWithTheDeadWhilePlainOnesAreLeft() {
        ServerPlayer p = s.player();
        p.moveTo(10.5, 64, 10.5);
        var spiritbound = p.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(WaywardEnchantments.SPIRITBOUND);
        ItemStack bones = new ItemStack(Items.BONE, 7);
        ItemStack sword = new ItemStack(Items.WOODEN_SWORD);
        // Both the offhand bones and the wooden sword get Spiritbound at level 1; the redstone and
        // stone sword stay plain.
        bones.enchant(spiritbound, 1);
        sword.enchant(spiritbound, 1);
        p.setItemInHand(InteractionHand.OFF_HAND, bones);
        p.getInventory().add(sword);
        p.getInventory().add(new ItemStack(Items.REDSTONE, 3));
        p.getInventory().add(new ItemStack(Items.STONE_SWORD));
        ServerPlayer fresh = dieAndRespawn(false);
        assertTrue(fresh.getInventory().contains(i -> i.is(Items.BONE) && i.getCount() == 7), "the bones came along");
        assertTrue(fresh.getInventory().contains(i -> i.is(Items.WOODEN_SWORD)), "and the sword");
        assertFalse(fresh.getInventory().contains(i -> i.is(Items.REDSTONE) || i.is(Items.STONE_SWORD)));
        assertTrue(s.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(10, 64, 10)).inflate(1))
                .stream().anyMatch(i -> i.getItem().is(Items.REDSTONE)), "the redstone lies where they died");
        // The stone sword is looked for within two blocks of the respawned player, not at the
        // death spot.
        assertTrue(s.server.overworld().getEntitiesOfClass(ItemEntity.class, fresh.getBoundingBox().inflate(2))
                .stream().anyMatch(i -> i.getItem().is(Items.STONE_SWORD)), "the plain sword was held through death");
    }

    @Test
    void choosingGhostOnTheDeathScreenHauntsWhereTheyDiedBesideTheirRemains() {
        ServerPlayer p = s.player();
        p.moveTo(-20.5, 64, -20.5);
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST, 5));
        ServerPlayer ghost = dieAndRespawn(true);
        // x and z of -20.5 put the player in block (-21, 64, -21).
        BlockPos died = new BlockPos(-21, 64, -21);
        assertTrue(GhostUtil.isGhost(ghost));
        assertEquals(died, ghost.blockPosition());
        var g = GhostUtil.getGhostInstance(ghost).orElseThrow();
        // With nothing in hand the ghost's anchor is the death block itself.
        assertEquals(died, GhostData.getAnchorPos(g)); // empty hands: bound to a radius around the death spot
        var remains = s.server.overworld().getBlockEntity(died);
        // The remains at the death spot must be flesh, and taking its belongings must return the
        // glowstone.
        assertTrue(remains instanceof FleshBlockEntity be && be.takeBelongings().stream().anyMatch(i -> i.is(Items.GLOWSTONE_DUST)));
        // `restore` clears item entities but not blocks, so the remains block is removed here.
        s.server.overworld().removeBlock(died, false);
    }

    @Test
    void aBodilessGhostCannotTouchTheWorld() {
        ServerPlayer ghost = dieAndRespawn(true);
        // `addEffect` returns false, so the slowness is refused.
        assertFalse(ghost.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100)));
        assertFalse(ghost.gameMode.destroyBlock(ghost.blockPosition().below()));
        // The block under the ghost is still there after the failed dig.
        assertFalse(s.server.overworld().getBlockState(ghost.blockPosition().below()).isAir());

        ItemEntity iron = new ItemEntity(ghost.level(), ghost.getX(), ghost.getY(), ghost.getZ(), new ItemStack(Items.IRON_SWORD));
        ghost.level().addFreshEntity(iron);
        // A touch is how an item entity is normally picked up; the sword must stay out of the
        // inventory.
        iron.playerTouch(ghost);
        assertFalse(ghost.getInventory().contains(new ItemStack(Items.IRON_SWORD)));
        iron.discard();

        var man = WaywardEntities.HUMAN.get().create(ghost.level());
        man.moveTo(ghost.getX() + 1, ghost.getY(), ghost.getZ());
        ghost.level().addFreshEntity(man);
        float hp = man.getHealth();
        ghost.attack(man);
        assertEquals(hp, man.getHealth()); // no hands to hit with
        man.setTarget(ghost);
        // Targeting the ghost leaves the man with no target.
        assertNull(man.getTarget()); // and nothing to see
        man.discard();

        ghost.hurt(ghost.damageSources().onFire(), 100);
        // Fire damage of 100 leaves exactly one health point.
        assertEquals(1, ghost.getHealth()); // fire can't end a ghost outside a free realm
        // Clears item entities near the ghost, including the sword entity discarded above.
        s.server.overworld().getEntitiesOfClass(ItemEntity.class, ghost.getBoundingBox().inflate(3)).forEach(ItemEntity::discard);
    }
}
