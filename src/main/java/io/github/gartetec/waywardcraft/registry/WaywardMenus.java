/*
 * Registers three menu types under the waywardcraft namespace through one deferred register. Each
 * supplier builds its type with IMenuTypeExtension.create, so the client rebuilds the menu through
 * the class's fromNetwork factory, using the extra data sent when the menu is opened. No entry
 * exists until register(eventBus) hands the register to the mod event bus.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.construct.ConstructMenu;
import io.github.gartetec.waywardcraft.flesh.BelongingsMenu;
import io.github.gartetec.waywardcraft.storage.RelayMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 所有自定义 MenuType 的集中注册。
 * <p>
 * 用 {@link IMenuTypeExtension} 创建，客户端 factory 从网络数据中读取 menu 数据。
 */
public final class WaywardMenus {

    private WaywardMenus() {}

    /**
     * Entries here are only queued suppliers; the public holders below resolve to real MenuType
     * objects once the menu registry event has run.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "waywardcraft");

    public static final DeferredHolder<MenuType<?>, MenuType<RelayMenu>> RELAY =
            MENUS.register("ender_construct_relay",
                    () -> IMenuTypeExtension.create(RelayMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<ConstructMenu>> CONSTRUCT =
            MENUS.register("construct",
                    () -> IMenuTypeExtension.create(ConstructMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<BelongingsMenu>> BELONGINGS =
            MENUS.register("belongings",
                    () -> IMenuTypeExtension.create(BelongingsMenu::fromNetwork));

    public static void register(IEventBus eventBus) {
        // Must be given the mod event bus during mod construction, before registry events fire;
        // until then RELAY, CONSTRUCT and BELONGINGS stay unbound.
        MENUS.register(eventBus);
    }
}
