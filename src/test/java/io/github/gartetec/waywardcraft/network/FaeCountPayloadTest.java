/*
 * Tests the fae-count key payload: a tink fixated on a thrown pile of glowstone dust must press
 * the prompted key to count each grain. The count is stored as a float under
 * waywardcraft:fae_counted and the prompted key as an int under waywardcraft:fae_prompt, both in
 * the player's persistent data, which the test reads after each press. Keys run 0 to 3. Restore
 * removes every other entity, clears effects and ticks once so the fixation ends.
 */
package io.github.gartetec.waywardcraft.network;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The fae-count HUD's key presses (C2SFaeCount): a fixated fairy counts a thrown pile grain by grain. */
class FaeCountPayloadTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    /**
     * Held for the whole test so each assertion reads the count and prompt as they stand after the
     * latest press.
     */
    private final CompoundTag data = p.getPersistentData();

    /**
     * Sends one key press and returns the messages it produced.
     */
    private List<String> press(int key) {
        PacketDistributor.sendToServer(new C2SFaeCountPayload(key));
        return s.take();
    }

    @AfterEach
    void restore() {
        // Discards every entity in the level other than the player, including the thrower and the
        // dust.
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        p.removeAllEffects();
        s.run("tick 1"); // the fixation ends with its effect
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        s.take();
    }

    @Test
    void theRightKeyCountsAGrainAndAWrongOneLosesCount() {
        MonsterUtil.become(p, MonsterKind.TINK, MonsterTier.NORMAL);
        p.teleportTo(0.5, 64, 0.5);
        p.setYRot(0); // looking south, at where the dust lands
        press(0);
        // Before any fixation, a press does not even create the count key.
        assertFalse(data.contains("waywardcraft:fae_counted"), "a press while not counting is ignored");
        Mob thrower = WaywardEntities.HUMAN_AMAZON.get().create(p.level());
        thrower.moveTo(3.5, 64, 3.5);
        thrower.setNoAi(true);
        p.level().addFreshEntity(thrower);
        // Sixteen grains land three blocks straight ahead, at z 3.5 where the player is looking,
        // and are marked as thrown by a still human mob.
        ItemEntity dust = new ItemEntity(p.level(), 0.5, 64, 3.5, new ItemStack(Items.GLOWSTONE_DUST, 16));
        dust.setThrower(thrower);
        p.level().addFreshEntity(dust);
        assertTrue(s.run("tick 1").contains("You can't look away from it. You have to count every grain."));
        assertTrue(p.hasEffect(WaywardEffects.FIXATED));
        float counted = data.getFloat("waywardcraft:fae_counted");
        int prompt = data.getInt("waywardcraft:fae_prompt");
        // The prompted key draws no message and adds exactly one grain.
        assertEquals(List.of(), press(prompt));
        assertEquals(counted + 1, data.getFloat("waywardcraft:fae_counted"), 0.001);
        assertNotEquals(prompt, data.getInt("waywardcraft:fae_prompt"), "never the same key twice running");
        // (prompt + 1) % 4 is always a different key from 0 to 3, for example prompt 3 gives 0.
        assertEquals(List.of("You lost count."), press((data.getInt("waywardcraft:fae_prompt") + 1) % 4));
        // With one grain counted, losing two would give -1, so the count stops at 0.
        assertEquals(0, data.getFloat("waywardcraft:fae_counted"), 0.001, "two grains lost, never below none");
        // Key 7 is outside 0 to 3 and leaves the count at 0.
        press(7); // no such key
        assertEquals(0, data.getFloat("waywardcraft:fae_counted"), 0.001);
    }
}
