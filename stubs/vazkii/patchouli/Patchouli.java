// Stand-in for the Patchouli mod's entry point (its @Mod class): only the registrations WaywardCraft looks up.
package vazkii.patchouli;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the book item, patchouli:guide_book, and the book id it carries, the patchouli:book data component; loads the books. */
@Mod(Patchouli.MOD_ID)
public final class Patchouli {
    public static final String MOD_ID = "patchouli";

    private static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    /** Which book a book item opens. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> BOOK_ID =
            COMPONENTS.register("book", () -> DataComponentType.<ResourceLocation>builder()
                    .persistent(ResourceLocation.CODEC).networkSynchronized(ResourceLocation.STREAM_CODEC).build());
    public static final DeferredHolder<Item, Item> BOOK = ITEMS.register("guide_book", () -> new Item(new Item.Properties().stacksTo(1)));

    public Patchouli(IEventBus modBus, ModContainer container) {
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
        vazkii.patchouli.common.book.BookRegistry.INSTANCE.init();
    }
}
