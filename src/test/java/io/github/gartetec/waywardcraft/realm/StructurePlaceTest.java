/*
 * Builds the mod's structures with the /place structure command at the player's position and
 * checks what world generation would have put there: portal pools for both hell gates, the
 * crossroads demon near the middle, and a master hunter's map trade. portalNearMiddle scans a
 * fixed box of absolute coordinates, so it only looks around the chunk at the origin, where
 * restore returns the player. The crossroads and map tests move the player to other chunks so
 * their structures do not overlap that box.
 */
package io.github.gartetec.waywardcraft.realm;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import io.github.gartetec.waywardcraft.registry.WaywardVillagers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's structures, generated in the player's chunk by the host's /place structure, as world generation builds them. */
class StructurePlaceTest {
    /**
     * An instance field, so boot is called for each test instance.
     */
    final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        // Returns the player to chunk 0, 0, where portalNearMiddle's fixed box lies.
        s.player().teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Discards the messages this test left behind.
        s.take();
    }

    /** Whether a hell portal block lies in the column block around the chunk's middle (8, 8). */
    static boolean portalNearMiddle(ServerLevel level) {
        // Absolute coordinates: 11 by 181 by 11, so 21,901 positions are checked, stopping at the
        // first portal found.
        for (BlockPos b : BlockPos.betweenClosed(3, -60, 3, 13, 120, 13)) {
            if (level.getBlockState(b).is(WaywardBlocks.HELL_PORTAL.get())) return true;
        }
        return false;
    }

    @Test
    void bothHellGatesAreBuiltAroundTheirPortalPools() {
        // Only the first line of the command output is checked for success.
        assertTrue(s.run("/place structure waywardcraft:hell_gate").get(0).startsWith("Generated structure"));
        assertTrue(portalNearMiddle(s.server.overworld()));

        ServerLevel hell = s.server.getLevel(HellHelper.HELL);
        s.player().teleportTo(hell, 0.5, 64, 0.5, 0, 0);
        // Hell is checked to have no portal there first, so the later true comes from the
        // placement.
        assertFalse(portalNearMiddle(hell));
        s.run("/place structure waywardcraft:hell_hell_gate");
        assertTrue(portalNearMiddle(hell));
    }

    @Test
    void theCrossroadsHasItsDemonInTheMiddle() {
        s.player().teleportTo(s.server.overworld(), 40.5, 64, 40.5, 0, 0); // chunk 2, 2: middle 40, 40
        s.run("/place structure waywardcraft:crossroads");
        // The box reaches 4 to 6 blocks around 40, 40 and covers y 60 to 70.
        assertFalse(s.server.overworld().getEntitiesOfClass(HumanEntity.class, new AABB(36, 60, 36, 46, 70, 46),
                h -> h.getType() == WaywardEntities.HUMAN_CROSSROADS_DEMON.get()).isEmpty());
    }

    @Test
    void aMasterHunterSellsAMapToTheNearestHellGate() {
        // The villager is created but never added to the level; only its trades are read.
        Villager hunter = EntityType.VILLAGER.create(s.server.overworld());
        hunter.moveTo(0.5, 64, 0.5, 0, 0);
        // Profession level 5 is master, the level whose trade is checked.
        hunter.setVillagerData(new VillagerData(WaywardVillagers.HUNTER.get(), 5));
        s.player().teleportTo(s.server.overworld(), -40.5, 64, 40.5, 0, 0); // chunk -3, 2: middle -40, 40
        // The gate is placed before getOffers runs, since the villager builds its offers on that
        // first call.
        s.run("/place structure waywardcraft:hell_gate");
        ItemStack map = hunter.getOffers().stream().map(MerchantOffer::getResult)
                .filter(r -> r.is(Items.FILLED_MAP)).findFirst().orElseThrow();
        assertEquals("Map to a Hell Gate", map.getHoverName().getString());
    }
}
