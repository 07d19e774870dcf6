package io.github.gartetec.waywardcraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindData;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.waywardcraft.astral.ClientAstralState;
import io.github.gartetec.waywardcraft.client.build.ProjectionRenderer;
import io.github.gartetec.waywardcraft.client.hud.HudSettings;
import io.github.gartetec.waywardcraft.client.journal.JournalPages;
import io.github.gartetec.waywardcraft.client.limb.GraftLayer;
import io.github.gartetec.waywardcraft.client.limb.LimbRenderHooks;
import io.github.gartetec.waywardcraft.client.limb.RemainsItemRenderer;
import io.github.gartetec.waywardcraft.client.render.AngelBladeBEWLR;
import io.github.gartetec.waywardcraft.client.render.AngelWingsLayer;
import io.github.gartetec.waywardcraft.client.render.AstralChamsRenderer;
import io.github.gartetec.waywardcraft.client.render.BodyRenderer;
import io.github.gartetec.waywardcraft.client.render.ConstructRenderer;
import io.github.gartetec.waywardcraft.client.render.FleshBlockRenderer;
import io.github.gartetec.waywardcraft.client.render.HellHoundRenderer;
import io.github.gartetec.waywardcraft.client.render.HellPortalRenderer;
import io.github.gartetec.waywardcraft.client.render.HumanNpcRenderer;
import io.github.gartetec.waywardcraft.client.render.MagicCircleRenderer;
import io.github.gartetec.waywardcraft.client.render.MonsterLooks;
import io.github.gartetec.waywardcraft.client.render.WingsWorldRenderer;
import io.github.gartetec.waywardcraft.client.screen.BelongingsScreen;
import io.github.gartetec.waywardcraft.client.screen.ConstructScreen;
import io.github.gartetec.waywardcraft.client.screen.HudSettingsScreen;
import io.github.gartetec.waywardcraft.client.storage.RelayScreen;
import io.github.gartetec.waywardcraft.client.vfx.SaltLineVisualHandler;
import io.github.gartetec.waywardcraft.client.vfx.WaywardFX;
import io.github.gartetec.waywardcraft.entity.VengefulGhostEntity;
import io.github.gartetec.waywardcraft.item.ThrownAngelBlade;
import io.github.gartetec.waywardcraft.possession.BodylessParticleHandler;
import io.github.gartetec.waywardcraft.races.ghost.render.GhostParticleHandler;
import io.github.gartetec.waywardcraft.races.ghost.render.GhostRenderLayer;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardMenus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The client start of WaywardCraft: joins every key, renderer, layer, HUD, menu screen and client
 * listener of the mod. {@link #init} is called from the mod constructor on the client dist only.
 *
 * <p>It also draws the Journal HUD, the small book page in a corner of the screen that shows the
 * player's reserves and the three active ability slots; {@link HudSettingsScreen} previews it
 * through {@link #renderHudAt}, {@link #hudWidth} and {@link #hudHeight}.
 *
 * <p>S2C payload handlers are not registered here; WaywardNetwork does that on both sides.
 */
public final class WaywardClient {
    private WaywardClient() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    /** The standalone models AngelBladeBEWLR draws away from the hand and in it. */
    private static final ResourceLocation ANGEL_BLADE_FLAT = id("angel_blade_flat");
    private static final ResourceLocation ANGEL_BLADE_IN_HAND = id("angel_blade_in_hand");

    // GUI layer ids.
    private static final ResourceLocation ASTRAL_CHAMS_LAYER = id("astral_chams");
    private static final ResourceLocation AIM_LAYER = id("aim");
    private static final ResourceLocation FAE_COUNT_LAYER = id("fae_count");
    private static final ResourceLocation JOURNAL_HUD_LAYER = id("journal_hud");
    private static final ResourceLocation FLASH_LAYER = id("flash");

    /** Called once from the mod constructor, client dist only. */
    public static void init(IEventBus modBus) {
        // --- Mod bus -------------------------------------------------------------------------
        modBus.addListener(WaywardKeybinds::registerKeyMappings);
        modBus.addListener(WaywardClient::onRegisterRenderers);
        modBus.addListener(WaywardClient::onAddLayers);
        modBus.addListener(WaywardClient::onRegisterGuiLayers);
        modBus.addListener(WaywardClient::onRegisterMenuScreens);
        modBus.addListener(WaywardClient::onRegisterClientExtensions);
        modBus.addListener(WaywardClient::onRegisterAdditionalModels);
        modBus.addListener(WaywardClient::onClientSetup);

        // --- Game bus: the client handlers that register themselves --------------------------
        WaywardKeybinds.init();
        AbilityKeybindHandler.init();
        AimHud.init();
        FaeCountHud.init();
        FlashOverlay.init();
        DeafClient.init();
        FairyVisuals.init();
        DeathScreenHandler.init();
        SaltLineVisualHandler.init();
        LimbRenderHooks.init();
        ProjectionRenderer.init();
        GhostParticleHandler.init();
        BodylessParticleHandler.init();

        // --- Game bus: hooks with no init of their own ---------------------------------------
        NeoForge.EVENT_BUS.addListener(WaywardFX::onClientTick);
        NeoForge.EVENT_BUS.addListener(WingsWorldRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(AstralChamsRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(FleshBlockRenderer::onHighlight);
        NeoForge.EVENT_BUS.addListener(WaywardClient::onLoggingIn);
        NeoForge.EVENT_BUS.addListener(WaywardClient::onLoggingOut);
    }

    // =========================================================================================
    //  Mod-bus registration
    // =========================================================================================

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WaywardEntities.HELL_HOUND.get(), HellHoundRenderer::new);
        event.registerEntityRenderer(WaywardEntities.BODY.get(), BodyRenderer::new);
        event.registerEntityRenderer(WaywardEntities.CONSTRUCT.get(), ConstructRenderer::new);
        // HUMANS lists every human type the registry declares.
        for (var human : WaywardEntities.HUMANS) {
            event.registerEntityRenderer(human.get(), HumanNpcRenderer::new);
        }
        // The three types with no renderer class of their own.
        event.registerEntityRenderer(WaywardEntities.VENGEFUL_GHOST.get(), VengefulGhostRenderer::new);
        event.registerEntityRenderer(WaywardEntities.THROWN_ANGEL_BLADE.get(), ThrownAngelBladeRenderer::new);
        // The orb's look is the looped Effekseer effect the entity plays on its trackers.
        event.registerEntityRenderer(WaywardEntities.ENERGY_ORB.get(), NoopRenderer::new);

        event.registerBlockEntityRenderer(WaywardBlockEntities.FLESH.get(), FleshBlockRenderer::new);
        event.registerBlockEntityRenderer(WaywardBlockEntities.MAGIC_CIRCLE.get(), MagicCircleRenderer::new);
        event.registerBlockEntityRenderer(WaywardBlockEntities.HELL_PORTAL.get(), HellPortalRenderer::new);
    }

    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Both player skins (wide and slim).
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                player.addLayer(new GhostRenderLayer(player));
                player.addLayer(new GraftLayer<>(player));
                player.addLayer(new AngelWingsLayer(player));
                // Monster looks follow the entity's kind, players included (a banshee player loses
                // her legs the same way in PlayerRendererMimicMixin). Demon eyes stay off players:
                // they would give away a demon who has not revealed himself.
                player.addLayer(new MonsterLooks.TattooLayer<>(player));
            }
        }
        // Every other humanoid renderer gets the graft layer, because LimbRenderHooks hides
        // grafted and rotting limbs on any HumanoidModel and expects GraftLayer to redraw them.
        // The construct draws its own parts.
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(type);
            if (renderer instanceof LivingEntityRenderer<?, ?> living
                    && !(renderer instanceof ConstructRenderer)
                    && living.getModel() instanceof HumanoidModel<?>) {
                addGraftLayer(living);
            }
        }
    }

    /** The renderer's model was checked to be a HumanoidModel, which is all GraftLayer needs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addGraftLayer(LivingEntityRenderer renderer) {
        renderer.addLayer(new GraftLayer(renderer));
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Low, so its dimming goes under the crosshair and the hotbar.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, ASTRAL_CHAMS_LAYER,
                (g, delta) -> AstralChamsRenderer.renderHud(g));
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, AIM_LAYER, (g, delta) -> AimHud.render(g));
        event.registerAbove(AIM_LAYER, FAE_COUNT_LAYER, (g, delta) -> FaeCountHud.render(g));
        // Under the chat, so chat lines stay readable over the page.
        event.registerBelow(VanillaGuiLayers.CHAT, JOURNAL_HUD_LAYER, (g, delta) -> renderHud(g));
        // The flash whites out everything.
        event.registerAboveAll(FLASH_LAYER,
                (g, delta) -> FlashOverlay.render(g, delta.getGameTimeDeltaPartialTick(false)));
    }

    private static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(WaywardMenus.RELAY.get(), RelayScreen::new);
        event.register(WaywardMenus.CONSTRUCT.get(), ConstructScreen::new);
        event.register(WaywardMenus.BELONGINGS.get(), BelongingsScreen::new);
    }

    private static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // Both renderers are made on first use: they reach Minecraft's item and block-entity
        // renderers, which do not exist yet while extensions are registered.
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new RemainsItemRenderer();
                return renderer;
            }
        }, WaywardItems.REMAINS_ITEM.get());
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    Minecraft mc = Minecraft.getInstance();
                    renderer = new AngelBladeBEWLR(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels());
                }
                return renderer;
            }
        }, WaywardItems.ANGEL_BLADE.get());
    }

    private static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Side-loaded models must use the standalone variant.
        event.register(ModelResourceLocation.standalone(ANGEL_BLADE_FLAT));
        event.register(ModelResourceLocation.standalone(ANGEL_BLADE_IN_HAND));
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // JournalPages is only touched when Patchouli is there, so its Patchouli classes are
        // never loaded without it.
        if (ModList.get().isLoaded("patchouli")) {
            event.enqueueWork(JournalPages::register);
        }
    }

    // =========================================================================================
    //  Game-bus hooks
    // =========================================================================================

    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Resources are loaded by now; does nothing without AAA Particles.
        WaywardFX.preloadAll();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing of the last world's astral flags or effect loops may carry into the next.
        ClientAstralState.clear();
        WaywardFX.clear();
    }

    // =========================================================================================
    //  Renderers for the entity types that have no class of their own
    // =========================================================================================

    /**
     * A vengeful ghost: the person it was, in their variant skin, drawn see-through and pale. While
     * it hides it is invisible and so not drawn at all (spectators see it faintly, as usual).
     */
    private static final class VengefulGhostRenderer
            extends HumanoidMobRenderer<VengefulGhostEntity, PlayerModel<VengefulGhostEntity>> {
        private final PlayerModel<VengefulGhostEntity> wideModel;
        private final PlayerModel<VengefulGhostEntity> slimModel;

        VengefulGhostRenderer(EntityRendererProvider.Context context) {
            super(context, new GhostModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.0f);
            this.wideModel = this.model;
            this.slimModel = new GhostModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }

        @Override
        public void render(VengefulGhostEntity ghost, float entityYaw, float partialTick, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            this.model = ghost.isSlim() ? slimModel : wideModel;
            super.render(ghost, entityYaw, partialTick, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(VengefulGhostEntity ghost) {
            // The same skins the living humans wear.
            return HumanNpcRenderer.texture(ghost.getVariant(), ghost.isSlim());
        }

        @Override
        @Nullable
        protected RenderType getRenderType(VengefulGhostEntity ghost, boolean bodyVisible, boolean translucent,
                                           boolean glowing) {
            if (bodyVisible || translucent) return RenderType.entityTranslucent(getTextureLocation(ghost));
            return super.getRenderType(ghost, bodyVisible, translucent, glowing);
        }
    }

    /** A player model that tints everything it draws pale blue and partly transparent. */
    private static final class GhostModel extends PlayerModel<VengefulGhostEntity> {
        /** ARGB: about 60% opaque, pale blue. */
        private static final int TINT = 0x99C8DCFF;

        GhostModel(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            super.renderToBuffer(pose, buffer, light, overlay, multiply(color, TINT));
        }

        private static int multiply(int a, int b) {
            int alpha = ((a >>> 24) * (b >>> 24)) / 255;
            int red = (((a >> 16) & 0xFF) * ((b >> 16) & 0xFF)) / 255;
            int green = (((a >> 8) & 0xFF) * ((b >> 8) & 0xFF)) / 255;
            int blue = ((a & 0xFF) * (b & 0xFF)) / 255;
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
    }

    /**
     * A thrown angel blade: the blade item, turned along its flight like a thrown trident, point
     * first.
     */
    private static final class ThrownAngelBladeRenderer extends EntityRenderer<ThrownAngelBlade> {
        private final ItemRenderer itemRenderer;
        private ItemStack blade;

        ThrownAngelBladeRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.itemRenderer = context.getItemRenderer();
        }

        @Override
        public void render(ThrownAngelBlade entity, float entityYaw, float partialTick, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            if (blade == null) blade = new ItemStack(WaywardItems.ANGEL_BLADE.get());
            pose.pushPose();
            // As for arrows and tridents: local +x ends up along the flight direction.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0f));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
            // An item sprite points up and to the right; turn that point onto +x.
            pose.mulPose(Axis.ZP.rotationDegrees(-45.0f));
            itemRenderer.renderStatic(blade, ItemDisplayContext.GROUND, light, OverlayTexture.NO_OVERLAY,
                    pose, buffers, entity.level(), entity.getId());
            pose.popPose();
            super.render(entity, entityYaw, partialTick, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(ThrownAngelBlade entity) {
            return InventoryMenu.BLOCK_ATLAS;
        }
    }

    // =========================================================================================
    //  Journal HUD
    // =========================================================================================

    /** The vanilla book page the HUD is drawn on; the page is the texture's top-left 192x192. */
    private static final ResourceLocation BOOK = ResourceLocation.withDefaultNamespace("textures/gui/book.png");
    /** Unscaled size of the page. HudSettingsScreen's drag box assumes the same 192. */
    private static final int PAGE = 192;
    /** The written area of the book page, as in the vanilla book screen. */
    private static final int TEXT_LEFT = 36;
    private static final int TEXT_TOP = 18;
    private static final int TEXT_WIDTH = 114;
    /** Text is drawn larger than the page so it stays readable at the usual HUD scale. */
    private static final float TEXT_SCALE = 1.25f;
    private static final int LINE = 12;

    private static final int INK = 0x000000;
    private static final int FADED_INK = 0x5A4A3A;
    private static final int BAR_BACK = 0x40000000;
    private static final int ENERGY_COLOUR = 0x3A6EA5;
    private static final int GRACE_COLOUR = 0xC9A227;
    private static final int SOUL_COLOUR = 0x6A4C93;

    /** The GUI layer: the page at its saved place, when shown. */
    private static void renderHud(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudSettings.enabled() || mc.player == null || mc.options.hideGui) return;
        // Keep the corner clear for the debug screen, and leave the settings screen its own preview.
        if (mc.getDebugOverlay().showDebugScreen() || mc.screen instanceof HudSettingsScreen) return;
        renderHudAt(g, HudSettings.x(), HudSettings.y(), 1f);
    }

    /** The HUD's scaled width in GUI pixels. */
    public static int hudWidth() {
        return (int) (PAGE * HudSettings.scale());
    }

    /** The HUD's scaled height in GUI pixels. */
    public static int hudHeight() {
        return (int) (PAGE * HudSettings.scale());
    }

    /**
     * Draws the Journal HUD with its top-left corner at (x, y), at {@link HudSettings#scale()}:
     * the player's reserves and the three active slots with their keys.
     *
     * @param alpha opacity from 0 to 1; HudSettingsScreen shows a hidden HUD at 0.4
     */
    public static void renderHudAt(GuiGraphics g, int x, int y, float alpha) {
        if (alpha <= 0f) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float scale = HudSettings.scale();

        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(scale, scale, 1f);

        RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, alpha);
        g.blit(BOOK, 0, 0, 0, 0, PAGE, PAGE);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        g.pose().pushPose();
        g.pose().translate(TEXT_LEFT, TEXT_TOP, 0f);
        g.pose().scale(TEXT_SCALE, TEXT_SCALE, 1f);
        int width = (int) (TEXT_WIDTH / TEXT_SCALE);
        int row = 0;

        String title = "Journal";
        g.drawString(font, title, (width - font.width(title)) / 2, row, argb(alpha, INK), false);
        row += LINE + 2;

        LocalPlayer player = mc.player;
        if (player != null) {
            row = reserve(g, font, "Energy", EnergyAPI.getEnergy(player), EnergyAPI.getMaxEnergy(player),
                    ENERGY_COLOUR, row, width, alpha);
            if (GraceAPI.getMaxGrace(player) > 0) {
                row = reserve(g, font, "Grace", GraceAPI.getGrace(player), GraceAPI.getMaxGrace(player),
                        GRACE_COLOUR, row, width, alpha);
            }
            if (SoulAPI.getMaxSoul(player) > 0) {
                row = reserve(g, font, "Soul", SoulAPI.getSoul(player), SoulAPI.getMaxSoul(player),
                        SOUL_COLOUR, row, width, alpha);
            }
        }

        row += 4;
        KeybindData binds = player == null ? null : KeybindAPI.getDataFrom(player);
        if (binds != null) {
            // Presets are 0-based.
            g.drawString(font, "Preset " + (binds.getActivePreset() + 1), 0, row, argb(alpha, FADED_INK), false);
            row += LINE;
        }
        for (int slot = 0; slot < WaywardKeybinds.ACTIVE_SLOTS.length; slot++) {
            String key = WaywardKeybinds.ACTIVE_SLOTS[slot].getTranslatedKeyMessage().getString();
            ResourceLocation bound = binds == null ? null : binds.getSlotAbility(slot);
            String line = "[" + key + "] " + (bound == null ? "\u2014" : abilityName(bound));
            g.drawString(font, font.plainSubstrByWidth(line, width), 0, row,
                    argb(alpha, bound == null ? FADED_INK : INK), false);
            row += LINE;
        }

        g.pose().popPose();
        g.pose().popPose();
    }

    /** One reserve: "Name  value / max" and a thin bar under it. Returns the next row. */
    private static int reserve(GuiGraphics g, Font font, String name, double value, double max, int colour,
                               int row, int width, float alpha) {
        String amount = (int) value + " / " + (int) max;
        g.drawString(font, name, 0, row, argb(alpha, INK), false);
        g.drawString(font, amount, width - font.width(amount), row, argb(alpha, INK), false);
        int barTop = row + font.lineHeight;
        float part = max > 0 ? (float) Mth.clamp(value / max, 0.0, 1.0) : 0f;
        g.fill(0, barTop, width, barTop + 2, withAlpha(BAR_BACK, alpha));
        g.fill(0, barTop, Math.round(width * part), barTop + 2, argb(alpha, colour));
        return row + LINE + 3;
    }

    private static String abilityName(ResourceLocation id) {
        SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(id);
        if (ability != null && ability.getName() != null) return ability.getName().getString();
        return id.getPath();
    }

    /** An opaque RGB colour at the given opacity. Font treats an alpha byte under 4 as opaque. */
    private static int argb(float alpha, int rgb) {
        int a = Math.max(4, Math.round(Mth.clamp(alpha, 0f, 1f) * 255f));
        return a << 24 | (rgb & 0xFFFFFF);
    }

    /** An ARGB colour with its own alpha multiplied by the given opacity. */
    private static int withAlpha(int argb, float alpha) {
        int a = Math.round((argb >>> 24) * Mth.clamp(alpha, 0f, 1f));
        return a << 24 | (argb & 0xFFFFFF);
    }
}
