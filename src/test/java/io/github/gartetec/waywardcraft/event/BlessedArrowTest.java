/*
 * Checks that a tipped arrow blessed by prayer hurts a demon more than a plain one and makes no
 * difference to a human. lostTo spawns a frozen NPC two blocks ahead, makes it a demon if asked,
 * and fires one arrow at it. It measures the health lost over three ticks and discards the NPC,
 * and the restore hook discards whatever else remains.
 */
package io.github.gartetec.waywardcraft.event;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.magic.PrayerAbility;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blessed arrows burn the demons they hit, and only demons. */
class BlessedArrowTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();

    /** Health a still NPC of the race, two blocks ahead, loses to one tipped arrow the player looses. */
    private float lostTo(boolean blessed, boolean demon) {
        Mob mob = WaywardEntities.HUMAN_AMAZON.get().create(player.level());
        mob.moveTo(0.5, 64, 2.5, 0, 0);
        mob.setNoAi(true);
        player.level().addFreshEntity(mob);
        // Health is topped up after the race change, so the loss is measured from a full bar at
        // the NPC's current max.
        if (demon) RaceAPI.getRaceFrom(mob).setRace(WaywardRaces.DEMON.get(), false);
        mob.setHealth(mob.getMaxHealth());
        ItemStack tipped = new ItemStack(Items.TIPPED_ARROW);
        // Blessing is only a boolean under PrayerAbility.BLESSED_TAG in the arrow's custom data.
        if (blessed) tipped.set(DataComponents.CUSTOM_DATA, CustomData.EMPTY.update(t -> t.putBoolean(PrayerAbility.BLESSED_TAG, true)));
        Arrow arrow = new Arrow(player.level(), player, tipped, new ItemStack(Items.BOW));
        // The arrow starts two blocks behind the NPC, a block up, and is shot along +z at speed 3
        // with no spread, so it hits within the three ticks.
        arrow.moveTo(0.5, 65, 0.5, 0, 0);
        arrow.shoot(0, 0, 1, 3, 0);
        player.level().addFreshEntity(arrow);
        start.run("tick 3");
        float lost = mob.getMaxHealth() - mob.getHealth();
        mob.discard();
        return lost;
    }

    @AfterEach
    void restore() {
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
    }

    @Test
    void aBlessedArrowBurnsADemonAndNotAHuman() {
        float plain = lostTo(false, true), blessed = lostTo(true, true);
        assertTrue(plain > 0, "the plain arrow hit");
        // The blessed arrow must take more than one point over the plain hit, not merely any
        // extra.
        assertTrue(blessed > plain + 1, "the holy burn (within the hit's hurt time): " + plain + " vs " + blessed);
        // For a human the blessed and plain losses must match within 0.01.
        assertEquals(lostTo(false, false), lostTo(true, false), 0.01, "a blessing is nothing to a human");
    }
}
