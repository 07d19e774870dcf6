/*
 * Checks how a crossroads demon paid to kill a second player gets past terrain: breaking a wall,
 * leaving salt and a chest standing, filling a hole and building up under itself. Before each
 * test, hire joins a player named Mark and spawns a demon with no fighting powers. It then seals
 * an assassination deal on Mark through the deal payloads and freezes the demon six blocks west of
 * Mark. Tests place obstacles between the two, run ticks and inspect blocks. Restore redeems any
 * owed deal, removes Mark and every entity, and rebuilds a stone floor with air above.
 */
package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.waywardcraft.deal.Deal;
import io.github.gartetec.waywardcraft.deal.DealAspect;
import io.github.gartetec.waywardcraft.deal.DealData;
import io.github.gartetec.waywardcraft.entity.ai.MobPowerGoal;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SDealPayload;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Relentless pursuit: a crossroads demon hired to kill digs, bridges and pillars its way to the mark. */
class PursuitTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final ServerLevel level = p.serverLevel();
    private ServerPlayer mark;
    private HumanEntity demon;

    /** The player buys a killing of "Mark" from a crossroads demon, who then stands at (20.5, 64, 20.5), held still. */
    @BeforeEach
    void hire() {
        // Mark is a server-side player with a random profile, joined through the player list, so
        // the demon has a real player to hunt.
        mark = new ServerPlayer(s.server, level, new GameProfile(UUID.randomUUID(), "Mark"), ClientInformation.createDefault());
        mark.moveTo(26.5, 64, 20.5, 0, 0);
        s.server.getPlayerList().placeNewPlayer(mark);
        // Creates up to 100 demons and keeps the first with no powers. The null check makes the
        // first pass run, and rejected demons were never added to the level.
        for (int i = 0; i < 100 && (demon == null || MobPowerGoal.hasPowers(demon)); i++) {
            // one whose rolled powers don't fight (a called hound or a snapped neck would end the chase by chance)
            demon = WaywardEntities.HUMAN_CROSSROADS_DEMON.get().create(level);
            demon.moveTo(2.5, 64, 0.5, 0, 0);
            demon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.STRUCTURE, null);
        }
        // If all 100 candidates had powers, setup fails here.
        assertFalse(MobPowerGoal.hasPowers(demon));
        ListTag known = new ListTag();
        known.add(StringTag.valueOf(DealAspect.ASSASSINATION.name()));
        demon.getPersistentData().put("waywardcraft:deal_aspects", known); // what this demon can give
        level.addFreshEntity(demon);
        p.interactOn(demon, InteractionHand.MAIN_HAND);
        s.take();
        String line = s.run("/waywardcraft deals sessions").get(0);
        // Reads the session id from the first line of the sessions command by skipping its first
        // character and taking the digits up to the first space.
        int id = Integer.parseInt(line.substring(1, line.indexOf(' ')));
        // Adds the assassination aspect aimed at the name Mark to that session, then seals it. The
        // seal passes no aspect or name, hence 0 and the empty string.
        PacketDistributor.sendToServer(new C2SDealPayload(C2SDealPayload.ADD, id, DealAspect.ASSASSINATION.ordinal(), "Mark"));
        PacketDistributor.sendToServer(new C2SDealPayload(C2SDealPayload.SEAL, id, 0, ""));
        assertTrue(s.take().contains("It is as good as done."));
        // Only after the deal is sealed is the demon frozen and moved to (20.5, 64, 20.5), on the
        // row where the tests build obstacles.
        demon.setNoAi(true);
        demon.teleportTo(20.5, 64, 20.5);
    }

    @AfterEach
    void restore() {
        // Redeems each still-owed deal listed with the player as seller. It iterates a copy, so
        // any change redeeming makes to the stored deals cannot disturb the loop.
        for (Deal d : new ArrayList<>(DealData.get(s.server).bySeller(p.getUUID()))) if (d.owed()) s.run("/waywardcraft deals redeem " + d.id);
        s.server.getPlayerList().remove(mark);
        for (Entity e : level.getAllEntities()) if (e != p) e.discard();
        // Resets the box x 19 to 23, y 63 to 67, z 19 to 21: stone at y 63 as floor and air above,
        // undoing walls, holes and placed dirt.
        for (BlockPos pos : BlockPos.betweenClosed(19, 63, 19, 23, 67, 21)) {
            level.setBlockAndUpdate(pos, pos.getY() == 63 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        s.take();
    }

    @Test
    void aStuckAssassinBreaksTheWallBetweenItAndItsMark() {
        BlockPos front = new BlockPos(21, 64, 20);
        level.setBlockAndUpdate(front, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(front.above(), Blocks.STONE.defaultBlockState());
        // By the inline timings the stone falls at tick 20 + 37 = 57, so it still stands at 50 and
        // is gone by 60.
        s.run("tick 50"); // stuck for 20 ticks, then grinding stone (hardness 1.5: 37 ticks)
        assertTrue(level.getBlockState(front).is(Blocks.STONE), "still grinding");
        s.run("tick 10");
        assertTrue(level.getBlockState(front).isAir(), "broken through");
        assertTrue(level.getBlockState(front.above()).is(Blocks.STONE), "one block at a time");
        // Another 60 ticks leave room for the upper block's own 37 ticks of grinding.
        s.run("tick 60");
        assertTrue(level.getBlockState(front.above()).isAir());
        // Searches four blocks around the demon for stone or cobblestone items.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, demon.getBoundingBox().inflate(4), i -> i.getItem().is(Items.STONE)
                || i.getItem().is(Items.COBBLESTONE)).isEmpty(), "nothing drops");
    }

    @Test
    void saltAndWhatHoldsABlockEntityStandAgainstIt() {
        BlockPos front = new BlockPos(21, 64, 20);
        level.setBlockAndUpdate(front, WaywardBlocks.SALT_BLOCK.get().defaultBlockState());
        level.setBlockAndUpdate(front.above(), Blocks.CHEST.defaultBlockState());
        // 200 ticks is more than three full stone breaks at 57 ticks each. Both blocks still
        // standing therefore means they resist, not that the demon was slow.
        s.run("tick 200");
        assertTrue(level.getBlockState(front).is(WaywardBlocks.SALT_BLOCK.get()));
        assertTrue(level.getBlockState(front.above()).is(Blocks.CHEST));
    }

    @Test
    void itBridgesADropAndPillarsUpToAMarkAbove() {
        // Removes the floor block between the demon and Mark. The stone around it stays, so the
        // demon must fill the gap.
        level.removeBlock(new BlockPos(21, 63, 20), false); // a hole, and nothing under it
        s.run("tick 5");
        assertTrue(level.getBlockState(new BlockPos(21, 63, 20)).is(Blocks.DIRT), "bridged");

        mark.teleportTo(level, 21.5, 66, 20.5, 0, 0); // on a ledge two blocks up, right beside it
        level.setBlockAndUpdate(new BlockPos(21, 64, 20), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(21, 65, 20), Blocks.STONE.defaultBlockState());
        // Earlier steps ran with AI off. Climbing needs a jump, so AI goes on here.
        demon.setNoAi(false); // it has to jump
        s.run("tick 10");
        // x 20 is the demon's own column, so the dirt went under the demon itself.
        assertTrue(level.getBlockState(new BlockPos(20, 64, 20)).is(Blocks.DIRT), "placed under itself");
        assertTrue(demon.getY() >= 65.0, "risen: " + demon.getY());
    }
}
