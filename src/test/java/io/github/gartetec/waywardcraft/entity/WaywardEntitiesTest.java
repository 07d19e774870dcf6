/*
 * Checks the mod's entity types in a booted server session. Every waywardcraft spawn egg is used
 * on a floor block the way a player would use it, and every other non-human waywardcraft type is
 * added directly. All of them then tick for 40 ticks, and each mob must still be alive afterwards.
 * Two more tests fire the energy orb and thrown angel blade into a frozen human, and give a human
 * archer a bow and then a crossbow. others() lists every entity except the player, and the clear
 * hook discards those entities and empties the inventory.
 */
package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.item.ThrownAngelBlade;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's entity types: each spawns (eggs as a player uses them) and ticks; projectiles hit; NPC archers shoot. */
class WaywardEntitiesTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();
    private final ServerLevel level = player.serverLevel();

    private List<Entity> others() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) if (e != player) out.add(e);
        return out;
    }

    /** Uses a spawn egg on the floor block at x, z, as a player does. */
    private Mob hatch(Item egg, int x, int z) {
        // Puts the egg in the main hand and has the game mode use it on the top face of the block
        // at y 63, aiming at the middle of that face.
        ItemStack stack = new ItemStack(egg);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = new BlockPos(x, 63, z);
        List<Entity> before = others();
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        // Passes only if using the egg consumed the stack.
        assertTrue(stack.isEmpty(), "the egg is used up: " + egg);
        // Finds the new mob by comparing entity lists before and after. If nothing appeared,
        // orElseThrow fails the test, and the cast assumes the newcomer is a Mob.
        return (Mob) others().stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    private LivingEntity target(int z) {
        // A human hatched at x 0 and frozen in place, to be shot at.
        Mob target = hatch(WaywardItems.HUMAN_SPAWN_EGG.get(), 0, z);
        target.setNoAi(true);
        return target;
    }

    @AfterEach
    void clear() {
        others().forEach(Entity::discard);
        player.getInventory().clearContent();
    }

    @Test
    void everyTypeSpawnsAndTicks() {
        // x grows by 2 before each use, so eggs go at -18, -16 and so on along z 10. The second
        // loop continues from the last x along z -10.
        int x = -20;
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof DeferredSpawnEggItem egg && BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("waywardcraft")) {
                Mob mob = hatch(egg, x += 2, 10);
                assertEquals(egg.getDefaultType(), mob.getType());
                mob.setNoAi(true); // side by side, the kinds would fight each other
            }
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Skips types outside the waywardcraft namespace and any type whose instance is a
            // HumanEntity. The instance created for this check is never added to the level.
            if (!EntityType.getKey(type).getNamespace().equals("waywardcraft") || type.create(level) instanceof HumanEntity) continue;
            Entity e = type.create(level);
            e.moveTo(x += 2, 64, -10, 0, 0);
            if (e instanceof Mob mob) mob.setNoAi(true);
            assertTrue(level.addFreshEntity(e), "spawns: " + EntityType.getKey(type));
        }
        start.run("tick 40");
        for (Entity e : others()) {
            // Only mobs must survive; other entities may remove themselves while ticking.
            if (e instanceof Mob) assertTrue(e.isAlive(), "still alive after ticking: " + EntityType.getKey(e.getType()));
        }
    }

    @Test
    void energyOrbAndThrownBladeHurtWhatTheyHit() {
        // Both projectile types take the same path: created, owned by the player, aimed along +z
        // at a frozen human.
        for (EntityType<? extends Projectile> type : List.of(WaywardEntities.ENERGY_ORB.get(), WaywardEntities.THROWN_ANGEL_BLADE.get())) {
            LivingEntity target = target(6);
            Projectile shot = type.create(level);
            shot.setOwner(player);
            // The shot starts at z 2.5 and moves one block per tick toward the target hatched on
            // the block at z 6, so 10 ticks is time to arrive.
            shot.moveTo(0.5, 64.5, 2.5, 0, 0);
            shot.setDeltaMovement(0, 0, 1.0);
            level.addFreshEntity(shot);
            float before = target.getHealth();
            start.run("tick 10");
            // Each projectile must take exactly 8 health, within 0.01.
            assertEquals(before - 8.0F, target.getHealth(), 0.01F, "8 damage from " + EntityType.getKey(type));
            if (shot instanceof ThrownAngelBlade blade) {
                assertTrue(blade.getPickupItemStackOrigin().is(WaywardItems.ANGEL_BLADE.get()), "the blade can be picked up again");
            } else {
                assertTrue(shot.isRemoved(), "the orb bursts");
            }
            target.discard();
        }
    }

    @Test
    void archersShootWithBowAndCrossbow() {
        for (Item weapon : List.of(Items.BOW, Items.CROSSBOW)) {
            // Archer at z -6, target at z 6: twelve blocks apart.
            Mob hunter = hatch(WaywardItems.HUMAN_SPAWN_EGG.get(), 0, -6);
            hunter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
            LivingEntity target = target(6);
            hunter.setTarget(target);
            start.run("tick 80");
            assertTrue(others().stream().anyMatch(e -> e instanceof AbstractArrow a && a.getOwner() == hunter),
                    "the archer shoots with its " + weapon);
            // Clearing between weapons removes the first archer and its arrows, so the ownership
            // check for the crossbow cannot match a bow shot.
            clear();
        }
    }
}
