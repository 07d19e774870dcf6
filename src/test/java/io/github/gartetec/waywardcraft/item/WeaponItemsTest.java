package io.github.gartetec.waywardcraft.item;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Striking with the mod's held items, as a player's attack calls their hurtEnemy. */
class WeaponItemsTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();

    /** A still villager-folk NPC two blocks in front of the player. */
    private Mob target() {
        Mob mob = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(player.level());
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

    @AfterEach
    void restore() {
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        player.getInventory().clearContent();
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
        assertTrue(target.isDeadOrDying(), "the scythe's own 30-point hit kills a " + target.getMaxHealth() + "-health NPC");
    }
}
