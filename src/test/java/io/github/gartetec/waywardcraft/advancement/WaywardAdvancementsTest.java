/*
 * Checks that naming yourself through the name screen awards the "named" advancement and nothing
 * else. It also checks that awarding an advancement twice, or one with an unknown id, does no
 * harm. Each test boots a shared `Start` and reads progress through the server's advancement list.
 * `restore` undoes the name, the stored name key and the invulnerability so the next test starts
 * clean.
 */
package io.github.gartetec.waywardcraft.advancement;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Advancements awarded as the player reaches them: here "named", from the name screen. */
class WaywardAdvancementsTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    /**
     * Saved when the fixture is built so `restore` can put the player's invulnerability back
     * exactly as it found it.
     */
    final boolean held = p.isInvulnerable();

    @AfterEach
    void restore() {
        p.getPersistentData().remove(RaceChoice.NAME_KEY);
        p.setCustomName(null);
        p.setInvulnerable(held);
        // Drains the chat lines this test produced so they don't show up in the next test's
        // `take()`.
        s.take();
    }

    /**
     * Looks up the advancement by its id in the "waywardcraft" namespace and asks the player's
     * progress whether it is done; `getOrStartProgress` creates empty progress when none exists,
     * so an unreached advancement reads false.
     */
    private boolean done(String path) {
        AdvancementHolder adv = s.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", path));
        return p.getAdvancements().getOrStartProgress(adv).isDone();
    }

    @Test
    void namingYourselfEarnsNamed() {
        assertFalse(done("named"));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
        assertTrue(s.take().contains("Then Ann it is. The world has your name now."));
        assertTrue(done("named"));
        assertFalse(done("hunter")); // only the one reached

        WaywardAdvancements.award(p, "named"); // already done: harmless
        assertTrue(done("named"));
        assertDoesNotThrow(() -> WaywardAdvancements.award(p, "no_such_advancement")); // unknown id: ignored
    }
}
