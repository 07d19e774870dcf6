/*
 * Runs the /skilltree commands against a construct entity named by its UUID, going through the
 * skill holder registered for constructs. A helper places each mob in the player's level. One test
 * gives points, unlocks work_speed, resets the tree and checks the refund. The other checks the
 * refusal text for an unknown school, skill, tree, and a mob that keeps no skills. Each test
 * discards its mobs in a finally block.
 */
package io.github.gartetec.waywardcraft.command;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.construct.ConstructSkillTrees;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** The akosevilskilltree /skilltree commands acting on a construct through the Holder WaywardCraft registers. */
class SkillTreeCommandsTest {
    private final Start s = Start.boot("--op");

    /**
     * Puts the mob at 3.5, 64, 0.5 with zero rotation, adds it to the player's level and returns
     * the same mob, so callers can create and place it in one expression.
     */
    private <T extends Mob> T place(T mob) {
        mob.moveTo(3.5, 64, 0.5, 0, 0);
        s.player().serverLevel().addFreshEntity(mob);
        return mob;
    }

    @Test
    void pointsUnlockAndResetOnAConstruct() {
        ServerLevel level = s.player().serverLevel();
        ConstructEntity c = place(WaywardEntities.CONSTRUCT.get().create(level));
        // The UUID string is the command's entity target, and the display name is what the replies
        // quote.
        String id = c.getUUID().toString(), name = c.getName().getString();
        try {
            assertEquals(List.of("Gave 3 waywardcraft:construct_points to " + name),
                    s.run("/skilltree points " + id + " waywardcraft:construct_points 3"));
            assertEquals(List.of("Unlocked work_speed for " + name), s.run("/skilltree unlock " + id + " waywardcraft:construct work_speed"));
            // Unlocking work_speed gives a perk value of 0.25.
            assertEquals(0.25, ConstructSkillTrees.perk(c, "work_speed"));
            assertEquals(List.of("Reset waywardcraft:construct for " + name), s.run("/skilltree reset " + id + " waywardcraft:construct"));
            // The reset clears the perk to 0.0. The point count then goes from the 3 given to 4,
            // so the refund for work_speed is one point.
            assertEquals(0.0, ConstructSkillTrees.perk(c, "work_speed"));
            // reset refunds the node's cost in points (a command unlock charged none)
            assertEquals(List.of(name + " has 4 waywardcraft:construct_points"),
                    s.run("/skilltree points " + id + " waywardcraft:construct_points"));
        } finally {
            // Discarding in finally takes the construct out of the level even when an assertion
            // fails.
            c.discard();
        }
    }

    @Test
    void refusals() {
        ServerLevel level = s.player().serverLevel();
        ConstructEntity c = place(WaywardEntities.CONSTRUCT.get().create(level));
        // A hell hound is a plain Mob with no skill holder, used for the refusal that quotes its
        // name.
        Mob hound = place(WaywardEntities.HELL_HOUND.get().create(level));
        String id = c.getUUID().toString();
        try {
            // a school it does not know
            assertEquals(List.of("Could not unlock school_fairy"), s.run("/skilltree unlock " + id + " waywardcraft:fairy_magic school_fairy"));
            // The tree exists but has no skill called nope, which gives a different message from
            // an unknown tree on the next line.
            assertEquals(List.of("No such skill in waywardcraft:construct"), s.run("/skilltree unlock " + id + " waywardcraft:construct nope"));
            assertEquals(List.of("No such skill tree: waywardcraft:nope"), s.run("/skilltree reset " + id + " waywardcraft:nope"));
            assertEquals(List.of("Hellhound keeps no skills."),
                    s.run("/skilltree points " + hound.getUUID() + " waywardcraft:construct_points"));
        } finally {
            c.discard();
            // Both mobs are discarded, whether the assertions passed or failed.
            hound.discard();
        }
    }
}
