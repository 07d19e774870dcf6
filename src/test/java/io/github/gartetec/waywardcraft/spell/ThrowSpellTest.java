/*
 * Plays a full throw the way a client would. The caster becomes a demon in the flesh, unlocks the
 * demonic school and the throw skill through skill-tree packets, then fires the ability at a mob
 * that stands in front of a stone wall. The server is then ticked to check three things: the mob
 * was hurled toward the wall, it lost exactly 6 health on impact, and it lost no more over the
 * next 60 ticks.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The throw spell, learnt in the demonic school, hurls the looked-at body; a wall it hits within two seconds hurts it. */
class ThrowSpellTest {
    static final Start S = Start.boot("--op");

    @Test
    void aThrownBodyHitsTheWallBehindIt() {
        S.player().moveTo(0.5, 64, 0.5, 0, 0);
        // A stone wall 5 wide and 3 high at z 7, three and a half blocks behind the mob at z 3.5,
        // lying in the line of the throw.
        for (int y = 64; y <= 66; y++) for (int x = -2; x <= 2; x++) S.player().level().setBlock(new BlockPos(x, y, 7), Blocks.STONE.defaultBlockState(), 3);
        Mob npc = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        npc.moveTo(0.5, 64, 3.5, 180, 0);
        S.player().serverLevel().addFreshEntity(npc);
        // With no AI the mob cannot walk off the line before it is thrown.
        npc.setNoAi(true);
        float full = npc.getHealth();

        // The demon tree's once-ever Prince roll is spent, so no tick makes the caster a bodyless prince.
        SkillAPI.markRolled(S.player(), ResourceLocation.fromNamespaceAndPath("waywardcraft", "demon"), "prince_awakening");
        RaceAPI.getRaceFrom(S.player()).setRace(WaywardRaces.DEMON.get(), false);
        if (PossessionAPI.isDisembodied(S.player())) PossessionAPI.embody(S.player()); // a demon in the flesh
        S.run("tick 40"); // a demon's own school opens
        // One point in the demonic_magic tree pays for the unlocks below; the school node is sent
        // before the throw skill.
        S.run("/skilltree points Player waywardcraft:demonic_magic 1");
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(ResourceLocation.fromNamespaceAndPath("waywardcraft", "demonic_magic"), "school_demonic"));
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(ResourceLocation.fromNamespaceAndPath("waywardcraft", "demonic_magic"), "throw"));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.THROW.get().getRegistryName(), 0, 0, 0));
        // Checked straight after the packet, before any tick has run.
        assertTrue(npc.getDeltaMovement().z > 2, "hurled away from the caster");
        S.run("tick 10");
        // After 10 ticks exactly 6 health is gone, which is the wall's hit alone.
        assertEquals(full - 6, npc.getHealth(), 0.01, "the wall's blow, the blast spared");
        S.run("tick 60");
        assertEquals(full - 6, npc.getHealth(), 0.01, "one throw, one impact");
    }
}
