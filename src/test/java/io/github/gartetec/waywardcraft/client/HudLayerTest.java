/*
 * Renders the mod's GUI layers by name into a GuiGraphics that records text and fills, then checks
 * what they draw. The tests cover the journal HUD with its reserves and slots, and its settings
 * screen, which moves, shrinks and hides the HUD and writes a config file. They also cover
 * Photokinesis's white flash and blur, astral perception's dim overlay and green marks after a
 * hand-made level pass, the body-part aim marker until a Stitching cast spends it, and the fae
 * counting prompt. The game boots once into a fresh temporary folder, and restore resets HUD
 * settings, keybinds, nearby entities and health between tests.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.client.hud.HudSettings;
import io.github.gartetec.waywardcraft.client.screen.HudSettingsScreen;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import net.minecraft.client.KeyMapping;
import net.minecraft.nbt.CompoundTag;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the HUD layers draw: the Journal HUD page and its settings screen, the flash with its blur, astral chams, the chosen aim until the server clears it, the fae count. */
class HudLayerTest {
    /**
     * A new temporary folder per run, so the config file read later can only have been written by
     * this test.
     */
    static final Path GAME = gameDir(); // a fresh game folder: no config/ yet
    static final Start START = Start.boot("--client", "--op", "--gameDir", GAME.toString());
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    static Path gameDir() {
        // Wraps the checked IOException, since a static initialiser cannot throw one.
        try { return Files.createTempDirectory("waywardcraft-game"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.setScreen(null);
        // Back to (2, 2), shown, at 60% size, the values the settings test starts from.
        HudSettings.set(2, 2, true, 0.6F);
        KeybindAPI.getDataFrom(p).unbindEverywhere(WaywardAbilities.ASTRAL_PROJECTION.get().getRegistryName());
        KeybindAPI.getDataFrom(p).unbindEverywhere(WaywardAbilities.ASTRAL_PERCEPTION.get().getRegistryName());
        // Removes the client-only humans the astral test adds straight into the client level.
        MC.level.getEntitiesOfClass(HumanEntity.class, MC.player.getBoundingBox().inflate(16)).forEach(MC.level::removeEntity);
        // Discards every server entity within 16 blocks except players: angels, throwers, dropped
        // items.
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(16), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        p.setHealth(p.getMaxHealth());
        START.run("tick 60");
    }

    /** The strings and fills one GUI layer of the mod draws this frame. */
    static List<String> drawn(String layer) {
        List<String> out = new ArrayList<>();
        GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource()) {
            // Records only the text; returning x stands in place of the width the host would
            // return.
            @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { out.add(text); return x; }
            @Override public void drawCenteredString(Font font, Component text, int x, int y, int color) { out.add(text.getString()); }
            // A fill is recorded as its corners and colour in hex, as in "fill 0,0,W,H ffffffff"
            // for a full-screen opaque white.
            @Override public void fill(int x0, int y0, int x1, int y1, int color) { out.add("fill " + x0 + "," + y0 + "," + x1 + "," + y1 + " " + Integer.toHexString(color)); }
        };
        // A fresh RegisterGuiLayersEvent on the mod bus collects the registered layers; the one
        // named waywardcraft:<layer> is rendered for one frame.
        START.modBus.post(new RegisterGuiLayersEvent()).getLayers().stream()
                .filter(l -> l.name().toString().equals("waywardcraft:" + layer)).forEach(l -> l.layer().render(g, DeltaTracker.ONE));
        return out;
    }

    @Test
    void journalHudShowsTheReservesAndSlotsAndItsSettingsScreenMovesResizesAndHidesIt() throws Exception {
        // The default page: the Journal heading, the Energy line, Preset 1, and the unbound slot
        // shown as "[Z] —".
        List<String> page = drawn("journal_hud");
        assertEquals("Journal", page.get(0));
        assertTrue(page.contains("Energy") && page.contains("Preset 1") && page.contains("[Z] \u2014"), page.toString());
        // A bound slot names its ability.
        io.github.gartetec.supernaturalcore.ability.api.AbilityAPI.getAbilitiesFrom(START.player()).learnAbility(WaywardAbilities.ASTRAL_PROJECTION.get());
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        START.run("click   " + WaywardAbilities.ASTRAL_PROJECTION.get().getName().getString());
        START.run("click Bind Slot 2");
        MC.setScreen(null);
        START.run("tick 1");
        List<String> bound = drawn("journal_hud");
        // The expected label is clipped to 91 wide by the client font, matching what the HUD drew.
        assertTrue(bound.contains(MC.font.plainSubstrByWidth("[X] Astral Projection", 91)), bound.toString());
        // The settings screen (the journal's "Journal HUD..." button): hide, shrink, drag, Done.
        MC.setScreen(new HudSettingsScreen());
        // take returns the lines shown when the screen opened, listing every button and the 60%
        // size.
        assertEquals(List.of("[HUD Settings] | Journal HUD: shown | Reset | - | Size: 60% | + | Done"), START.take());
        // While the settings screen is open, the HUD layer itself draws nothing.
        assertEquals(List.of(), drawn("journal_hud")); // the screen shows its own preview
        START.run("click Journal HUD: shown");
        // One press of "-" lowers the size by 5 points, from 60% to 55%.
        START.run("click -");
        // Press at (10, 10), drag to (60, 40) by (50, 30), release: the page moves from (2, 2) to
        // (52, 32).
        MC.screen.mouseClicked(10, 10, 0); // on the page, at (2, 2)
        MC.screen.mouseDragged(60, 40, 0, 50, 30);
        MC.screen.mouseReleased(60, 40, 0);
        assertEquals(List.of("[no screen]"), START.run("click Done"));
        // Rounding scale * 100 keeps the float's tiny error out of the comparison with 55.
        assertEquals(List.of(52, 32, 55), List.of(HudSettings.x(), HudSettings.y(), Math.round(HudSettings.scale() * 100)));
        assertFalse(HudSettings.enabled());
        // Done writes the new position and hidden flag to config/waywardcraft-hud.json in the game
        // folder.
        var saved = com.google.gson.JsonParser.parseString(Files.readString(GAME.resolve("config/waywardcraft-hud.json"))).getAsJsonObject();
        assertEquals(List.of(52, 32, false), List.of(saved.get("x").getAsInt(), saved.get("y").getAsInt(), saved.get("enabled").getAsBoolean()));
        assertEquals(List.of(), drawn("journal_hud"));
        // Closed without Done, the changes are dropped.
        MC.setScreen(new HudSettingsScreen());
        // Reset and the shown toggle are clicked but not kept, as the asserts after the screen is
        // closed show.
        START.run("click Reset");
        START.run("click Journal HUD: hidden");
        MC.screen.keyPressed(256, 0, 0);
        assertEquals(List.of(52, 32), List.of(HudSettings.x(), HudSettings.y()));
        assertFalse(HudSettings.enabled());
    }

    @Test
    void caughtInPhotokinesisTheScreenFlashesWhiteAndBlursForTheFirstPart() {
        ServerPlayer p = START.player();
        // The angel stands four blocks south, turned to face the player, with no AI, so only the
        // cast below acts.
        var angel = WaywardEntities.HUMAN_ANGEL.get().create(p.level());
        angel.moveTo(0.5, 64, 4.5, 180, 0);
        angel.setNoAi(true);
        p.level().addFreshEntity(angel);
        START.run("tick 1");
        assertEquals(List.of(), drawn("flash"));
        SpellAPI.cast(angel, SpellAPI.getSpell(ResourceLocation.parse("waywardcraft:photokinesis")), null, null, List.of()); // as its fight does
        START.run("tick 1");
        // The first part of the flash puts the blur post effect on the game renderer.
        assertEquals("minecraft:shaders/post/blur.json", MC.gameRenderer.currentEffect().getName());
        String full = "fill 0,0," + MC.getWindow().getGuiScaledWidth() + "," + MC.getWindow().getGuiScaledHeight() + " ";
        // A single full-screen opaque white fill.
        assertEquals(List.of(full + "ffffffff"), drawn("flash"));
        START.run("tick 40"); // 40% of the 100 ticks: the blur ends, the white fades on
        assertNull(MC.gameRenderer.currentEffect());
        List<String> fading = drawn("flash");
        // Still one full-screen fill, but with a lower alpha than ff.
        assertTrue(fading.size() == 1 && fading.get(0).startsWith(full) && !fading.get(0).endsWith("ffffffff"), fading.toString());
        // With the 40 ticks before it, 100 ticks have passed, and nothing is drawn.
        START.run("tick 60");
        assertEquals(List.of(), drawn("flash"));
    }

    @Test
    void astralPerceptionDimsTheScreenAndMarksEachLivingBodyInGreen() {
        io.github.gartetec.supernaturalcore.ability.api.AbilityAPI.getAbilitiesFrom(START.player()).learnAbility(WaywardAbilities.ASTRAL_PERCEPTION.get());
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        START.run("click   " + WaywardAbilities.ASTRAL_PERCEPTION.get().getName().getString());
        START.run("click Bind Slot 3");
        MC.setScreen(null);
        // A body the client sees, north of the player, straight ahead of a camera that looks along -z.
        HumanEntity body = WaywardEntities.HUMAN.get().create(MC.level);
        body.moveTo(MC.player.getX(), MC.player.getY(), MC.player.getZ() - 4, 0, 0);
        MC.level.addEntity(body);
        // The level pass comes before the layer is drawn, since the marks follow what that pass
        // saw.
        renderLevel();
        assertEquals(List.of(), drawn("astral_chams"));
        START.run("press key.waywardcraft.active_3");
        START.run("tick 1");
        renderLevel();
        List<String> chams = drawn("astral_chams");
        // The first draw dims the whole screen with a fill whose colour is 33000000.
        assertEquals("fill 0,0," + MC.getWindow().getGuiScaledWidth() + "," + MC.getWindow().getGuiScaledHeight() + " 33000000", chams.get(0));
        assertTrue(chams.stream().anyMatch(d -> d.endsWith(" a059ff72")), chams.toString()); // the green disc
        // A second press turns perception off, and the layer draws nothing again.
        START.run("press key.waywardcraft.active_3");
        START.run("tick 1");
        renderLevel();
        assertEquals(List.of(), drawn("astral_chams"));
    }

    @Test
    void theChosenAimShowsUnderTheCrosshairUntilTheServerSpendsIt() {
        ServerPlayer p = START.player();
        // A snapshot of the player's body parts, put back in the finally block after the arm is
        // cut.
        CompoundTag whole = BodyParts.snapshot(p);
        KeyMapping aim = KeyMapping.get("key.waywardcraft.aim_bodypart");
        // The aim key is held across a tick, as a player holding it would.
        aim.setDown(true);
        START.run("tick 1");
        // Rendering the layer with the key held lets it draw the marker before the mouse moves.
        drawn("aim"); // the marker starts on the torso
        // Moves the mouse 52 pixels to the right, with no vertical change.
        MC.mouseHandler.setPosition(MC.mouseHandler.xpos() + 52, MC.mouseHandler.ypos()); // onto the left arm
        drawn("aim");
        aim.setDown(false);
        START.run("tick 1");
        // On release, the chosen part stays shown under the crosshair.
        assertEquals(List.of("\u25ce Left Arm"), drawn("aim"));
        // Stitching spoken crouching cuts the aimed arm off and spends the aim.
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        p.setShiftKeyDown(true);
        try {
            assertTrue(START.run("/waywardcraft spell stitching").contains("You cut your own left arm off."));
            START.run("tick 1");
            assertEquals(List.of(), drawn("aim"));
        } finally {
            p.setShiftKeyDown(false);
            BodyParts.restore(p, whole);
        }
    }

    @Test
    void aFairyCountingSeesTheCountAndTheKeyToPressUntilEveryGrainIsCounted() {
        ServerPlayer p = START.player();
        MonsterUtil.become(p, MonsterKind.WICKED_WITCH, MonsterTier.NORMAL);
        Entity thrower = WaywardEntities.HUMAN.get().create(p.level());
        thrower.moveTo(3.5, 64, 3.5, 0, 0);
        p.level().addFreshEntity(thrower);
        ItemEntity dust = new ItemEntity(p.level(), 0.5, 64, 3.5, new ItemStack(Items.GLOWSTONE_DUST, 1));
        dust.setThrower(thrower);
        // The dust's thrower is the human, not the player.
        p.level().addFreshEntity(dust); // in front of the player, who looks south: four grains
        START.run("tick 1");
        String[] keys = {"W", "A", "S", "D"}, names = {"key.forward", "key.left", "key.back", "key.right"};
        // The prompt is an index 0 to 3 into both keys and names, read from the player's
        // persistent data.
        int prompt = p.getPersistentData().getInt("waywardcraft:fae_prompt");
        assertEquals(List.of("Counting... 0 / 4", "[" + keys[prompt] + "]"), drawn("fae_count"));
        START.run("press " + names[prompt]);
        prompt = p.getPersistentData().getInt("waywardcraft:fae_prompt");
        assertEquals(List.of("Counting... 1 / 4", "[" + keys[prompt] + "]"), drawn("fae_count"));
        // (prompt + 1) % 4 always names a different key, e.g. prompt 3 gives 0; the count drops
        // back to 0 and the prompt stays.
        START.run("press " + names[(prompt + 1) % 4]); // the wrong key loses a grain
        assertEquals(List.of("Counting... 0 / 4", "[" + keys[prompt] + "]"), drawn("fae_count"));
        // The prompt is read again before each of the four presses, since it can change after
        // every correct one.
        for (int i = 0; i < 4; i++) START.run("press " + names[p.getPersistentData().getInt("waywardcraft:fae_prompt")]);
        START.run("tick 1");
        assertEquals(List.of(), drawn("fae_count"));
        // Makes the player Human again; restore does not reset the race.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
    }

    /** The host's level pass after the entities: a camera at the player's eyes looking along -z. */
    private static void renderLevel() {
        Camera camera = new Camera();
        camera.setup(MC.player, 1F);
        // The aspect ratio comes from the GUI-scaled size, e.g. 427 by 240 gives about 1.78.
        float aspect = MC.getWindow().getGuiScaledWidth() / (float) MC.getWindow().getGuiScaledHeight();
        // An identity pose and model matrix with a 70-degree perspective, near 0.05 and far 1000,
        // at the AFTER_ENTITIES stage.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, null, new PoseStack(), new Matrix4f(),
                new Matrix4f().perspective((float) Math.toRadians(70), aspect, 0.05F, 1000F), 0, DeltaTracker.ONE, camera, new Frustum()));
    }
}
