/*
 * Tests the client side of borrowed shapes and skins on one shared booted game. A shapeshifter
 * binds Shapeshift to slot 1 and presses it while looking at a still human; the client player then
 * carries that entity as its mimic shape. The player's renderer draws that shape in the player's
 * place, copying the player's position and held item, but not in first person. A second press
 * clears the shape. Separately, a werewolf's skin texture switches to the wolf skin only once the
 * server time reaches a full-moon midnight. restore() unbinds the ability, removes nearby humans,
 * resets the race and sets the time back to 1000.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.morph.MimicShapeAccess;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A mimic shape on the client (a shapeshifter's borrowed shape), the shape drawn for the player, the werewolf's wolf-form skin. */
class MimicShapeClientTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    /**
     * Undoes each test's changes on the shared player: camera, held item, the Shapeshift binding
     * in every preset, humans within 16 blocks, race and time of day.
     */
    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.setScreen(null);
        MC.options.setCameraType(CameraType.FIRST_PERSON);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        KeybindAPI.getDataFrom(p).unbindEverywhere(WaywardAbilities.SHAPESHIFT.get().getRegistryName());
        p.serverLevel().getEntitiesOfClass(HumanEntity.class, p.getBoundingBox().inflate(16)).forEach(HumanEntity::discard);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.serverLevel().setDayTime(1000);
        START.run("tick 1");
        START.take();
    }

    @Test
    void shapeshiftKeyPutsTheLookedAtShapeOnTheClientPlayerWhichIsDrawnInItsPlaceAndTakenOffAgain() {
        ServerPlayer p = START.player();
        MonsterUtil.become(p, MonsterKind.SHAPESHIFTER, MonsterTier.NORMAL);
        // Energy is set to 50 before the ability is used, so its use doesn't depend on what the
        // player had left.
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        HumanEntity human = WaywardEntities.HUMAN.get().create(p.level());
        human.moveTo(0.5, 64, 3.5, 180, 0); // in front of the player, who looks south
        // Without AI the human stays where it was placed, in the player's line of sight, until the
        // key is pressed.
        human.setNoAi(true);
        p.level().addFreshEntity(human);
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        START.run("click   " + WaywardAbilities.SHAPESHIFT.get().getName().getString());
        START.run("click Bind Slot 1");
        // Closes the ability screen first, because behind an open screen the slot key does
        // nothing.
        MC.screen.keyPressed(256, 0, 0);
        START.run("tick 1");
        LocalPlayer local = MC.player;
        // The client player is read through MimicShapeAccess; before the key press it holds no
        // shape.
        assertNull(((MimicShapeAccess) local).waywardcraft$getMimicShape());
        START.run("press key.waywardcraft.active_1");
        START.run("tick 1");
        LivingEntity shape = ((MimicShapeAccess) local).waywardcraft$getMimicShape();
        assertNotNull(shape);
        // The shape takes the type of the entity the player was looking at, here the placed human.
        assertEquals(WaywardEntities.HUMAN.get(), shape.getType());
        // Drawn: in first person the own body is skipped; from behind the shape stands in, holding what the player holds.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TORCH));
        // The tick carries the new torch in hand to the client player before rendering.
        START.run("tick 1");
        render(local);
        // In first person the render pass leaves the shape untouched, so its hand is still empty.
        assertTrue(shape.getMainHandItem().isEmpty());
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        render(local);
        assertTrue(shape.getMainHandItem().is(Items.TORCH));
        // Rendering from behind moves the shape onto the player, here checked to within 1e-4 on
        // the x coordinate.
        assertEquals(local.getX(), shape.getX(), 1e-4);
        // Toggled off: the shape is cleared.
        START.run("press key.waywardcraft.active_1");
        START.run("tick 1");
        assertNull(((MimicShapeAccess) local).waywardcraft$getMimicShape());
    }

    @Test
    void aWerewolfWearsTheWolfSkinOnlyOnAFullMoonNight() {
        ServerPlayer p = START.player();
        MonsterUtil.become(p, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
        START.run("tick 1");
        assertNotEquals("waywardcraft:textures/skins/werewolf.png", MC.player.getSkin().texture().toString());
        p.serverLevel().setDayTime(18000); // midnight of day 0, a full moon
        // Two ticks pass before the skin is read, so the new time has reached the client.
        START.run("tick 2");
        assertEquals("waywardcraft:textures/skins/werewolf.png", MC.player.getSkin().texture().toString());
    }

    private static void render(LocalPlayer local) {
        // Renders the client player once through its own renderer with a fresh pose stack; the
        // shape's held item and position are checked after these calls.
        MC.getEntityRenderDispatcher().getRenderer(local)
                .render(local, 0F, 1F, new PoseStack(), MC.renderBuffers().bufferSource(), 0xF000F0);
    }
}
