/*
 * Checks what happens tick by tick for sealed deals: a bought effect is kept applied, and hell
 * hounds are sent once a soul is overdue. seal() spawns a demon that knows only the wanted aspect,
 * bargains and seals through the packets the screen sends, and returns the owed deal. fallDue()
 * moves the deal's dueAt to now and steps ticks until hounds appear. restore() redeems owed deals,
 * discards every other entity, and clears the regen key, effects and health so hounds and buffs
 * don't leak into the next test.
 */
package io.github.gartetec.waywardcraft.deal;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SDealPayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Deal upkeep, tick by tick: a sealed deal's lifelong buff, and the hounds sent when the soul falls due. */
class DealUpkeepTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();

    /** Seals a deal with a crossroads demon that knows {@code aspect}, writing it {@code times} times. */
    private Deal seal(DealAspect aspect, int times) {
        ServerLevel level = p.serverLevel();
        HumanEntity demon = WaywardEntities.HUMAN_CROSSROADS_DEMON.get().create(level);
        demon.moveTo(2.5, 64, 0.5, 0, 0);
        demon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.STRUCTURE, null);
        // Writes the aspect list before addFreshEntity so the test does not depend on which
        // aspects a spawned demon happens to know.
        ListTag known = new ListTag();
        known.add(StringTag.valueOf(aspect.name()));
        demon.getPersistentData().put("waywardcraft:deal_aspects", known); // what this demon can give
        level.addFreshEntity(demon);
        p.interactOn(demon, InteractionHand.MAIN_HAND);
        s.take();
        String line = s.run("/waywardcraft deals sessions").get(0);
        // Parses the session id from the "#<id> " prefix, as DealSystemTest does.
        int id = Integer.parseInt(line.substring(1, line.indexOf(' ')));
        // Writing the aspect several times stacks it; two writes give Regeneration II in the regen
        // test.
        for (int i = 0; i < times; i++) PacketDistributor.sendToServer(new C2SDealPayload(C2SDealPayload.ADD, id, aspect.ordinal(), ""));
        PacketDistributor.sendToServer(new C2SDealPayload(C2SDealPayload.SEAL, id, 0, ""));
        s.take();
        // Only an owed deal is returned, so a deal already redeemed for this seller is skipped.
        return DealData.get(s.server).bySeller(p.getUUID()).stream().filter(Deal::owed).findFirst().orElseThrow();
    }

    private List<HellHoundEntity> hounds() {
        // Looks within 64 blocks of the player and keeps only living hounds, so dead or discarded
        // ones drop out.
        return p.serverLevel().getEntitiesOfClass(HellHoundEntity.class, p.getBoundingBox().inflate(64), Entity::isAlive);
    }

    /** The deal's minutes run out; returns what the seller is told until the hounds come (held still). */
    private List<String> fallDue(Deal deal) {
        // Setting dueAt to Deal.now() makes the deal due without waiting out its minutes.
        deal.dueAt = Deal.now();
        List<String> said = new ArrayList<>();
        // Runs at most 100 single ticks, gathering every chat line, and stops at the first tick
        // that shows a hound.
        for (int i = 0; i < 100 && hounds().isEmpty(); i++) said.addAll(s.run("tick 1"));
        // Freezes the hounds so they don't move or attack during the asserts.
        hounds().forEach(h -> h.setNoAi(true));
        return said;
    }

    @AfterEach
    void restore() {
        // Redeems every still-owed deal of this seller so no hunt or buff carries into the next
        // test.
        for (Deal d : new ArrayList<>(DealData.get(s.server).bySeller(p.getUUID()))) if (d.owed()) s.run("/waywardcraft deals redeem " + d.id);
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        // Clears the regen key from the player's persistent data along with the effects.
        p.getPersistentData().remove(DealSystem.KEY_REGEN);
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        s.take();
    }

    @Test
    void aSealedRegenerationIsKeptUpForLife() {
        seal(DealAspect.REGENERATION, 2);
        s.run("tick 20");
        assertEquals(1, p.getEffect(MobEffects.REGENERATION).getAmplifier(), "written twice: Regeneration II");
        p.removeAllEffects();
        s.run("tick 20");
        assertTrue(p.hasEffect(MobEffects.REGENERATION), "put back when lost");
    }

    @Test
    void anOverdueSoulSetsHoundsOnTheSellerUntilTheyAreCalledOff() {
        Deal deal = seal(DealAspect.HEALING, 1);
        // 100 ticks after sealing, the debt is not yet due, so no hounds have come.
        s.run("tick 100");
        assertTrue(hounds().isEmpty(), "not due yet");
        List<String> said = fallDue(deal);
        assertTrue(said.contains("Somewhere close, something howls. Time's up."), said.toString());
        assertEquals(3, hounds().size());
        assertTrue(hounds().stream().allMatch(h -> p.getUUID().equals(h.getQuarry()) && h.getDealId() == deal.id));
        deal.houndsHuntStart -= 300; // five minutes of hunting pass
        // With the hunt start pushed back by 300, the next 100 ticks find the hunting time used up
        // and the hounds withdrawn.
        assertTrue(s.run("tick 100").contains("The howling fades into the distance. They'll be back."));
        assertTrue(hounds().isEmpty(), "called off");
    }

    @Test
    void aHoundLeftFarBehindFindsItsQuarryAndVanishesOnceTheSoulIsNoLongerOwed() {
        Deal deal = seal(DealAspect.HEALING, 1);
        fallDue(deal);
        HellHoundEntity hound = hounds().get(0);
        // Sends one hound far off. One tick later it must be within 31 blocks, which it could not
        // walk in a single tick.
        hound.teleportTo(-45.5, 64, -45.5);
        s.run("tick 1");
        assertTrue(hound.distanceTo(p) <= 31, "back on the scent: " + hound.distanceTo(p));
        // Once the deal is redeemed, the hounds have no owed soul left to hunt and vanish within a
        // tick.
        s.run("/waywardcraft deals redeem " + deal.id);
        s.run("tick 1");
        assertTrue(hounds().isEmpty(), "nothing left to hunt for");
    }
}
