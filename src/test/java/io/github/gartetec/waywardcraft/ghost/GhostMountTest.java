/*
 * Tests limits on a ghost mounting armoured horses and a bodyless demon digging. Race is switched
 * through `RaceAPI`; horses are spawned with no AI at z 3.5, and dig speed is read from
 * `getDestroyProgress` on the stone under the origin. The demon test possesses a human placed
 * ahead of the player by sending the possession ability payload. `restore` undoes things in order:
 * dismount, end any possession, reset race to HUMAN, re-embody if still disembodied, discard every
 * non-player entity in the overworld and return the player to the origin.
 */
package io.github.gartetec.waywardcraft.ghost;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a spirit can't do with its hands: a ghost mounting a horse barded in iron, a bodyless demon digging. */
class GhostMountTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        p.stopRiding();
        // Possession is ended before the race is reset, and embodiment is checked afterwards.
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        // Removes every entity in the overworld except the player, which covers the horses and the
        // possessed human.
        for (Entity e : level.getAllEntities()) if (e != p) e.discard();
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    private Horse horse(double x, boolean iron) {
        // Each horse stands at y 64, z 3.5 with no AI; the test spaces the two four blocks apart
        // on x.
        Horse h = EntityType.HORSE.create(level);
        h.moveTo(x, 64, 3.5, 0, 0);
        h.setNoAi(true);
        // The BODY slot holds a horse's armour.
        if (iron) h.setItemSlot(EquipmentSlot.BODY, new ItemStack(Items.IRON_HORSE_ARMOR));
        level.addFreshEntity(h);
        return h;
    }

    @Test
    void aGhostCannotMountAHorseBardedInIron() {
        Horse iron = horse(0.5, true);
        Horse bare = horse(4.5, false);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        // `interactOn` mounts the horse when allowed, so a null vehicle means the ghost was
        // refused.
        p.interactOn(iron, InteractionHand.MAIN_HAND);
        assertNull(p.getVehicle(), "the iron keeps a ghost off");
        p.interactOn(bare, InteractionHand.MAIN_HAND);
        assertSame(bare, p.getVehicle());
        // The player must dismount before the race change and the try on the iron horse.
        p.stopRiding();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.interactOn(iron, InteractionHand.MAIN_HAND);
        assertSame(iron, p.getVehicle(), "a living rider minds no iron");
    }

    @Test
    void aBodylessDemonMakesNoHeadwayOnABlockUntilItWearsABody() {
        BlockPos under = new BlockPos(0, 63, 0);
        BlockState stone = level.getBlockState(under);
        // The share of the block each tick of mining takes off, as the host's game mode asks it.
        assertTrue(stone.getDestroyProgress(p, level, under) > 0, "a human digs");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false); // a demon starts bodyless
        // The bodyless demon's progress is below zero, so each tick never moves the block toward
        // breaking.
        assertTrue(stone.getDestroyProgress(p, level, under) < 0, "a bodyless demon never finishes");

        HumanEntity man = WaywardEntities.HUMAN.get().create(level); // a person ahead (the player faces south)
        // The man stands two blocks south of the player at the origin.
        man.moveTo(0.5, 64, 2.5, 180, 0);
        level.addFreshEntity(man);
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession"), 0, 0, 0));
        // The payload must leave the player possessing the man before digging is checked again.
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(stone.getDestroyProgress(p, level, under) > 0, "in a body it digs again");
    }
}
