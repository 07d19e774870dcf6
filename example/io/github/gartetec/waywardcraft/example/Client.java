package io.github.gartetec.waywardcraft.example;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player's client in the same process, as in single-player: the Minecraft instance (made before
 * the mods, as the game does), the client loader's registration events, a client level and local
 * player that the mods' client handlers fill from the payloads they are sent, client ticks, key
 * presses and clicks on the shown screen. Nothing is drawn.
 */
final class Client {
    final Minecraft minecraft = new Minecraft();
    private String shown = "";

    /** The client loader's mod-bus events, after the common ones. */
    void postRegistrationEvents(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher renderers = minecraft.getEntityRenderDispatcher();
        renderers.onResourceManagerReload();
        modBus.post(new EntityRenderersEvent.AddLayers(renderers.getRenderers(), renderers.getSkinMap(), renderers.context()));
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new FMLClientSetupEvent());
    }

    /** The client's side of the login: its level and player (same id and place), before the server sends it anything. */
    void join(ServerPlayer player) {
        LocalPlayer local = new LocalPlayer(minecraft, level(player), player.getGameProfile());
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        minecraft.level.addEntity(local);
        ClientPacketListener connection = new ClientPacketListener();
        connection.addPlayer(player.getGameProfile());
        minecraft.setConnection(connection);
        minecraft.player = local;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
    }

    /** The client's side of a logout (its disconnect): LoggingOut, then no player, level or connection. */
    void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        minecraft.setConnection(null);
    }

    /** A fresh client level for the player's dimension, now the shown one. */
    private ClientLevel level(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        minecraft.level = new ClientLevel(level.dimension(), level.registryAccess(), level.dimensionTypeRegistration());
        return minecraft.level;
    }

    /** What the client handles every frame: the payloads it was sent, then the menus the server opened get their screens. */
    void receive(ServerGamePacketListenerImpl connection) {
        minecraft.runAllTasks();
        // The server's slot updates: the local player's inventory mirrors the server player's, in copies.
        if (minecraft.player != null) {
            Inventory from = connection.player.getInventory(), to = minecraft.player.getInventory();
            for (int i = 0; i < from.getContainerSize(); i++) {
                if (!ItemStack.matches(from.getItem(i), to.getItem(i))) to.setItem(i, from.getItem(i).copy());
            }
            to.selected = from.selected;
            // And its effect updates: the local player has the server player's effects.
            LivingEntity serverPlayer = connection.player, local = minecraft.player;
            for (MobEffectInstance e : List.copyOf(serverPlayer.getActiveEffects())) {
                if (!local.hasEffect(e.getEffect())) local.addEffect(new MobEffectInstance(e));
            }
            for (MobEffectInstance e : List.copyOf(local.getActiveEffects())) {
                if (!serverPlayer.hasEffect(e.getEffect())) local.removeEffect(e.getEffect());
            }
        }
        // The server told the client its player died: the death screen shows until the respawn.
        if (minecraft.player != null && connection.player.isDeadOrDying() && !(minecraft.screen instanceof DeathScreen)) {
            minecraft.setScreen(new DeathScreen(null, false));
        }
        for (ServerGamePacketListenerImpl.OpenScreen open : connection.takeOpenedScreens()) open(open.type(), open);
    }

    /** The client's menu, built from the extra data the server wrote, and its screen. */
    private <T extends AbstractContainerMenu> void open(MenuType<T> type, ServerGamePacketListenerImpl.OpenScreen open) {
        if (minecraft.player == null) return;
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()), minecraft.level.registryAccess());
        MenuScreens.open(type, type.create(open.containerId(), minecraft.player.getInventory(), data), minecraft, open.title());
    }

    /** One client tick, after the server's; the local player follows the server's player, into another level too. */
    void tick(ServerGamePacketListenerImpl connection) {
        receive(connection);
        ServerPlayer player = connection.player;
        LocalPlayer local = minecraft.player;
        if (local != null && minecraft.level.dimension() != player.level().dimension()) {
            local.setLevel(level(player));
            minecraft.level.addEntity(local);
        }
        if (local != null) {
            local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            local.setInvisible(player.isInvisible()); // the shared flags the server's entity data sends
            local.tickCount++; // the client level ticks its player
        }
        minecraft.tick();
    }

    /** Holds the key mapping of that name down for one client tick; false when there is none. */
    boolean press(String name, Runnable tick) {
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null) return false;
        mapping.setDown(true);
        tick.run();
        mapping.setDown(false);
        return true;
    }

    /** Clicks the widget of that label on the shown screen; false when there is none. */
    boolean click(String label) {
        Screen screen = minecraft.screen;
        if (screen == null) return false;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(label)) {
                double x = widget.getX() + widget.getWidth() / 2.0;
                double y = widget.getY() + widget.getHeight() / 2.0;
                screen.mouseClicked(x, y, 0);
                screen.mouseReleased(x, y, 0);
                return true;
            }
        }
        return false;
    }

    /** The shown screen's title and widget labels on one line, when the screen changed since the last call; else null. */
    String screenChange() {
        Screen screen = minecraft.screen;
        List<String> parts = new ArrayList<>();
        if (screen != null) {
            parts.add("[" + screen.getTitle().getString() + "]");
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget && widget.visible) parts.add(widget.getMessage().getString());
            }
        }
        String now = screen == null ? "[no screen]" : String.join(" | ", parts);
        if (now.equals(shown) || screen == null && shown.isEmpty()) return null;
        shown = now;
        return now;
    }
}
