/*
 * Checks the trap-circle spells: the reagent each one takes, the 3x3 circle of its block it draws,
 * its refusals, carving arrows held in the offhand, and whom the devil's and angel's traps hold.
 * draw puts the player at 0.5, 64, 0.5 with a pitch of 50, casts the spell through the
 * /waywardcraft command with the reply the test expects, and takes the centre from
 * findLookPosition at range 8. restore clears entities and the floor box and puts back a human
 * player with full energy, empty hands and no cooldowns. The first test also calls restore between
 * its three casts.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Trap circles drawn by their spells, and what the circles then do. */
class TrapCircleTest {
    /**
     * Shared by every test in the class, so restore has to undo race, energy, inventory, blocks
     * and cooldowns.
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
        // The box from -6,-6 to 6,12 at y 64 covers every circle these tests draw, so a new cast
        // finds bare floor.
        for (BlockPos pos : BlockPos.betweenClosed(-6, 64, -6, 6, 64, 12)) p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Energy goes back to its maximum, which circleRefusals expects to read as 100 after a
        // refused cast.
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.getInventory().clearContent();
        // The offhand is emptied on its own because arrowsInTheOffhandAreCarved leaves 4 arrows
        // there.
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        S.run("tick 20");
        // Cooldowns are cleared after the ticks, so the next cast of the same spell is not
        // refused.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
    }

    /** Casts the circle spell looking down at the floor 3 blocks ahead; returns the circle's centre. */
    static BlockPos draw(String spell, List<String> expect) {
        // The same start and pitch every time, so the look position read below is the spot the
        // spell drew at.
        S.player().moveTo(0.5, 64, 0.5, 0, 50);
        assertEquals(expect, S.run("/waywardcraft spell " + spell));
        // containing floors each coordinate of the look position, giving the block that is the
        // circle's centre.
        return BlockPos.containing(SpellAPI.findLookPosition(S.player(), 8));
    }

    @Test
    void eachCircleSpellDrawsItsCircleForItsReagent() {
        // Each row pairs a spell name, the reagent item it uses and the block its circle is made
        // of.
        Object[][] kinds = {{"devils_trap", Items.REDSTONE, WaywardBlocks.DEVILS_TRAP.get()},
                {"angels_trap", Items.GLOWSTONE_DUST, WaywardBlocks.ANGELS_TRAP.get()},
                {"fairy_trapping", Items.IRON_NUGGET, WaywardBlocks.FAIRY_TRAP.get()}};
        for (Object[] k : kinds) {
            S.player().getInventory().add(new ItemStack((Item) k[1]));
            BlockPos c = draw((String) k[0], List.of("The sigil is drawn."));
            // Every block from -1 to 1 on x and z around the centre must be that spell's block, so
            // the full 3x3 is drawn.
            for (BlockPos pos : BlockPos.betweenClosed(c.offset(-1, 0, -1), c.offset(1, 0, 1)))
                assertTrue(S.player().serverLevel().getBlockState(pos).is((Block) k[2]), k[0] + " at " + pos);
            // The one reagent item added is used up: no stack of it is left in the main inventory.
            assertTrue(S.player().getInventory().items.stream().noneMatch(s -> s.is((Item) k[1])), (String) k[0]);
            // restore clears the circle and the cooldowns, so the next row's cast starts in the
            // same state as the first.
            restore();
        }
        float health = S.player().getHealth();
        // The celtic circle is cast with no reagent in the inventory, and only its centre block is
        // checked.
        BlockPos c = draw("celtic_blood_trapping", List.of("The sigil is drawn."));
        assertTrue(S.player().serverLevel().getBlockState(c).is(WaywardBlocks.CELTIC_TRAP.get()));
        // The cast must take at least 3 health, for example from 20 down to 17 or lower.
        assertTrue(S.player().getHealth() <= health - 3); // paid in blood
    }

