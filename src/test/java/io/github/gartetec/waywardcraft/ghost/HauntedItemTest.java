/*
 * Drives a booted server through ghost scenarios and the shroud trade, checking world state after
 * counted ticks. Each test builds its case through helpers that kill the shared player and make it
 * a ghost, or add a second player named Kin bound to glowstone dust. The tests then drop, burn,
 * chest or kill things and check inventories, block entities, levels and chat lines. restore
 * undoes everything a test leaves behind: race, realm key, aim, inventory, health, position,
 * nearby entities, Kin and fire, so each test starts from a human standing at the origin.
 */
package io.github.gartetec.waywardcraft.ghost;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.enchantment.GhostItemData;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.network.C2SBecomeGhostPacket;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A ghost's haunted item comes back to it when dropped and ends it when burnt; the shroud trade. */
class HauntedItemTest {
    /**
     * Block where a player who dies at (-10.5, 64, -10.5) leaves its remains, since each
     * coordinate floors to -11; ghostLeavingRemains, strike and assertBurnt all aim at it.
     */
    static final BlockPos REMAINS = new BlockPos(-11, 64, -11);
    /**
     * Handle to the booted game: s.player(), s.server, s.run for commands and ticks (returning the
     * lines they print) and s.take for collected output.
     */
    final Start s = Start.boot("--op");
    /**
     * Second player set by kinsDustLeftInAChest and ghostLeavingRemains; restore takes it off the
     * player list only when a test created it.
     */
    ServerPlayer kin;

