/*
 * Exercises hunter NPCs in a booted server session: the weapon and kit a hunter carries once
 * spawned, and what happens as it keeps striking a monster. It names the monster's kind aloud,
 * passes that knowledge to another hunter nearby, and takes up the weapon that kind is weak to.
 * Every mob comes from spawn, which switches AI off, so only the test's direct doHurtTarget calls
 * drive the fight. The restore hook discards every entity except the player and takes any leftover
 * output, so one test's mobs and lines do not reach the next.
 */
package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hunter NPCs: the kit they spawn with, and naming a monster's kind and weakness as they fight it. */
class HunterNpcTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();

    /**
     * Creates the mob at height 64 and runs its spawn setup as for a spawn egg. Only then does it
     * disable AI and add the mob to the level. The difficulty passed in is read at the world
     * origin, whatever x and z are.
     */
    private <T extends Mob> T spawn(net.minecraft.world.entity.EntityType<T> type, double x, double z) {
        ServerLevel level = p.serverLevel();
        T mob = type.create(level);
        mob.moveTo(x, 64, z, 0, 0);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.SPAWN_EGG, null);
        mob.setNoAi(true);
        level.addFreshEntity(mob);
        return mob;
    }

    @AfterEach
    void restore() {
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        s.take();
    }

    @Test
    void aHunterSpawnsArmedWithItsKitPacked() {
        HumanEntity hunter = spawn(WaywardEntities.HUMAN_HUNTER.get(), 2.5, 2.5);
        // Accepts either an iron sword or any projectile weapon in the main hand, so the check
        // holds whichever of the two the hunter was given.
        assertTrue(hunter.getMainHandItem().is(Items.IRON_SWORD) || hunter.getMainHandItem().getItem() instanceof ProjectileWeaponItem,
                "in hand: " + hunter.getMainHandItem());
        assertTrue(hunter.kit.getItems().stream().anyMatch(i -> i.is(WaywardItems.SILVER_SWORD.get())));
        assertTrue(hunter.kit.getItems().stream().anyMatch(i -> i.is(WaywardItems.BRASS_SWORD.get())));
        assertTrue(hunter.kit.getItems().stream().anyMatch(i -> i.is(Items.WOODEN_SWORD)));
        // A plain human spawned the same way is the contrast case: its kit must be empty.
        HumanEntity plain = spawn(WaywardEntities.HUMAN.get(), 4.5, 2.5);
        assertTrue(plain.kit.isEmpty(), "only hunters carry a kit");
    }

    @Test
    void aHunterNamesTheKindItFightsTeachesOtherHuntersAndDrawsSilver() {
        HumanEntity hunter = spawn(WaywardEntities.HUMAN_HUNTER.get(), 2.5, 2.5);
        HumanEntity friend = spawn(WaywardEntities.HUMAN_HUNTER.get(), 6.5, 2.5);
        Mob beast = spawn(WaywardEntities.HUMAN_AMAZON.get(), 2.5, 4.5);
        MonsterUtil.become(beast, MonsterKind.SKINWALKER, MonsterTier.NORMAL);
        hunter.setTarget(beast);
        List<String> said = new ArrayList<>();
        // Swings up to 80 times and stops once the hunter knows the kind. At the one-in-four
        // chance the inline comment gives, all 80 swings failing has odds of 0.75^80, about 1e-10.
        for (int i = 0; i < 80 && !hunter.knowsKind(MonsterKind.SKINWALKER); i++) {
            // Refilling health and zeroing invulnerableTime before every swing keeps the beast
            // alive and stops the damage cooldown from swallowing the next hit.
            beast.setHealth(beast.getMaxHealth());
            beast.invulnerableTime = 0;
            hunter.doHurtTarget(beast); // its melee swing; one in four names a kind it has not met
            said.addAll(s.take());
        }
        assertTrue(said.stream().anyMatch(l -> l.endsWith("It's a skinwalker! Silver!")), said.toString());
        // The friend was never struck or addressed by the test; it stands four blocks from the
        // hunter.
        assertTrue(friend.knowsKind(MonsterKind.SKINWALKER), "told the hunter nearby");
        assertTrue(hunter.getMainHandItem().is(WaywardItems.SILVER_SWORD.get()), "draws silver: " + hunter.getMainHandItem());
    }

    @Test
    void aHunterDrawsItsFireSwordOnARugaruAndItsHitKills() {
        HumanEntity hunter = spawn(WaywardEntities.HUMAN_HUNTER.get(), 2.5, 2.5);
        Mob beast = spawn(WaywardEntities.HUMAN_AMAZON.get(), 2.5, 4.5);
        MonsterUtil.become(beast, MonsterKind.RUGARU, MonsterTier.NORMAL);
        hunter.setTarget(beast);
        for (int i = 0; i < 80 && !hunter.knowsKind(MonsterKind.RUGARU); i++) {
            beast.setHealth(beast.getMaxHealth());
            beast.invulnerableTime = 0;
            hunter.doHurtTarget(beast);
        }
        ItemStack hand = hunter.getMainHandItem();
        // Fire Aspect is looked up through the player's registry access, because enchantments live
        // in a registry.
        var fireAspect = p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FIRE_ASPECT);
        assertTrue(hand.is(Items.IRON_SWORD) && EnchantmentHelper.getItemEnchantmentLevel(fireAspect, hand) > 0, "draws: " + hand);
        beast.setHealth(1); // the undying rugaru dies only to its weakness: fire
        beast.invulnerableTime = 0;
        // With one health point left, this single swing has to finish the beast.
        hunter.doHurtTarget(beast);
        assertTrue(beast.isDeadOrDying(), "health left: " + beast.getHealth());
    }
}
