/*
 * Checks that a devil's-trap circle with a redstone block beside it lets a demon stand in it
 * untrapped, traps the demon once the power is removed, and frees it when the power returns. The
 * player casts devils_trap while looking down, the circle's centre comes from findLookPosition,
 * and the redstone block goes two blocks east of that centre. restore discards entities within 60
 * blocks, fills the floor box with air, empties the inventory, runs 20 ticks and sets every
 * spell's cooldown to zero, so the next cast is not refused.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A redstone-powered circle neither traps newcomers nor holds the bound. */
class PoweredCircleTest {
    /**
     * Shared by every test in the class, so restore has to undo whatever a test leaves behind.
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
        // The box from -6,-6 to 6,12 at y 64 covers every spot where a circle is drawn or power is
        // placed, so the next test starts on a bare floor.
        for (BlockPos pos : BlockPos.betweenClosed(-6, 64, -6, 6, 64, 12)) p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        S.run("tick 20");
        // Cooldowns are cleared after the ticks, so the next devils_trap cast is not blocked by
        // the one just made.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    @Test
    void aRedstoneBlockBesideTheCircleSwitchesItOff() {
        ServerPlayer p = S.player();
        ServerLevel level = p.serverLevel();
        // One redstone is the reagent the devils_trap cast uses up.
        p.getInventory().add(new ItemStack(Items.REDSTONE));
        // A pitch of 50 looks down at the floor ahead, which is where the spell draws its circle.
        p.moveTo(0.5, 64, 0.5, 0, 50);
        assertEquals(List.of("The sigil is drawn."), S.run("/waywardcraft spell devils_trap"));
        // The circle covers the 3x3 around c, so two blocks along +x is the block just outside its
        // east edge tile.
        BlockPos c = BlockPos.containing(SpellAPI.findLookPosition(p, 8)), power = c.offset(2, 0, 0);
        level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());   // beside the circle's edge tile
        Mob demon = WaywardEntities.HUMAN.get().create(level);
        demon.setNoAi(true);
        // The demon is placed on the centre tile after the power is already in place, so it
        // arrives as a newcomer to a circle that is switched off.
        demon.moveTo(c.getX() + 0.5, 64, c.getZ() + 0.5, 0, 0);
        level.addFreshEntity(demon);
        RaceAPI.getRaceFrom(demon).setRace(WaywardRaces.DEMON.get(), false);
        S.run("tick 20");
        assertFalse(TrapSystem.isTrapped(demon));                                    // a newcomer passes

        level.setBlockAndUpdate(power, Blocks.AIR.defaultBlockState());
        S.run("tick 20");
        // With the power gone, 20 ticks are enough for the same circle to catch the demon standing
        // on it.
        assertTrue(TrapSystem.isTrapped(demon));
        level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());   // powered again: the bound goes free
        S.run("tick 40");
        assertFalse(TrapSystem.isTrapped(demon));
    }
}
