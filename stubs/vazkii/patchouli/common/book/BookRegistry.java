// Stand-in for Patchouli's vazkii.patchouli.common.book.BookRegistry: only what WaywardCraft uses.
package vazkii.patchouli.common.book;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class BookRegistry {
    public static final BookRegistry INSTANCE = new BookRegistry();

    public final Map<ResourceLocation, Book> books = new HashMap<>();

    private BookRegistry() {}
}
