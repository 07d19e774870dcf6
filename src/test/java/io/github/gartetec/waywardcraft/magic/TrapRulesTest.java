/*
 * Checks what a trap forbids and how a trap ends. A trapped player can neither break nor use
 * blocks. Holding sneak long enough without letting go cracks the sigil and leaves a spell of
 * immunity. A trapped arrow pins only an entity its circle would bind. trapAnAngel draws an
 * angel's trap, turns the player into an angel and stands it on the centre, so each test starts
 * held. restore frees the player, removes the immunity key, lets go of sneak and clears entities,
 * floor, inventory and cooldowns, so no test inherits a trap or an immunity.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a trapped one may not do, working a trap loose, and the carved arrows' pin. */
class TrapRulesTest {
    /**
     * One server is shared by every test, so a trap or an immunity left over from one test would
     * change the next.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        for (BlockPos pos : BlockPos.betweenClosed(-6, 64, -6, 6, 64, 12)) p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // The player is freed directly, because a test can end with the player still held by a
        // circle.
        TrapSystem.release(p);
        // The immunity is kept under this persistent-data key; removing it lets the next test trap
        // the player again at once.
        p.getPersistentData().remove("waywardcraft:trap_immune_until");
        // Sneak is let go so the next test does not start with a count already running toward
        // cracking the sigil.
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        S.run("tick 20");
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    /** The player draws an angel's trap on the floor ahead, turns angel and steps into it; returns its centre. */
    static BlockPos trapAnAngel() {
        ServerPlayer p = S.player();
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST));
        p.moveTo(0.5, 64, 0.5, 0, 50);
        assertEquals(List.of("The sigil is drawn."), S.run("/waywardcraft spell angels_trap"));
        // containing floors the look position to the block at the circle's centre.
        BlockPos c = BlockPos.containing(SpellAPI.findLookPosition(p, 8));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        p.moveTo(c.getX() + 0.5, 64, c.getZ() + 0.5, 0, 0);
        // Ten ticks give the trap time to catch the player, and the assert stops the caller early
        // if it did not.
        S.run("tick 10");
        assertTrue(TrapSystem.isTrapped(p));
        return c;
    }

    @Test
    void theTrappedCannotBreakOrUseBlocks() {
        ServerPlayer p = S.player();
        BlockPos c = trapAnAngel();
        // The floor block under the circle's centre, which must still be stone after the refused
        // break.
        BlockPos stone = c.offset(0, -1, 0);
        assertFalse(p.gameMode.destroyBlock(stone));
        assertTrue(p.serverLevel().getBlockState(stone).is(Blocks.STONE));
        assertTrue(p.serverLevel().getBlockState(c).is(WaywardBlocks.ANGELS_TRAP.get())); // nor the circle by hand
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false);
        // Using the held item on the floor returns FAIL, so the interaction is refused rather than
        // passed on.
        assertEquals(InteractionResult.FAIL,
                p.gameMode.useItemOn(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
    }

    @Test
    void sneakingAMinuteWorksTheTrapLoose() {
        ServerPlayer p = S.player();
        BlockPos c = trapAnAngel();
        p.setShiftKeyDown(true);
        // 600 sneaking ticks, one released tick, then 1000 more: neither stretch alone is enough,
        // so the player is still trapped after the 1000.
        S.run("tick 600");
        p.setShiftKeyDown(false);                                  // letting go starts the count again
        S.run("tick 1");
        p.setShiftKeyDown(true);
        S.run("tick 1000");
        assertTrue(TrapSystem.isTrapped(p));
        // 200 more ticks make 1200 unbroken sneaking ticks, one minute at 20 ticks a second, and
        // by then the sigil has cracked.
        List<String> out = S.run("tick 200");
        assertTrue(out.contains("The sigil cracks under your fingers. For a moment, nothing can hold you."), out.toString());
        assertFalse(TrapSystem.isTrapped(p));
        assertFalse(p.serverLevel().getBlockState(c).is(WaywardBlocks.ANGELS_TRAP.get()));  // the sigil shattered
        // Cracking leaves the player immune for a time, which is the key restore removes.
        assertTrue(TrapSystem.immune(p));
    }

    @Test
    void aCarvedArrowPinsOnlyWhatItsCircleWouldBind() {
        // A null race leaves a plain human NPC, which the devil's-trap arrow does not pin.
        Mob human = shootAt(new Vec3(0.5, 64, 4.5), null);
        assertFalse(TrapSystem.isImmobilized(human));
        Mob demon = shootAt(new Vec3(2.5, 64, 4.5), WaywardRaces.DEMON.get());
        assertTrue(TrapSystem.isImmobilized(demon));
        // Moved 4 blocks on x and 2 on z; one tick later it is back exactly where the arrow hit
        // it.
        demon.moveTo(6.5, 64, 6.5);
        S.run("tick 1");
        assertEquals(new Vec3(2.5, 64, 4.5), demon.position());      // held where it was hit
    }

    /** A still NPC of the given race at {@code at}, and a devil's-trap arrow the player shoots into it. */
    private static Mob shootAt(Vec3 at, io.github.gartetec.supernaturalcore.race.api.SupernaturalRace race) {
        ServerPlayer p = S.player();
        Mob mob = WaywardEntities.HUMAN.get().create(p.serverLevel());
        mob.setNoAi(true);
        // A yaw of 180 turns the NPC toward the player, who stands at lower z.
        mob.moveTo(at.x, at.y, at.z, 180, 0);
        p.serverLevel().addFreshEntity(mob);
        if (race != null) RaceAPI.getRaceFrom(mob).setRace(race, false);
        // The player stands on the target's x at z 0.5, so an arrow flying along +z reaches the
        // target after 4 blocks.
        p.moveTo(at.x, 64, 0.5, 0, 0);
        Arrow arrow = new Arrow(p.serverLevel(), p, new ItemStack(WaywardItems.TRAPPED_ARROW.get()), new ItemStack(Items.BOW));
        // At 1.5 blocks a tick, the 4 blocks are covered within about three ticks, well inside the
        // 5 ticks run below.
        arrow.setDeltaMovement(0, 0, 1.5);
        p.serverLevel().addFreshEntity(arrow);
        S.run("tick 5");
        return mob;
    }
}
