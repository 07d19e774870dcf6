/*
 * Uses one booted server and its player to check that a trapped player can't place a block, start
 * breaking one or teleport, and that an astral projection can't place a block either. A single
 * Start is shared through a static field, so the static block makes the first-login choices once.
 * After each test, restore undoes what a test may change: projection, blocks in the test area,
 * race, trap, trap immunity, inventory, position and spell cooldowns. The helpers placeOn and
 * startBreaking call the server's own item-use and block-break paths directly and need no client.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.spell.AstralProjection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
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

/** A trapped player can't place a block, start breaking one or teleport; a projection can't place either. */
class TrappedActionsTest {
    /**
     * Booted once for the class; the static block, restore and every test all share this server
     * and its player.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        // take collects what the player has been told by the two choices, so no later assertion
        // sees those lines.
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // A projection left over from a failed test is ended before the position and race below
        // are reset.
        if (AstralProjection.isProjecting(p)) AstralProjection.endProjection(p, true);
        // Clears every block from x -6 to 6, y 64 to 65 and z -6 to 12, so placed cobblestone and
        // grass are gone before the next test.
        for (BlockPos pos : BlockPos.betweenClosed(-6, 64, -6, 6, 65, 12)) p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        TrapSystem.release(p);
        // Drops the trap-immunity entry from the player's persistent data so it can't carry into a
        // later test.
        p.getPersistentData().remove("waywardcraft:trap_immune_until");
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        S.run("tick 20");
        // Zeroes the cooldown of every registered spell, so a spell cast in one test can be cast
        // again in the next.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    /** The player's block item used on the floor's top face at {@code floor}, as the host does once the click passed. */
    static InteractionResult placeOn(BlockPos floor) {
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE));
        // The hit is on the top face of floor, so a placed block lands at floor.above(), which is
        // where the tests look for it.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        return p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
    }

    static void startBreaking(BlockPos pos) {
        // START_DESTROY_BLOCK only begins breaking, so a block that breaks at once, like the short
        // grass used here, is gone after this single call; 320 is the build height and 0 the
        // sequence number.
        S.player().gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 320, 0);
    }

    @Test
    void theTrappedCannotPlaceStartBreakingOrTeleport() {
        ServerPlayer p = S.player();
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST));             // an angel in an angel's trap
        // Pitch 50 tilts the view down, so the look position found below lies on the ground ahead
        // of the player.
        p.moveTo(0.5, 64, 0.5, 0, 50);
        S.run("/waywardcraft spell angels_trap");
        // c comes from the same look position, within 8 blocks, so moving to c puts the player
        // where the trap was cast.
        BlockPos c = BlockPos.containing(SpellAPI.findLookPosition(p, 8));
        // The race turns to angel only after the cast; the player then steps to c and ten ticks
        // pass before the trap is checked.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        p.moveTo(c.getX() + 0.5, 64, c.getZ() + 0.5, 0, 0);
        S.run("tick 10");
        assertTrue(TrapSystem.isTrapped(p));
        // floor is c moved 2 along x and 1 down; grass is c moved 2 along z, on c's level.
        BlockPos floor = c.offset(2, -1, 0), grass = c.offset(0, 0, 2);
        p.serverLevel().setBlockAndUpdate(grass, Blocks.SHORT_GRASS.defaultBlockState());

        assertEquals(InteractionResult.FAIL, placeOn(floor));
        assertTrue(p.serverLevel().getBlockState(floor.above()).isAir());    // the placement is undone
        assertEquals(1, p.getMainHandItem().getCount());                     // and the block kept
        startBreaking(grass);
        assertTrue(p.serverLevel().getBlockState(grass).is(Blocks.SHORT_GRASS));
        Vec3 at = p.position();
        // The command has no target, so it moves the player who runs it; a refused teleport leaves
        // the position equal to at.
        S.run("/tp 10.5 64 10.5");
        assertEquals(at, p.position());

        TrapSystem.release(p);                                               // a free human: all three work
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // The same floor, grass and destination are used again, so success here shows the refusals
        // above came from the trap, not from the spot.
        assertTrue(placeOn(floor).consumesAction());
        assertTrue(p.serverLevel().getBlockState(floor.above()).is(Blocks.COBBLESTONE));
        startBreaking(grass);
        assertTrue(p.serverLevel().getBlockState(grass).isAir());
        S.run("/tp 10.5 64 10.5");
        assertEquals(new Vec3(10.5, 64, 10.5), p.position());
    }

    @Test
    void aProjectionCannotPlaceBlocks() {
        ServerPlayer p = S.player();
        S.run("/waywardcraft spell astral_projection");
        assertTrue(AstralProjection.isProjecting(p));
        // Floor at y 63 puts the attempted block at y 64, inside the box restore clears.
        BlockPos floor = new BlockPos(2, 63, 2);
        assertEquals(InteractionResult.FAIL, placeOn(floor));
        assertTrue(p.serverLevel().getBlockState(floor.above()).isAir());
    }
}
