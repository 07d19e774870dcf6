/*
 * Checks how blows reach body parts: a huge hit aimed at an arm takes off a part and drops flesh,
 * a demon or ghost player's blow reaches no part while a human's lands on the aimed arm, and a
 * player with no arms cannot keep an item in hand. Start is an instance field, so under JUnit's
 * default of one instance per test method each test boots its own server game with operator
 * rights. restore runs after each test and discards every other entity, clears the aim and sets
 * the player back to human.
 */
package io.github.gartetec.waywardcraft.combat;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SAimPartPayload;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Body parts in a fight: a crushing blow takes a part off and it falls as flesh. */
class BodyPartsTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();
    private final ServerLevel level = player.serverLevel();

    @AfterEach
    void restore() {
        // Discards the NPCs and any dropped flesh so that later entity scans find nothing left
        // over.
        for (Entity e : level.getAllEntities()) if (e != player) e.discard();
        AimSystem.setAim(player, null);
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
        start.run("tick 1");
    }

    @Test
    void aCrushingBlowSeversAPart() {
        Mob npc = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(level);
        npc.moveTo(0.5, 64, 3.5, 0, 0);
        level.addFreshEntity(npc);
        start.take();
        // The player aims at an arm, as the aim key does, so the blow can't land on the heart.
        io.github.gartetec.waywardcraft.combat.AimSystem.setAim(player, io.github.gartetec.waywardcraft.combat.BodyPart.LEFT_ARM);
        // 1000 damage is far beyond the NPC's health, enough for a crushing blow.
        npc.hurt(player.damageSources().playerAttack(player), 1000.0F);
        // The aim is cleared at once so nothing after the blow is aimed.
        io.github.gartetec.waywardcraft.combat.AimSystem.setAim(player, null);
        List<String> said = start.take();
        assertTrue(said.stream().anyMatch(m -> m.startsWith("You take " + npc.getName().getString() + "'s ")), "the attacker is told: " + said);
        boolean flesh = false;
        for (Entity e : level.getAllEntities()) {
            // Either the generic remains item or a LimbItem counts as the fallen part.
            if (e instanceof ItemEntity item && (item.getItem().getItem() == WaywardItems.REMAINS_ITEM.get()
                    || item.getItem().getItem() instanceof io.github.gartetec.waywardcraft.item.LimbItem)) flesh = true;
        }
        assertTrue(flesh, "the part falls as flesh");
    }

    @Test
    void aRefusedBlowReachesNoPartAndALandedOneTheAimedPart() {
        Mob npc = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(level);
        npc.setNoAi(true);
        npc.moveTo(0.5, 64, 2.5, 0, 0);
        level.addFreshEntity(npc);
        // The aim travels as the part's ordinal, the way the client's aim key sends it.
        PacketDistributor.sendToServer(new C2SAimPartPayload(BodyPart.LEFT_ARM.ordinal()));
        // A loose demon soul (its once-ever Prince roll spent) and a free ghost strike: the blow is
        // refused, and no part is touched.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(player,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "demon"), "prince_awakening");
        for (var race : List.of(WaywardRaces.DEMON.get(), WaywardRaces.GHOST.get())) {
            RaceAPI.getRaceFrom(player).setRace(race, false);
            // Twenty ticks pass after each race change before the swing.
            start.run("tick 20");
            player.attack(npc);
            assertEquals(npc.getMaxHealth(), npc.getHealth(), race.toString());
            // peek returning null means the blow did not even create a body record on the NPC.
            assertNull(BodyParts.peek(npc), race + " reached a part");
        }
        // A man in the flesh lands the same blow on the arm.
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
        start.run("tick 20");
        player.attack(npc);
        assertTrue(npc.getHealth() < npc.getMaxHealth());
        // The aimed arm lost health while the torso stayed full, so the blow hit only the chosen
        // part.
        assertTrue(BodyParts.fraction(npc, BodyPart.LEFT_ARM) < 1f);
        assertEquals(1f, BodyParts.fraction(npc, BodyPart.TORSO));
    }

    @Test
    void aHandWithNoArmLetsGoIntoThePocketsNotBackIntoTheHand() {
        BodyHealth h = player.getData(BodyParts.HEALTH);
        // Both arms are removed, leaving no hand to hold anything.
        h.setRemoved(BodyPart.RIGHT_ARM, true);
        h.setRemoved(BodyPart.LEFT_ARM, true);
        player.getInventory().clearContent();
        player.getInventory().selected = 0; // the first free slot is the one in hand
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        try {
            // After two ticks the item has to be out of the main hand but still in the inventory.
            start.run("tick 2");
            assertTrue(player.getMainHandItem().isEmpty());
            assertTrue(player.getInventory().contains(new ItemStack(Items.STICK)));
        } finally {
            // Undone in finally because an armless player would break later tests in this
            // instance's game.
            h.setRemoved(BodyPart.RIGHT_ARM, false);
            h.setRemoved(BodyPart.LEFT_ARM, false);
            player.getInventory().clearContent();
        }
    }
}