    @BeforeAll
    static void join() {
        Start.boot("--op");
        // Sends the first-login race and name choices once before any test, so the booted player
        // has chosen before the tests start.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.getPersistentData().remove(GhostUtil.FREE_REALM_KEY); // no longer a ghost of Heaven or Hell
        AimSystem.setAim(p, null);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        p.setHealth(p.getMaxHealth());
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Discards every non-player entity within 40 blocks, so stray item drops, mobs and remains
        // items cannot satisfy the next test's searches.
        s.server.overworld().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(40), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        if (kin != null) s.server.getPlayerList().remove(kin);
        // The cleared square from (-20, 64, -20) to (0, 64, 0) covers both fires the remains tests
        // light, at x -16 and x -12 on row z -11.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(-20, 64, -20), new BlockPos(0, 64, 0))) {
            if (s.server.overworld().getBlockState(at).is(BlockTags.FIRE)) s.server.overworld().removeBlock(at, false);
        }
        // Draining the collected output here means a later run or take returns only lines produced
        // by the next test.
        s.take();
    }

    /** Dies, becomes a ghost on the death screen, and at once binds itself to the dust it holds. */
    ServerPlayer ghostBoundToDust() {
        s.run("tick 1");
        ServerPlayer p = s.player();
        p.moveTo(-10.5, 64, 10.5);
        // 1000 generic damage is far above the player's health, so the hit kills it.
        p.hurt(p.damageSources().generic(), 1000);
        // The ghost request is sent while the player is dead, before the respawn.
        PacketDistributor.sendToServer(new C2SBecomeGhostPacket());
        // Respawning yields a new ServerPlayer, so later steps must use this returned ghost rather
        // than the dead p.
        ServerPlayer ghost = s.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        ghost.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE_DUST));
        // forceconvert binds the item in the main hand, which is why the dust is handed over
        // first; the single expected output line is matched exactly.
        assertEquals(List.of("Converted Player to an item-bound Ghost."), s.run("/waywardcraft ghost forceconvert Player"));
        assertTrue(GhostItemData.isBound(ghost.getMainHandItem()));
        return ghost;
    }

    ItemEntity throwAway(ServerPlayer ghost) {
        // Drops a copy and then empties the hand, so the stack on the ground is the only bound
        // stack.
        ItemEntity dropped = ghost.drop(ghost.getMainHandItem().copy(), false);
        ghost.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ghost.teleportTo(ghost.getX() + 8, ghost.getY(), ghost.getZ()); // out of its reach
        return dropped;
    }

    @Test
    void aDroppedHauntedItemFindsItsWayBackToItsGhost() {
        ServerPlayer ghost = ghostBoundToDust();
        ItemEntity dropped = throwAway(ghost);
        // Pins the return to the hundredth tick: after 99 ticks the item still lies on the ground,
        // and one more tick removes it and puts a bound stack in the ghost's inventory.
        s.run("tick 99");
        assertTrue(dropped.isAlive());
        s.run("tick 1");
        assertFalse(dropped.isAlive());
        assertTrue(ghost.getInventory().contains(GhostItemData::isBound));
    }

    @Test
    void burningTheHauntedItemTakesItsGhostAway() {
        ServerPlayer ghost = ghostBoundToDust();
        ItemEntity dropped = throwAway(ghost);
        // Sets the dropped stack on fire; a single tick is enough for both the stack and the ghost
        // to go.
        dropped.igniteForTicks(100);
        List<String> out = s.run("tick 1");
        assertFalse(dropped.isAlive());
        // Either line is accepted, since the ghost may be taken down or up.
        assertTrue(out.contains("Something took you down. Your heart sank; you were breathless.")
                || out.contains("Something took you up. This is Heaven now, and it is yours."), out.toString());
        // Checks the current player, which is still a ghost but no longer in the overworld.
        assertTrue(GhostUtil.isGhost(s.player()));
        assertNotEquals(s.server.overworld(), s.player().level());
    }

    /** Kin, a ghost bound to glowstone dust, has left the dust in a chest at (3, 64, 3). */
    ChestBlockEntity kinsDustLeftInAChest() {
        // Makes a second player with a random id and the name Kin and places it on the player
        // list, so the command can find it by name.
        kin = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Kin"), ClientInformation.createDefault());
        s.server.getPlayerList().placeNewPlayer(kin);
        // Kin is made a ghost by setting its race directly, without dying, before its held dust is
        // bound.
        RaceAPI.getRaceFrom(kin).setRace(WaywardRaces.GHOST.get(), false);
        kin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE_DUST));
        s.run("/waywardcraft ghost forceconvert Kin");
        BlockPos at = new BlockPos(3, 64, 3);
        s.server.overworld().setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chest = (ChestBlockEntity) s.server.overworld().getBlockEntity(at);
        // A copy of the bound dust goes into slot 0 and Kin's hand is emptied, so the chest holds
        // the only bound stack.
        chest.setItem(0, kin.getMainHandItem().copy());
        kin.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return chest;
    }

    @Test
    void aHauntedItemLeftInAChestJumpsToItsGhostWhenTheChestIsOpened() {
        ChestBlockEntity chest = kinsDustLeftInAChest();
        BlockPos at = chest.getBlockPos();

        ServerPlayer p = s.player();
        // The main player right-clicks the chest's top with an empty hand, which must open a chest
        // menu before the tick in which the dust jumps.
        p.gameMode.useItemOn(p, p.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        assertInstanceOf(ChestMenu.class, p.containerMenu);
        s.run("tick 1");
        assertTrue(chest.isEmpty());
        assertTrue(kin.getInventory().contains(GhostItemData::isBound));
        // The opener must not keep the bound dust; it has to go to Kin.
        assertFalse(p.getInventory().contains(GhostItemData::isBound));
        p.closeContainer();
        // The chest sits at (3, 64, 3), outside the square restore clears, so it is removed here.
        s.server.overworld().removeBlock(at, false);
    }

    @Test
    void aBoundItemLeftInAChestIsNotCopiedButOneLostFromTheGroundComesBack() {
        ChestBlockEntity chest = kinsDustLeftInAChest();
        // For 1000 ticks Kin gets no new bound stack, because the one in the chest still counts.
        s.run("tick 1000");
        assertFalse(kin.getInventory().contains(GhostItemData::isBound), "the one in the chest still stands");

        // The stack is taken out of slot 0 before the chest block is removed, so the test holds
        // it.
        ItemStack bound = chest.removeItemNoUpdate(0);
        s.server.overworld().removeBlock(chest.getBlockPos(), false);
        // For example, at game time 1230: 1230 % 100 = 30, so 150 - 30 = 120 ticks run and time
        // reaches 1350, 50 past a multiple of 100; the following 50 ticks then reach 1400.
        s.run("tick " + (150 - s.server.overworld().getGameTime() % 100)); // half way between two sweeps of the ground
        ItemEntity dropped = kin.drop(bound, false);
        s.run("tick 50");
        dropped.discard(); // seen on the ground, then fallen into the void
        s.run("tick 1000");
        assertTrue(kin.getInventory().contains(GhostItemData::isBound));
    }

    /** Dies carrying dust at (-10.5, -10.5) and becomes a ghost; its remains lie at (-11, 64, -11). Kin stands by with flint and steel. */
    ServerPlayer ghostLeavingRemains() {
        s.run("tick 1");
        ServerPlayer p = s.player();
        p.moveTo(-10.5, 64, -10.5);
        // Three dust go into the inventory, to fall out of the remains when they burn.
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST, 3));
        p.hurt(p.damageSources().generic(), 1000);
        PacketDistributor.sendToServer(new C2SBecomeGhostPacket());
        ServerPlayer ghost = s.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        // Dying at (-10.5, 64, -10.5) must leave a flesh block entity at REMAINS.
        assertTrue(s.server.overworld().getBlockEntity(REMAINS) instanceof io.github.gartetec.waywardcraft.flesh.FleshBlockEntity);
        // Clears the death and respawn lines, so assertBurnt sees only what the burning prints.
        s.take();
        kin = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Kin"), ClientInformation.createDefault());
        s.server.getPlayerList().placeNewPlayer(kin);
        // Kin stands two blocks from the remains along z, holding flint and steel.
        kin.teleportTo(-10.5, 64, -8.5);
        kin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        return ghost;
    }

    /** Kin strikes its flint and steel on this face of the block at. */
    void strike(BlockPos at, Direction face) {
        // Uses Kin's held item on the given face of the block, as a right-click would; with UP on
        // a floor block at y 63, the fire goes at y 64.
        kin.gameMode.useItemOn(kin, kin.level(), kin.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), face, at, false));
    }

    /** The remains are gone, what it carried fell out, and its ghost was taken away. */
    void assertBurnt(ServerPlayer ghost, List<String> out) {
        // The flesh block entity must be gone from REMAINS.
        assertNull(s.server.overworld().getBlockEntity(REMAINS));
        // Looks for dropped dust within two blocks of the remains' block.
        assertTrue(s.server.overworld().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(REMAINS).inflate(2))
                .stream().anyMatch(i -> i.getItem().is(Items.GLOWSTONE_DUST))); // what it carried falls out
        assertTrue(out.contains("Something took you down. Your heart sank; you were breathless.")
                || out.contains("Something took you up. This is Heaven now, and it is yours."), out.toString());
        // The ghost object returned by the helper must now be in another level.
        assertNotEquals(s.server.overworld(), ghost.level());
    }

    @Test
    void burningAGhostsRemainsWithFlintAndSteelTakesItAway() {
        ServerPlayer ghost = ghostLeavingRemains();
        // No ticks run: striking the remains' top face must burn them and send the ghost away at
        // once, which take then collects.
        strike(REMAINS, Direction.UP);
        assertBurnt(ghost, s.take());
    }

    @Test
    void fireSetBesideAGhostsRemainsBurnsThemAndTakesItAway() {
        ServerPlayer ghost = ghostLeavingRemains();
        // (-16, 63, -11) puts the fire five blocks along x from the remains at x -11.
        strike(new BlockPos(-16, 63, -11), Direction.UP); // fire beside plain stone, away from the remains
        assertTrue(s.server.overworld().getBlockState(new BlockPos(-16, 64, -11)).is(BlockTags.FIRE));
        // Twenty ticks of that distant fire must leave both the remains and the ghost in place.
        s.run("tick 20");
        assertNotNull(s.server.overworld().getBlockEntity(REMAINS));
        assertEquals(s.server.overworld(), ghost.level());

        strike(new BlockPos(-12, 63, -11), Direction.UP); // on the floor next to the body
        // A fire beside the remains, at x -12, must burn them within 10 ticks.
        assertBurnt(ghost, s.run("tick 10"));
    }

    @Test
    void aShroudInTheOffhandTakesTheBodyOfWhatItKills() {
        ServerPlayer p = s.player();
        // Two shrouds in the offhand, so a trade shows as the count dropping from 2 to 1.
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(WaywardItems.SHROUD.get(), 2));
        // Aim is set to the torso; restore clears it.
        AimSystem.setAim(p, BodyPart.TORSO);
        Mob zombie = EntityType.ZOMBIE_VILLAGER.create(p.level());
        zombie.moveTo(p.getX() + 2, p.getY(), p.getZ());
        p.level().addFreshEntity(zombie);
        // Player-attack damage equal to the zombie villager's full health kills it in one hit.
        zombie.hurt(p.damageSources().playerAttack(p), zombie.getMaxHealth());
        assertEquals(1, p.getOffhandItem().getCount());
        ItemStack remains = p.level().getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(2)).stream()
                .map(ItemEntity::getItem).filter(i -> i.is(WaywardItems.REMAINS_ITEM.get())).findFirst().orElseThrow();
        assertFalse(FleshItems.arrangement(remains).isEmpty());

        // No trade: a shroud in the main hand, or a person (who leaves remains of its own) killed.
        p.setItemInHand(InteractionHand.MAIN_HAND, p.getOffhandItem().copy());
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Mob other = EntityType.ZOMBIE_VILLAGER.create(p.level());
        // Placed at x - 2, four blocks from the first body, so the one-block search box around it
        // does not reach the first body's remains.
        other.moveTo(p.getX() - 2, p.getY(), p.getZ());
        p.level().addFreshEntity(other);
        other.hurt(p.damageSources().playerAttack(p), other.getMaxHealth());
        // The count stays at 1 and no remains drop: a shroud in the main hand trades nothing.
        assertEquals(1, p.getMainHandItem().getCount());
        assertTrue(p.level().getEntitiesOfClass(ItemEntity.class, other.getBoundingBox().inflate(1))
                .stream().noneMatch(i -> i.getItem().is(WaywardItems.REMAINS_ITEM.get())));

        // The shroud goes back to the offhand, so only the kind of victim differs in the last
        // case.
        p.setItemInHand(InteractionHand.OFF_HAND, p.getMainHandItem().copy());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Mob person = WaywardEntities.HUMAN_AMAZON.get().create(p.level());
        person.moveTo(p.getX(), p.getY(), p.getZ() + 2);
        p.level().addFreshEntity(person);
        person.hurt(p.damageSources().playerAttack(p), person.getMaxHealth());
        // Killing a person with the offhand shroud must still leave the count at 1.
        assertEquals(1, p.getOffhandItem().getCount());
    }
}
