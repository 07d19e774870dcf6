/*
 * Raises a construct and switches its mode by sending its saved orders back with the mode, and
 * sometimes the areas, rewritten. within() then ticks the server one tick at a time until the
 * expected movement or status shows. After each test restore() closes any open menu, removes live
 * constructs around the origin, and resets the player and karma.
 */
package io.github.gartetec.waywardcraft.construct;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SConstructOrdersPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A raised construct's ways of moving: waiting while looked over, following, patrolling, wandering its work area. */
class ConstructModesTest {
    static final Start S = Start.boot("--op");
    final ServerPlayer p = S.player();

    /** The panel's orders with this mode (and any areas given). */
    static void mode(ConstructEntity c, String mode, CompoundTag areas) {
        CompoundTag o = c.orders().save();
        o.putString("mode", mode);
        if (areas != null) o.put("areas", areas);
        PacketDistributor.sendToServer(new C2SConstructOrdersPayload(c.getUUID(), o));
    }

    /** Ticks until the check holds, at most max ticks. */
    static boolean within(int max, java.util.function.BooleanSupplier check) {
        // Stops as soon as the check holds, so a check that is already true costs no ticks. The
        // check is read once more after the loop and that value is returned, so a false result
        // comes only after max ticks.
        for (int i = 0; i < max && !check.getAsBoolean(); i++) S.run("tick 1");
        return check.getAsBoolean();
    }

    @AfterEach
    void restore() {
        p.closeContainer();
        p.connection.takeOpenedScreens();
        // Grown by 40, the box reaches well past the patrol points and the work area ten blocks
        // out.
        for (ConstructEntity c : p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(0, 60, 0, 0, 70, 0).inflate(40), c -> c.isAlive()))
            c.discard();
        p.teleportTo(0.5, 64, 0.5);
        p.getInventory().clearContent();
        p.giveExperienceLevels(-p.experienceLevel);
        S.run("/waywardcraft karma set Player 0");
        S.take();
    }

    @Test
    void itWaitsWhileLookedOverThenFollowsItsMaster() {
        ConstructEntity c = ConstructControlTest.raise();
        assertEquals(ConstructOrders.Mode.FOLLOW, c.orders().mode);
        p.interactOn(c, InteractionHand.MAIN_HAND); // opens its menu
        // Twelve blocks away, a following construct would have reason to move. Here it is expected
        // to stay put because its menu is open.
        p.teleportTo(12.5, 64, 0.5);
        Vec3 at = c.position();
        S.run("tick 20");
        assertEquals(at.x, c.getX(), 1e-6, "held while looked over");
        assertEquals("Waiting while you look it over", c.brain().status());
        p.closeContainer();
        assertTrue(within(200, () -> c.distanceTo(p) < 3), "came after its master: " + c.distanceTo(p));
    }

    @Test
    void onPatrolItWalksItsPointsAndWanderingKeepsItInItsWorkArea() {
        ConstructEntity c = ConstructControlTest.raise();
        BlockPos first = new BlockPos(8, 64, 0);
        p.teleportTo(8.5, 64, 0.5);
        // The player is moved to each spot before patrol_here. The first spot, (8, 64, 0), is
        // where the construct is checked for later.
        ConstructControlTest.act(c, "patrol_here", "");
        p.teleportTo(0.5, 64, 8.5);
        ConstructControlTest.act(c, "patrol_here", "");
        p.teleportTo(0.5, 64, 0.5);
        mode(c, "PATROL", null);
        // Once the status names point 2 of 2, the construct is expected to be within 2.5 blocks of
        // the first point.
        assertTrue(within(300, () -> c.brain().status().equals("Patrolling: point 2 of 2")), c.brain().status());
        assertTrue(c.position().distanceTo(Vec3.atBottomCenterOf(first)) < 2.5, "at the first point: " + c.position());

        CompoundTag areas = new CompoundTag();
        ConstructOrders.Area work = new ConstructOrders.Area(new BlockPos(-10, 64, -10), new BlockPos(-9, 64, -9));
        areas.put("work", work.save());
        mode(c, "WANDER", areas);
        // The work area is two by two blocks. The one-block margin lets the construct count as
        // inside while it stands at the edge.
        AABB box = work.box().inflate(1);
        assertTrue(within(400, () -> box.contains(c.position())), "wandered into its work area: " + c.position());
        assertEquals("Wandering", c.brain().status());
    }
}