    @Test
    void circleRefusals() {
        // With no redstone the cast is refused with a message about the missing reagent, and the
        // energy check after it shows the refusal cost nothing.
        assertTrue(S.run("/waywardcraft spell devils_trap").get(0).startsWith("You need 1 "));
        assertEquals(100, EnergyAPI.getEnergy(S.player()), 0.01);
        S.player().getInventory().add(new ItemStack(Items.REDSTONE));
        // A pitch of -60 looks up, so there is no floor in reach and the ground refusal comes even
        // though the reagent is present.
        S.player().moveTo(0.5, 64, 0.5, 0, -60); // at the sky
        assertEquals(List.of("There is no clear ground to draw on."), S.run("/waywardcraft spell devils_trap"));
    }

    @Test
    void arrowsInTheOffhandAreCarved() {
        S.player().getInventory().add(new ItemStack(Items.REDSTONE));
        S.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.ARROW, 12));
        // From 12 arrows in the offhand this cast carves 8 into trapped arrows.
        assertEquals(List.of("You carve the trap into 8 arrow(s)."), S.run("/waywardcraft spell devils_trap"));
        // 12 - 8 = 4 plain arrows stay in the offhand, while the carved ones go to the main
        // inventory as one stack of 8.
        assertEquals(4, S.player().getOffhandItem().getCount());
        assertTrue(S.player().getInventory().items.stream().anyMatch(s -> s.is(WaywardItems.TRAPPED_ARROW.get()) && s.getCount() == 8));
    }

    @Test
    void devilsTrapHoldsADemonUntilBroken() {
        S.player().getInventory().add(new ItemStack(Items.REDSTONE));
        BlockPos c = draw("devils_trap", List.of("The sigil is drawn."));
        Mob demon = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        demon.moveTo(c.getX() + 0.5, 64, c.getZ() + 0.5, 0, 0);
        S.player().serverLevel().addFreshEntity(demon);
        RaceAPI.getRaceFrom(demon).setRace(WaywardRaces.DEMON.get(), false);
        // Still NPCs: a wandering demon would step onto another tile of the circle.
        demon.setNoAi(true);
        // The human NPC stands on the same tile as the demon, so only race decides who is held.
        Mob human = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        human.setNoAi(true);
        human.moveTo(c.getX() + 0.5, 64, c.getZ() + 0.5, 0, 0);
        S.player().serverLevel().addFreshEntity(human);
        // Ten ticks let the circle catch whoever stands on it: the demon is held and the human is
        // not.
        S.run("tick 10");
        assertTrue(TrapSystem.isTrapped(demon));
        assertFalse(TrapSystem.isTrapped(human));
        S.player().serverLevel().setBlockAndUpdate(c, Blocks.AIR.defaultBlockState()); // the tile under it
        // Breaking the tile frees the demon at once, before any tick runs, and it is still free
        // after 20 more ticks.
        assertFalse(TrapSystem.isTrapped(demon));
        S.run("tick 20");
        assertFalse(TrapSystem.isTrapped(demon));
    }

    @Test
    void angelsTrapHoldsAnAngelAndItsPower() {
        ServerPlayer p = S.player();
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST));
        BlockPos c = draw("angels_trap", List.of("The sigil is drawn."));
        // The circle is drawn while the player is human, and only then does the player turn angel
        // to become something the angel's trap binds.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        p.moveTo(c.getX() + 0.5, 64, c.getZ() + 0.5, 0, 0);
        S.run("tick 10");
        assertTrue(TrapSystem.isTrapped(p));
        // While the player is trapped a cast is refused with this reply, so the trap holds the
        // angel's power as well as its body.
        assertEquals(List.of("Your spell is stopped."), S.run("/waywardcraft spell localization Player"));
        // Moved 6 blocks east, outside the circle; one tick later the player must be back within 2
        // blocks of the centre.
        p.moveTo(c.getX() + 6.5, 64, c.getZ() + 0.5, 0, 0);
        S.run("tick 1");
        assertTrue(p.distanceToSqr(c.getX() + 0.5, 64, c.getZ() + 0.5) < 4, "held inside the circle");
    }
}
