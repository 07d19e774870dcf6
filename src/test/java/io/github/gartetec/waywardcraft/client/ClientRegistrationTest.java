/*
 * Boots a client with op rights once for the class and checks what the mod registers on the client
 * side: key mappings, entity and block entity renderers, render layers, HUD layers, menu screens,
 * custom item renderers and an extra model. Registration events are posted on the mod bus, and
 * what they collected is read back. Renderers and layers are then actually drawn into the client's
 * buffers, so a test fails if any drawing call throws. Layer lists are read by reflection because
 * the field is private.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import io.github.gartetec.waywardcraft.client.limb.GraftLayer;
import io.github.gartetec.waywardcraft.client.limb.RemainsItemRenderer;
import io.github.gartetec.waywardcraft.client.render.AngelBladeBEWLR;
import io.github.gartetec.waywardcraft.client.render.AngelWingsLayer;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.ghost.render.GhostRenderLayer;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardMenus;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.junit.jupiter.api.Test;

/** WaywardClient's registrations: keys, renderers for every type, layers, HUD layers, menu screens, item renderers. */
class ClientRegistrationTest {
    /**
     * Static, so every test here shares the booted client and its Minecraft instance.
     */
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    @Test
    void keyMappingsAreRegisteredUnderTheModsCategory() {
        // post returns the event after the handlers have run, so getRegistered holds what the mod
        // added.
        RegisterKeyMappingsEvent event = START.modBus.post(new RegisterKeyMappingsEvent());
        List<String> names = event.getRegistered().stream().map(KeyMapping::getName).toList();
        // The order is asserted too: status menu, the three active slots, then aim.
        assertEquals(List.of("key.waywardcraft.status_menu", "key.waywardcraft.active_1", "key.waywardcraft.active_2",
                "key.waywardcraft.active_3", "key.waywardcraft.aim_bodypart"), names);
        event.getRegistered().forEach(k -> assertEquals("key.categories.waywardcraft", k.getCategory()));
    }

    @Test
    void everyEntityTypeOfTheModHasARendererThatDraws() {
        MultiBufferSource buffers = MC.renderBuffers().bufferSource();
        // Walks the whole entity registry and keeps only types in the waywardcraft namespace, so a
        // newly registered type is covered without editing the test.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!EntityType.getKey(type).getNamespace().equals("waywardcraft")) continue;
            // create can return null, and the next assertion reports that with the type.
            Entity entity = type.create(MC.level);
            assertNotNull(entity, "no entity for " + type);
            entity.moveTo(0.5, 64, 0.5, 0, 0);
            EntityRenderer<Entity> renderer = MC.getEntityRenderDispatcher().getRenderer(entity);
            assertNotNull(renderer, "no renderer for " + EntityType.getKey(type));
            // Yaw 0, partial tick 1 and packed light 0xF000F0, the full-bright value with block
            // and sky light at 15. The test passes if render completes without throwing.
            renderer.render(entity, 0F, 1F, new PoseStack(), buffers, 0xF000F0);
        }
    }

    @Test
    void blockEntitiesWithALookHaveRenderersThatDraw() {
        // Only these three block entity types are drawn here.
        for (BlockEntityType<?> type : List.of(WaywardBlockEntities.FLESH.get(), WaywardBlockEntities.MAGIC_CIRCLE.get(),
                WaywardBlockEntities.HELL_PORTAL.get())) {
            // Placed at y 64 with the default state of the first block the type accepts; setLevel
            // then gives it the client level before it is rendered.
            BlockEntity be = type.create(BlockPos.ZERO.above(64), type.getValidBlocks().iterator().next().defaultBlockState());
            be.setLevel(MC.level);
            BlockEntityRenderer<BlockEntity> renderer = MC.getBlockEntityRenderDispatcher().getRenderer(be);
            assertNotNull(renderer, "no renderer for " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
            // Partial tick 1, full-bright light and overlay 0.
            renderer.render(be, 1F, new PoseStack(), MC.renderBuffers().bufferSource(), 0xF000F0, 0);
        }
    }

    @Test
    void playerAndHumanRenderersGetTheModsLayers() throws Exception {
        // Each player skin model has its own renderer, so all of them are checked for the ghost,
        // graft and wing layers, and the message lists what was found.
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            List<Class<?>> layers = layers(MC.getEntityRenderDispatcher().getSkinMap().get(skin));
            assertTrue(layers.containsAll(List.of(GhostRenderLayer.class, GraftLayer.class, AngelWingsLayer.class)), skin + ": " + layers);
        }
        EntityRenderer<?> human = MC.getEntityRenderDispatcher().getRenderers().get(WaywardEntities.HUMAN.get());
        assertTrue(layers(human).contains(GraftLayer.class));
        // The construct draws its own parts: no graft layer on it.
        assertFalse(layers(MC.getEntityRenderDispatcher().getRenderers().get(WaywardEntities.CONSTRUCT.get())).contains(GraftLayer.class));
    }

    /**
     * Reads LivingEntityRenderer's private layers field and maps each layer to its class; a
     * renderer that does not extend LivingEntityRenderer makes get throw.
     */
    private static List<Class<?>> layers(EntityRenderer<?> renderer) throws Exception {
        Field f = LivingEntityRenderer.class.getDeclaredField("layers");
        f.setAccessible(true);
        return ((List<?>) f.get(renderer)).stream().map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    void hudLayersAreRegisteredAndDraw() {
        RegisterGuiLayersEvent event = START.modBus.post(new RegisterGuiLayersEvent());
        List<String> ids = event.getLayers().stream().map(l -> l.name().toString()).toList();
        // Each of the five ids must be present under the mod's namespace.
        for (String id : List.of("astral_chams", "aim", "fae_count", "journal_hud", "flash")) {
            assertTrue(ids.contains("waywardcraft:" + id), ids.toString());
        }
        // flash must be the final entry in the registered layer list.
        assertEquals("waywardcraft:flash", ids.get(ids.size() - 1));
        GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource());
        // Renders every registered layer once with DeltaTracker.ONE; the only requirement is that
        // none of them throws.
        event.getLayers().forEach(l -> l.layer().render(g, DeltaTracker.ONE));
    }

    @Test
    void menuScreensItemRenderersAndSideModelsAreRegistered() {
        assertNotNull(MenuScreens.getConstructor(WaywardMenus.RELAY.get()));
        assertNotNull(MenuScreens.getConstructor(WaywardMenus.CONSTRUCT.get()));
        assertNotNull(MenuScreens.getConstructor(WaywardMenus.BELONGINGS.get()));
        assertInstanceOf(RemainsItemRenderer.class, IClientItemExtensions.of(WaywardItems.REMAINS_ITEM.get()).getCustomRenderer());
        assertInstanceOf(AngelBladeBEWLR.class, IClientItemExtensions.of(WaywardItems.ANGEL_BLADE.get()).getCustomRenderer());
        ModelEvent.RegisterAdditional models = START.modBus.post(new ModelEvent.RegisterAdditional());
        // Only the first additional model is checked, and it must be angel_blade_flat.
        assertEquals("waywardcraft:angel_blade_flat", models.getModels().iterator().next().id().toString());
    }
}
