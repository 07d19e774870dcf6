/*
 * Sets a salt block into the floor and checks that a demon-raced player can neither teleport
 * beside it nor place a block next to it, while a human can teleport there. The booted game is
 * shared by the whole class through a static field, and the static block makes the first-login
 * choices once before any test. restore sets the block back to stone, clears the spot a block
 * would be placed on, and returns the player to a human at the origin.
 */
package io.github.gartetec.waywardcraft.ghost;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Salt wards: the repelled can't teleport to salt nor build beside it. */
class SaltWardActionsTest {
    /**
     * Booted once for the class, so every test and restore share this player and server.
     */
    static final Start S = Start.boot("--op");
    /**
     * Salt sits in the floor layer at y 63; the positions tested are one block east of it.
     */
    static final BlockPos SALT = new BlockPos(20, 63, 20);

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.serverLevel().setBlockAndUpdate(SALT, Blocks.STONE.defaultBlockState());
        // (21, 64, 20) is where the cobblestone would land, above the floor next to the salt.
        p.serverLevel().setBlockAndUpdate(SALT.offset(1, 1, 0), Blocks.AIR.defaultBlockState());
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        S.take();
    }

    @Test
    void theRepelledCannotTeleportToSaltNorBuildBesideIt() {
        ServerPlayer p = S.player();
        ServerLevel level = p.serverLevel();
        level.setBlockAndUpdate(SALT, WaywardBlocks.SALT_BLOCK.get().defaultBlockState());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        Vec3 at = p.position();
        // The target (21.5, 64, 20.5) stands on (21, 63, 20), right beside the salt.
        List<String> out = S.run("/tp 21.5 64 20.5");
        assertTrue(out.contains("Salt repels you — you cannot teleport."), out.toString());
        // The refused teleport must leave the player exactly where it stood.
        assertEquals(at, p.position());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE));
        BlockPos floor = SALT.offset(1, 0, 0);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        // Using cobblestone on the top face of (21, 63, 20) would place it at (21, 64, 20); the
        // use must return FAIL and leave air there.
        assertEquals(InteractionResult.FAIL, p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit)));
        assertTrue(level.getBlockState(floor.above()).isAir());

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);     // salt doesn't stop a human
        S.run("/tp 21.5 64 20.5");
        // The same command then moves the human to exactly the target.
        assertEquals(new Vec3(21.5, 64, 20.5), p.position());
    }
}
