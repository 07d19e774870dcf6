/*
 * Checks that an NPC which has learned a single combat power casts it at its target without the
 * test calling it, by looking for a cobweb where the target stands after a few ticks. The restore
 * hook discards every entity except the player. It also sets each block in the box from (-30, 64,
 * 20) to (-20, 66, 36) to air with flag 3, so webs do not outlast the test.
 */
package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An NPC uses a combat power it has learned on its target, on its own (MobPowerGoal). */
class NpcPowersTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final ServerLevel level = p.serverLevel();

    private HumanEntity human(double x, double z, boolean still) {
        HumanEntity e = WaywardEntities.HUMAN.get().create(level);
        e.moveTo(x, 64, z, 0, 0);
        // The still flag turns AI off. The caster keeps its AI so its goals run, while the quarry
        // stays frozen on the block that is checked.
        e.setNoAi(still);
        level.addFreshEntity(e);
        return e;
    }

    @AfterEach
    void restore() {
        for (Entity e : level.getAllEntities()) if (e != p) e.discard();
        for (BlockPos at : BlockPos.betweenClosed(-30, 64, 20, -20, 66, 36)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        s.take();
    }

    @Test
    void anNpcSpinsItsOneLearnedPowerOnItsTarget() {
        HumanEntity spider = human(-25.5, 22.5, false);
        AbilityAPI.getAbilitiesFrom(spider).learnAbility(WaywardAbilities.WEBBING.get()); // as a skill tree grants it at spawn
        // With one ability learned, the first value in the learned map is the webbing instance. It
        // is kept so its cooldown can be read afterwards.
        SupernaturalAbilityInstance web = AbilityAPI.getAbilitiesFrom(spider).getLearnedAbilities().values().iterator().next();
        HumanEntity quarry = human(-25.5, 30.5, true);
        BlockPos at = quarry.blockPosition();
        spider.setTarget(quarry);
        s.run("tick 4");
        assertTrue(level.getBlockState(at).is(Blocks.COBWEB), "webbed where the quarry stands");
        // A running cooldown shows the power itself was spent, not merely that a web appeared.
        assertTrue(web.isOnCooldown(0));
    }
}
