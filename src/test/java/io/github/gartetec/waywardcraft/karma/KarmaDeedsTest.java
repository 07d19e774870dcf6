/*
 * Checks karma from deeds other than kills. A wild golem added near the player must leave karma at
 * 0, while one marked as player-created at the same spot must add 3 and send its message. The
 * necromancy test kills an NPC to get a remains drop, sets karma back to 0, and casts raise_zombie
 * while holding the remains with a heart, a wither rose and thirty levels, expecting -10. restore
 * resets karma, aim, entities, inventory and experience levels.
 */
package io.github.gartetec.waywardcraft.karma;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Karma for deeds other than kills: building a golem, raising the dead by necromancy. */
class KarmaDeedsTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();

    @AfterEach
    void restore() {
        KarmaAPI.set(p, 0);
        AimSystem.setAim(p, null);
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        p.getInventory().clearContent();
        // Taking away the current number of levels brings the player to zero, removing the thirty
        // the necromancy test gives.
        p.giveExperienceLevels(-p.experienceLevel);
        s.take();
    }

    @Test
    void aGolemBuiltNearbyLightensKarmaAndAWildOneDoesNot() {
        ServerLevel level = p.serverLevel();
        IronGolem wild = EntityType.IRON_GOLEM.create(level);
        wild.moveTo(2.5, 64, 0.5, 0, 0);
        level.addFreshEntity(wild);
        assertEquals(0, KarmaAPI.get(p));
        IronGolem built = EntityType.IRON_GOLEM.create(level);
        built.setPlayerCreated(true); // as the pumpkin on the iron blocks makes it
        built.moveTo(2.5, 64, 0.5, 0, 0);
        level.addFreshEntity(built);
        assertEquals(3, KarmaAPI.get(p));
        assertTrue(s.take().contains("Your karma lightens (+3)"));
    }

    @Test
    void raisingTheDeadAsAZombieDarkensKarma() {
        ServerLevel level = p.serverLevel();
        Mob person = WaywardEntities.HUMAN_AMAZON.get().create(level); // not a plain human: no vengeful ghost
        person.moveTo(4.5, 64, 4.5);
        person.setNoAi(true);
        level.addFreshEntity(person);
        AimSystem.setAim(p, BodyPart.TORSO);
        // Damage equal to max health kills in one blow through a player-attack source, so the kill
        // counts as the player's; the torso aim is set just before this hit.
        person.hurt(p.damageSources().playerAttack(p), person.getMaxHealth());
        ItemStack remains = level.getEntitiesOfClass(ItemEntity.class, person.getBoundingBox().inflate(2)).stream()
                .map(ItemEntity::getItem).filter(i -> i.is(WaywardItems.REMAINS_ITEM.get())).findFirst().orElseThrow();
        // Karma is reset after the kill, so the -10 checked later comes from the spell alone,
        // whatever the kill changed.
        KarmaAPI.set(p, 0);
        s.take();
        // A copy is held in the hand, leaving the stack owned by the item entity on the ground
        // untouched.
        p.setItemInHand(InteractionHand.MAIN_HAND, remains.copy());
        p.getInventory().add(new ItemStack(WaywardItems.HEART.get()));
        p.getInventory().add(new ItemStack(Items.WITHER_ROSE));
        p.giveExperienceLevels(30);
        List<String> said = s.run("/waywardcraft spell raise_zombie");
        assertTrue(said.stream().anyMatch(l -> l.endsWith(" gets up, dead, and walks.")), said.toString());
        assertEquals(-10, KarmaAPI.get(p));
    }
}
