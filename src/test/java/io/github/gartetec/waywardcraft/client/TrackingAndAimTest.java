/*
 * Checks what a client learns when it starts tracking an entity, what a logout clears, how the aim
 * key interacts with camera turning and attacking, and when a typed deal due time reaches the
 * server. One client game is shared by all tests through static fields, and every test drives it
 * with START.run ticks, key presses and clicks, reading replies with START.take. Entities are made
 * on the server level, the client is ticked, and the client-side state (ClientBodyParts,
 * ClientAstralState, the drawn GUI layer) is read back. restore undoes the screen, hit result,
 * deal session, keybind, race, aim and nearby entities after each test, then drains pending
 * messages so the next test starts clean.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.astral.ClientAstralState;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.deal.DealSystem;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a player starts seeing is sent to it (body parts, astral state), a logout clears the client, the aim key vs. turning and attacking, the deal screen's minutes. */
class TrackingAndAimTest {
    /**
     * Static, so any state a test leaves on the player or client carries into later tests unless
     * restore undoes it.
     */
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.setScreen(null);
        MC.hitResult = null;
        // Closes any deal session the deal test opened, so the next test does not start with one.
        DealSystem.closeSessionOf(START.server, p.getUUID(), "");
        // Removes the DEMON_DEAL binding placed on slot 0 by the deal test.
        KeybindAPI.getDataFrom(p).unbindEverywhere(WaywardAbilities.DEMON_DEAL.get().getRegistryName());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        AimSystem.setAim(p, null);
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(16), e -> e != p).forEach(Entity::discard);
        START.run("tick 1");
        // Drains queued output so the next test's first take sees only its own messages.
        START.take();
    }

    /**
     * Makes an NPC that does not move, facing yaw 180 (negative z), without adding it; callers
     * decide when it enters the world.
     */
    private static HumanEntity still(double x, double z) {
        HumanEntity npc = WaywardEntities.HUMAN.get().create(START.player().level());
        npc.moveTo(x, 64, z, 180, 0);
        npc.setNoAi(true);
        return npc;
    }

    @Test
    void anNpcComingIntoViewBringsItsMissingLimbToTheWatchersClient() {
        // Placed 1000 blocks away so no client tracks it when the limb is lost.
        HumanEntity npc = still(1000.5, 1000.5); // far off while it loses the arm: nobody watches
        BodyParts.removeLimb(npc, BodyPart.LEFT_ARM);
        START.take();
        // The client was never sent the loss, so it has no record of it.
        assertFalse(ClientBodyParts.removed(npc.getId(), BodyPart.LEFT_ARM));
        npc.moveTo(0.5, 64, 3.5, 180, 0);
        // Added near the player, the client starts tracking it and must be sent the limb state
        // then, since the loss happened earlier.
        START.player().level().addFreshEntity(npc);
        START.take();
        assertTrue(ClientBodyParts.removed(npc.getId(), BodyPart.LEFT_ARM));
    }

    @Test
    void aProjectingPlayerComingIntoViewShowsProjectingUntilTheWatcherLogsOut() {
        // Another player whose soul is out (its saved flag) and whose client is not this one.
        FakePlayer other = FakePlayerFactory.get(START.player().serverLevel(), new GameProfile(UUID.nameUUIDFromBytes("Wanderer".getBytes()), "Wanderer"));
        // The flag is set before the entity is added, so it has to go out when tracking starts,
        // not on a later change.
        other.getPersistentData().putBoolean("waywardcraft:astral_projecting", true);
        other.moveTo(2.5, 64, 2.5, 0, 0);
        try {
            START.player().level().addFreshEntity(other);
            START.take();
            assertTrue(ClientAstralState.isProjecting(other.getUUID()));
            other.discard(); // it goes; the client keeps what it last heard until it leaves the world
            START.run("tick 1");
            // The relog drops the client's astral records; MC.player being set again shows the
            // client came back into the world.
            START.run("relog");
            assertNotNull(MC.player);
            assertFalse(ClientAstralState.isProjecting(other.getUUID()));
        } finally {
            // Discarding a second time is harmless and covers an assertion failing before the
            // first discard.
            other.discard();
        }
    }

    @Test
    void holdingTheAimKeyHoldsTheCameraAndAnAttackSpendsTheChosenPart() {
        KeyMapping aim = KeyMapping.get("key.waywardcraft.aim_bodypart");
        float yaw = START.player().getYRot();
        // Held down, the key must keep the mouse from turning the camera.
        aim.setDown(true);
        START.run("tick 1");
        // The first draw's strings are thrown away; the call only renders the layer once.
        drawn("aim"); // the marker starts on the torso
        MC.mouseHandler.setPosition(MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
        START.run("tick 1");
        // After a 100-pixel move with the key held, yaw is unchanged within 1e-4.
        assertEquals(yaw, MC.player.getYRot(), 1e-4);
        aim.setDown(false);
        START.run("tick 1");
        // After the key is released, the layer shows the torso pick even though the mouse moved
        // while the key was held.
        assertEquals(List.of("\u25ce Torso"), drawn("aim"));
        // Let go, the mouse turns the camera again: 100 pixels at the default sensitivity are 15 degrees.
        MC.mouseHandler.setPosition(MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
        START.run("tick 1");
        assertEquals(yaw + 15, MC.player.getYRot(), 1e-3);
        // A click of the attack key on the NPC under the crosshair spends the pick.
        HumanEntity target = WaywardEntities.HUMAN.get().create(MC.level);
        // Created on the client level only, two blocks along +z from the player.
        target.moveTo(MC.player.getX(), MC.player.getY(), MC.player.getZ() + 2, 0, 0);
        MC.level.addEntity(target);
        // The hit result is set directly instead of ray-traced, so the attack lands on the target
        // whatever the camera is facing.
        MC.hitResult = new EntityHitResult(target);
        START.run("press key.attack");
        // The attack used up the pick, so the aim layer now draws nothing.
        assertEquals(List.of(), drawn("aim"));
        MC.level.removeEntity(target);
    }

    @Test
    void theDueTimeADemonTypesReachesTheServerOnceTypingStops() {
        ServerPlayer p = START.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.CROSSROADS_DEMON.get(), false);
        // Slot 0 is the one the key active_1 fires.
        KeybindAPI.getDataFrom(p).bind(0, WaywardAbilities.DEMON_DEAL.get().getRegistryName());
        HumanEntity seller = still(0.5, 3.5);
        // The deal screen opens only for a seller whose willing byte is 1.
        seller.getPersistentData().putByte(DealSystem.KEY_WILLING, (byte) 1); // its one roll came up willing
        p.level().addFreshEntity(seller);
        START.run("tick 1");
        List<String> shown = START.run("press key.waywardcraft.active_1");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[A Deal]")), shown::toString);
        START.run("click Next Page");
        EditBox box = (EditBox) MC.screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow();
        MC.screen.mouseClicked(box.getX() + 2, box.getY() + 2, 0);
        // Four backspaces clear up to four characters already in the box before "30" is typed.
        for (int i = 0; i < 4; i++) MC.screen.keyPressed(259, 0, 0);
        MC.screen.charTyped('3', 0);
        MC.screen.charTyped('0', 0);
        START.run("tick 7");
        // Seven ticks after the last key the value has not been sent; one tick later it has, so
        // sending waits for typing to stop for eight ticks.
        assertFalse(START.run("/waywardcraft deals sessions").get(0).contains("due in 30 minutes"));
        START.run("tick 1");
        assertTrue(START.run("/waywardcraft deals sessions").get(0).contains("due in 30 minutes."));
    }

    /** The strings one GUI layer of the mod draws this frame. */
    private static List<String> drawn(String layer) {
        List<String> out = new ArrayList<>();
        // An anonymous GuiGraphics records every string passed to drawString instead of drawing
        // it.
        GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource()) {
            @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { out.add(text); return x; }
        };
        // Posts a new RegisterGuiLayersEvent on the mod bus to collect the registered layers, then
        // renders only the one named waywardcraft:<layer>.
        START.modBus.post(new RegisterGuiLayersEvent()).getLayers().stream()
                .filter(l -> l.name().toString().equals("waywardcraft:" + layer)).forEach(l -> l.layer().render(g, DeltaTracker.ONE));
        return out;
    }
}
