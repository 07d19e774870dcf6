/*
 * Spawns Cain as a spawn egg would, with AI off so he stays at 2.5, 64, 2.5. He is killed in one
 * hit by genericKill damage of Float.MAX_VALUE, and the test reads the item entities around his
 * box. The drops must include a beehive, a honeycomb stack of 2 to 5 and a honey bottle. restore()
 * discards every entity except the player and drains chat, so dropped items and Cain do not reach
 * the next test.
 */
package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Cain, the beekeeper: what he leaves when he falls. */
class CainDeathTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();

    @AfterEach
    void restore() {
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        s.take();
    }

    @Test
    void cainLeavesHisHiveAndHoney() {
        ServerLevel level = p.serverLevel();
        Mob cain = WaywardEntities.HUMAN_CAIN.get().create(level);
        cain.moveTo(2.5, 64, 2.5, 0, 0);
        cain.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.SPAWN_EGG, null);
        cain.setNoAi(true);
        level.addFreshEntity(cain);
        cain.hurt(cain.damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(cain.isDeadOrDying());
        // inflate(3) widens Cain's box by three blocks on each side to catch scattered drops. The
        // items are read right after death, with no tick in between.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, cain.getBoundingBox().inflate(3)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(i -> i.is(Items.BEEHIVE)), drops.toString());
        // The count range is checked on a single honeycomb stack, not on the total across stacks.
        assertTrue(drops.stream().anyMatch(i -> i.is(Items.HONEYCOMB) && i.getCount() >= 2 && i.getCount() <= 5));
        assertTrue(drops.stream().anyMatch(i -> i.is(Items.HONEY_BOTTLE)));
    }
}
