/*
 * Checks two things that must survive a player leaving and coming back: the skill nodes of spells
 * the player knows are granted at login, and a trap still holds someone who logged out inside it.
 * join builds a second ServerPlayer under a fixed UUID and adds it through the player list so the
 * login path runs, and removing it through the player list logs it out. restore frees the guest,
 * sets it back to human and removes it if it is still online, then clears the floor, the main
 * player's inventory and every cooldown.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a player finds on coming back: its known spells' skill nodes granted, and a trap still holding it. */
class RejoinTest {
    static final Start S = Start.boot("--op");
    /**
     * nameUUIDFromBytes gives the same UUID on every run, so each join is the same player to the
     * server, and that is what lets state follow the guest across a logout.
     */
    static final UUID GUEST = UUID.nameUUIDFromBytes("OfflinePlayer:Guest".getBytes(StandardCharsets.UTF_8));

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        // getPlayer returns null when the guest has already logged out or never joined, which
        // skips the guest cleanup.
        ServerPlayer guest = S.server.getPlayerList().getPlayer(GUEST);
        if (guest != null) {
            // The guest is freed and made human while it is still online, before the player list
            // removes it.
            TrapSystem.release(guest);
            RaceAPI.getRaceFrom(guest).setRace(WaywardRaces.HUMAN.get(), false);
            S.server.getPlayerList().remove(guest);
        }
        ServerPlayer p = S.player();
        for (BlockPos pos : BlockPos.betweenClosed(-6, 64, -6, 6, 64, 12)) p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        p.getInventory().clearContent();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    /** The guest logs in at the given spot. */
    static ServerPlayer join(double x, double z) {
        // The guest is built with default client information, and moveTo sets where it stands
        // before placeNewPlayer runs the login.
        ServerPlayer guest = new ServerPlayer(S.server, S.server.overworld(), new GameProfile(GUEST, "Guest"), ClientInformation.createDefault());
        guest.moveTo(x, 64, z, 0, 0);
        S.server.getPlayerList().placeNewPlayer(guest);
        return guest;
    }

    @Test
    void aKnownSpellsNodeIsGrantedAtLogin() {
        ServerPlayer guest = join(8.5, 8.5);
        // Tracking is learned directly without buying its node, so only the login's grant can
        // unlock that node.
        SpellAPI.learn(guest, WaywardSpells.TRACKING.get());
        // A logout followed by a new join runs the login path, where nodes are granted for the
        // spells the guest knows.
        S.server.getPlayerList().remove(guest);
        guest = join(8.5, 8.5);
        SkillTree tree = SkillTreeManager.get(ResourceLocation.fromNamespaceAndPath("waywardcraft", "generic_magic"), false);
        // Tracking is known, so its node is unlocked; stitching was never learned, so its node
        // stays locked, and only known spells get their nodes.
        assertTrue(SkillAPI.isUnlocked(guest, tree, tree.skills().get("tracking")));
        assertFalse(SkillAPI.isUnlocked(guest, tree, tree.skills().get("stitching")));
    }

    @Test
    void aTrapStillHoldsOneWhoLeftAndCameBack() {
        ServerPlayer p = S.player();
        p.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST));
        p.moveTo(0.5, 64, 0.5, 0, 50);
        assertEquals(List.of("The sigil is drawn."), S.run("/waywardcraft spell angels_trap"));
        BlockPos c = BlockPos.containing(SpellAPI.findLookPosition(p, 8));
        ServerPlayer guest = join(c.getX() + 0.5, c.getZ() + 0.5);
        // The angel's trap binds this race, as the isTrapped check after 10 ticks confirms.
        RaceAPI.getRaceFrom(guest).setRace(WaywardRaces.RIT_ZIEN.get(), false);
        S.run("tick 10");
        assertTrue(TrapSystem.isTrapped(guest));
        S.server.getPlayerList().remove(guest);
        // One tick passes with the guest gone before it joins again on the same tile.
        S.run("tick 1");
        guest = join(c.getX() + 0.5, c.getZ() + 0.5);
        assertTrue(TrapSystem.isTrapped(guest));
        // Moved 6.5 blocks east out of the circle; one tick later it must be back within 2 blocks
        // of the centre, a squared distance under 4.
        guest.moveTo(c.getX() + 6.5, 64, c.getZ() + 0.5);
        S.run("tick 1");
        assertTrue(guest.distanceToSqr(c.getX() + 0.5, 64, c.getZ() + 0.5) < 4, "held inside the circle");
    }
}
