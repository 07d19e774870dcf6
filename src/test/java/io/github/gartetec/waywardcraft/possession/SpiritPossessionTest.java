/*
 * Checks that a ghost has possession only after buying it in the ghost skill tree: before the
 * unlock a press does nothing, and after one skill point and the unlock payload the same press
 * takes the NPC ahead. `restore()` resets that tree, so the skill is unbought again for the next
 * run.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Possession by a ghost: it buys the power in its tree (an angel's, needing consent, is in spell/PossessedSpellTest). */
class SpiritPossessionTest {
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");
    /**
     * This id is the skill tree that the unlock payload names.
     */
    static final ResourceLocation GHOST_TREE = ResourceLocation.fromNamespaceAndPath("waywardcraft", "ghost");
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        // The command resets the ghost tree, so `possession` is unlearned again for later tests.
        s.run("/skilltree reset Player waywardcraft:ghost");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.level().getEntitiesOfClass(HumanEntity.class, p.getBoundingBox().inflate(10)).forEach(HumanEntity::discard);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    @Test
    void aGhostBuysPossessionInItsTreeAndRidesAPerson() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        // Without AI the NPC stays put, in the path of the player's gaze.
        man.setNoAi(true);
        man.moveTo(0.5, 64, 2.5, 180, 0); // ahead of the player, who faces south
        p.level().addFreshEntity(man);
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        assertFalse(PossessionAPI.isPossessing(p), "not learned yet");

        // One point is granted so the unlock has something to spend.
        s.run("/skilltree points Player waywardcraft:ghost 1");
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(GHOST_TREE, "possession"));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(man.isRemoved());
    }
}
