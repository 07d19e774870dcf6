package io.github.gartetec.waywardcraft.karma;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raid.RaidStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Karma for raids: judged once a raid a player stood in is won (heroes) or lost (those near). */
class RaidKarmaTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final List<Raid> raids = new ArrayList<>();
    private static final BlockPos CORNER = new BlockPos(-47, 64, -47); // within 96 of the spawn, not of the far corner

    @AfterEach
    void restore() {
        for (Raid r : raids) if (!r.isOver()) r.setStatus(RaidStatus.STOPPED);
        KarmaAPI.set(p, 0);
        stand(0, 0);
        s.take();
    }

    /** The host's part: a raid begins in the player's level (no pillagers in the stand-in). */
    private Raid raid(BlockPos centre) {
        Raid r = p.serverLevel().getRaids().createRaid(centre);
        raids.add(r);
        return r;
    }

    private void stand(int x, int z) {
        p.teleportTo(p.serverLevel(), x + 0.5, 64, z + 0.5, 0, 0);
    }

    @Test
    void aWonRaidPaysItsHeroOnceEvenFromAfar() {
        Raid r = raid(CORNER);
        s.run("tick 20");                              // the player stands in it: watched
        stand(47, 47);                                 // walks out of it while it is undecided
        s.run("tick 20");
        assertEquals(0, KarmaAPI.get(p));
        r.addHeroOfTheVillage(p.getUUID());
        r.setStatus(RaidStatus.VICTORY);
        assertTrue(s.run("tick 20").contains("Your karma lightens (+20)"));
        s.run("tick 60");
        assertEquals(20, KarmaAPI.get(p));
    }

    @Test
    void aLostRaidCostsOnlyThoseWithin96Blocks() {
        Raid far = raid(CORNER);
        s.run("tick 20");
        stand(47, 47);                                 // 94 blocks off on both axes from its centre
        far.setStatus(RaidStatus.LOSS);
        s.run("tick 40");
        assertEquals(0, KarmaAPI.get(p));

        stand(0, 0);
        Raid near = raid(new BlockPos(0, 64, 10));
        s.run("tick 20");
        near.setStatus(RaidStatus.LOSS);
        assertTrue(s.run("tick 20").contains("Your karma darkens (-10)"));
        s.run("tick 40");
        assertEquals(-10, KarmaAPI.get(p));
    }

    @Test
    void noPayForARaidNeverStoodInNorToOneNotAHero() {
        stand(47, 47);
        Raid unseen = raid(CORNER);                    // out of the player's reach the whole time
        s.run("tick 20");
        unseen.addHeroOfTheVillage(p.getUUID());
        unseen.setStatus(RaidStatus.VICTORY);
        s.run("tick 40");
        assertEquals(0, KarmaAPI.get(p));

        stand(0, 0);
        Raid won = raid(BlockPos.ZERO.above(64));
        s.run("tick 20");
        won.setStatus(RaidStatus.VICTORY);             // won by others: the player is no hero
        s.run("tick 40");
        assertEquals(0, KarmaAPI.get(p));
    }
}
