/*
 * Raises a construct with the Reanimation spell and then drives it as its panel and its owner
 * would. Panel orders, actions and skill purchases are sent as client payloads, and block marking
 * and recorder use are posted as player events. Cast sets up remains, levels, energy and cooldown
 * before speaking the spell. Raise finds the one construct mastered by the player and ticks once
 * so the panel can reach it. One static server is shared, so restore discards nearby constructs,
 * clears inventory, shift and levels, and sets karma back to 0.
 */
package io.github.gartetec.waywardcraft.construct;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import net.minecraft.resources.ResourceLocation;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.network.C2SConstructActionPayload;
import io.github.gartetec.waywardcraft.network.C2SConstructOrdersPayload;
import io.github.gartetec.waywardcraft.network.C2SConstructSkillPayload;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Raising a construct by Reanimation, then its panel's orders, actions and skills as the client sends them. */
public class ConstructControlTest {
    /**
     * Public and static, so other test classes can call raise on the same server.
     */
    static final Start S = Start.boot("--op");

    /** Remains in hand, the price at hand, Reanimation cast: what the player is told. */
    static List<String> cast(int levels) {
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, FleshItems.remains(
                FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of()));
        p.giveExperienceLevels(levels);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(ResourceLocation.parse("waywardcraft:reanimation")), 0);
        return S.run("/waywardcraft spell reanimation");
    }

    public static ConstructEntity raise() {
        // Ten levels is enough for the raise to succeed.
        assertTrue(cast(10).contains("It gets up, and looks to you."));
        ServerPlayer p = S.player();
        List<ConstructEntity> cs = p.serverLevel().getEntitiesOfClass(ConstructEntity.class,
                new AABB(p.blockPosition()).inflate(8), c -> c.isAlive() && p.getUUID().equals(c.master()));
        assertEquals(1, cs.size());
        S.run("tick 1"); // its first tick enters it in the directory the panel works on
        return cs.get(0);
    }

    static List<String> act(ConstructEntity c, String action, String arg) {
        PacketDistributor.sendToServer(new C2SConstructActionPayload(c.getUUID(), action, arg));
        return S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // Discards every living construct within 16 blocks, so a construct from one test does not
        // pay karma or answer orders in the next.
        for (ConstructEntity c : p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(p.blockPosition()).inflate(16), c -> c.isAlive()))
            c.discard();
        p.getInventory().clearContent();
        p.setShiftKeyDown(false);
        // Taking away exactly the current level count leaves the player at level 0.
        p.giveExperienceLevels(-p.experienceLevel);
        // Karma is set back because keeping a construct costs karma each minute.
        S.run("/waywardcraft karma set Player 0");
        S.take();
    }

    @Test
    void raiseIsRefusedWithoutRemainsOrLevels() {
        ServerPlayer p = S.player();
        // With no levels the cast is refused with a message beginning "You need".
        List<String> out = cast(0);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("You need ")), "no levels: " + out);
        p.getInventory().clearContent();
        out = S.run("/waywardcraft spell reanimation");
        assertTrue(out.contains("Speak it over a body laid out, or one you hold."), "no remains: " + out);
        assertTrue(p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(p.blockPosition()).inflate(8), c -> c.isAlive()).isEmpty());
    }

    @Test
    void ordersFromThePanelAreApplied() {
        ConstructEntity c = raise();
        // Starts from the construct's saved orders, so only the three keys set next differ from
        // what it already had.
        CompoundTag o = c.orders().save();
        o.putString("mode", "STAY");
        o.putString("job", "MINER");
        o.putBoolean("keepLoaded", true);
        PacketDistributor.sendToServer(new C2SConstructOrdersPayload(c.getUUID(), o));
        assertEquals(ConstructOrders.Mode.STAY, c.orders().mode);
        assertEquals(ConstructOrders.Job.MINER, c.orders().job);
        assertTrue(c.orders().keepLoaded);
        // Orders for a construct that isn't the player's change nothing.
        o.putString("job", "FARMER");
        // A random UUID matches none of the player's constructs, so the FARMER order is dropped.
        PacketDistributor.sendToServer(new C2SConstructOrdersPayload(UUID.randomUUID(), o));
        assertEquals(ConstructOrders.Job.MINER, c.orders().job);
    }

    @Test
    void panelActions() {
        ConstructEntity c = raise();
        assertTrue(act(c, "rename", "Bob").contains("It answers to Bob now."));
        assertEquals("Bob", c.getName().getString());
        // A name that is only spaces is refused.
        assertTrue(act(c, "rename", "   ").contains("Give it a name first."));
        assertTrue(act(c, "teach", "").contains("Hold a Construct Recorder with work in it."));
        assertTrue(act(c, "take_xp", "").contains("It has no experience to give."));
        assertTrue(act(c, "place_save", "work|Field").contains("It has no work area to keep."));
        S.player().teleportTo(3.5, 64, 4.5);
        assertTrue(act(c, "guard_here", "").contains("Bob will guard this spot."));
        assertEquals(ConstructOrders.Mode.STAY, c.orders().mode);
        // Standing at 3.5, 64, 4.5 gives the guard post the block 3, 64, 4. Guarding also switches
        // the mode to STAY.
        assertEquals(new BlockPos(3, 64, 4), c.orders().guard);
        assertTrue(act(c, "summon", "").contains("Bob comes to you."));
        // Summon moves the construct onto the player's block.
        assertEquals(new BlockPos(3, 64, 4), c.blockPosition());
        assertTrue(act(c, "show", "").contains("Bob: post at 3, 64, 4"));
        // An unknown action gets no reply.
        assertEquals(List.of(), act(c, "no_such_action", ""));
        S.player().teleportTo(0.5, 64, 0.5);
    }

    @Test
    void markingAnAreaByRightClickingBlocks() {
        ConstructEntity c = raise();
        assertEquals(List.of("Right-click the first corner of its work area."), act(c, "mark", "work"));
        // While marking, the click is cancelled so the block is not used. A second click closes
        // the area as the two corners.
        assertTrue(click(new BlockPos(1, 63, 1)).isCanceled());
        click(new BlockPos(4, 63, 6));
        assertEquals(new ConstructOrders.Area(new BlockPos(1, 63, 1), new BlockPos(4, 63, 6)), c.orders().area("work"));
        // With a work area now marked, place_save keeps it under the name after the bar.
        assertTrue(act(c, "place_save", "work|Field").contains("Kept as \"Field\"."));
        // Once marked, clicks are the player's own again.
        assertFalse(click(new BlockPos(2, 63, 2)).isCanceled());
        // An unknown area name gets no reply.
        assertEquals(List.of(), act(c, "mark", "nowhere"));
    }

    /**
     * Posts a main-hand right-click event with its hit at the centre of the block's top face. The
     * bus returns the same event, so callers can read whether it was cancelled.
     */
    static PlayerInteractEvent.RightClickBlock click(BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(S.player(), InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void skillsAreLearnedWithPoints() {
        ConstructEntity c = raise();
        PacketDistributor.sendToServer(new C2SConstructSkillPayload(c.getUUID(), "waywardcraft:construct", "work_speed"));
        // With no points the skill is refused. One point is then enough for work_speed.
        assertTrue(S.take().contains("It can't learn that yet."));
        c.skills().addPoints(ConstructSkillTrees.POINTS, 1);
        PacketDistributor.sendToServer(new C2SConstructSkillPayload(c.getUUID(), "waywardcraft:construct", "work_speed"));
        assertTrue(S.take().stream().anyMatch(l -> l.endsWith(" learns Quick Hands.")));
        assertTrue(c.skills().unlocked().get(ConstructSkillTrees.TREE).contains("work_speed"));
    }

    @Test
    void clicksOnItSwitchStayFollowAndOpenItsMenu() {
        ConstructEntity c = raise();
        ServerPlayer p = S.player();
        p.getInventory().clearContent();
        // A shift click with an empty hand switches between STAY and FOLLOW. A plain click opens
        // the construct's screen.
        p.setShiftKeyDown(true);
        p.interactOn(c, InteractionHand.MAIN_HAND);
        assertEquals(ConstructOrders.Mode.STAY, c.orders().mode);
        p.interactOn(c, InteractionHand.MAIN_HAND);
        assertEquals(ConstructOrders.Mode.FOLLOW, c.orders().mode);
        assertTrue(S.take().stream().anyMatch(l -> l.endsWith(" follows you again.")));
        p.setShiftKeyDown(false);
        p.interactOn(c, InteractionHand.MAIN_HAND);
        assertEquals(1, p.connection.takeOpenedScreens().size());
    }

    @Test
    void itsCoreComesBackAtDeathAndWakesInANewBody() {
        ConstructEntity c = raise();
        act(c, "rename", "Bob");
        // Maximum generic-kill damage ensures the construct dies.
        c.hurt(c.damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(S.take().contains("Bob's body is destroyed. Its core finds its way back to you."));
        ServerPlayer p = S.player();
        // The core is copied before the inventory is cleared, so the test keeps it.
        ItemStack core = p.getInventory().items.stream().filter(i -> i.is(WaywardItems.CONSTRUCT_CORE.get())).findFirst().orElseThrow().copy();
        assertEquals("Core of Bob", core.getHoverName().getString());
        p.getInventory().clearContent();
        // The core goes in the off hand because cast fills the main hand with remains.
        p.setItemInHand(InteractionHand.OFF_HAND, core);
        assertTrue(cast(10).contains("Bob wakes in its new body, and knows you."));
    }

    /**
     * Uses the item in the main hand as the player would and returns what it said.
     */
    static List<String> useRecorder() {
        ServerPlayer p = S.player();
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        return S.take();
    }

    @Test
    void aRecordedProgramIsTaughtToIt() {
        ConstructEntity c = raise();
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.CONSTRUCT_RECORDER.get()));
        assertEquals(List.of("Ready. Use it again where the work starts."), useRecorder());
        // The first use arms the recorder, and the second starts the recording at the current
        // spot.
        assertEquals(List.of("Recording from here. Do the work, then use it again where the work ends."), useRecorder());
        p.teleportTo(3.5, 64, 0.5);
        // Two ticks pass after the move and before the block is broken.
        S.run("tick 2");
        BlockPos stone = new BlockPos(4, 63, 0);
        p.gameMode.destroyBlock(stone);
        List<String> done = useRecorder();
        assertEquals(1, done.size());
        assertTrue(done.get(0).startsWith("Recorded: ") && done.get(0).contains("1 break"), done.get(0));
        p.interactOn(c, InteractionHand.MAIN_HAND);
        // A plain click with a filled recorder teaches its one break and sets the job to PROGRAM.
        assertTrue(S.take().get(0).endsWith(" learns the work: 1 steps: 1 break."));
        assertEquals(ConstructOrders.Job.PROGRAM, c.orders().job);
        assertFalse(c.orders().program.isEmpty());
        p.setShiftKeyDown(true);
        // A shift use clears the recorder, so teach then finds no work in it.
        assertEquals(List.of("The recorder forgets its work."), useRecorder());
        p.setShiftKeyDown(false);
        assertEquals(List.of("Hold a Construct Recorder with work in it."), act(c, "teach", ""));
        // Puts the broken stone back with flag 3, which notifies neighbours and clients.
        p.level().setBlock(stone, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        p.teleportTo(0.5, 64, 0.5);
    }

    @Test
    void keepingConstructsCostsKarmaEachMinute() {
        ConstructEntity c = raise();
        ServerPlayer p = S.player();
        int before = io.github.gartetec.waywardcraft.karma.KarmaAPI.get(p);
        // At 20 ticks a second, 1200 ticks is one minute, so one charge of KARMA_PER_MINUTE is
        // taken.
        S.run("tick 1200");
        assertEquals(before - ConstructCores.KARMA_PER_MINUTE, io.github.gartetec.waywardcraft.karma.KarmaAPI.get(p));
        c.discard();
        S.run("tick 1200");
        // With the construct discarded, another minute takes no karma.
        assertEquals(before - ConstructCores.KARMA_PER_MINUTE, io.github.gartetec.waywardcraft.karma.KarmaAPI.get(p), "none walking, none paid");
    }

    @Test
    void writingsReadToItTeachASchoolPageByPage() {
        ConstructEntity c = raise();
        ServerPlayer p = S.player();
        var school = io.github.gartetec.waywardcraft.magic.MagicSchool.ENOCHIAN;
        // A stack of two lets the test check that reading used up exactly one page.
        p.setItemInHand(InteractionHand.MAIN_HAND, io.github.gartetec.waywardcraft.item.AncientWritingsItem
                .withRandomSchool(p.getRandom(), school).copyWithCount(2));
        p.setShiftKeyDown(true);
        p.interactOn(c, InteractionHand.MAIN_HAND);
        // Reading one page gives one of the school's 8 pages.
        assertEquals(List.of(c.getName().getString() + " has been read 1 of 8 pages of Enochian Magic."), S.take());
        assertEquals(1, c.skills().pages(school));
        assertEquals(1, p.getMainHandItem().getCount(), "the page is used up");
        assertEquals(ConstructOrders.Mode.FOLLOW, c.orders().mode, "reading is not a stay order");
    }
}
