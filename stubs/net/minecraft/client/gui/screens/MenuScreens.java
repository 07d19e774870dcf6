// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: only what WaywardCraft uses.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.jetbrains.annotations.Nullable;

/** Which screen opens for which menu type, as registered through RegisterMenuScreensEvent. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.containsKey(type)) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        SCREENS.put(type, factory);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** Opens the screen for a menu the client already built (the player's containerMenu becomes it). */
    public static <T extends AbstractContainerMenu> boolean open(MenuType<T> type, T menu, Minecraft minecraft, Component title) {
        ScreenConstructor<T, ?> c = getConstructor(type);
        if (c == null || minecraft.player == null) return false;
        Screen screen = c.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
        return true;
    }

    /** Builds the menu from its type (no extra data) and opens its screen, as the game does on an open-screen packet. */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        if (minecraft.player == null) return;
        open(type, type.create(containerId, minecraft.player.getInventory()), minecraft, title);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
