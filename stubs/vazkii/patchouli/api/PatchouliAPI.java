// Stand-in for Patchouli's vazkii.patchouli.api.PatchouliAPI: only what WaywardCraft uses.
package vazkii.patchouli.api;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import vazkii.patchouli.common.book.Book;
import vazkii.patchouli.common.book.BookRegistry;

public final class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = new Impl();

    private PatchouliAPI() {}

    public static IPatchouliAPI get() {
        return INSTANCE;
    }

    public interface IPatchouliAPI {
        void openBookGUI(ResourceLocation book);

        void openBookEntry(ResourceLocation book, ResourceLocation entry, int page);

        boolean getConfigFlag(String flag);

        void setConfigFlag(String flag, boolean value);

        /** The book whose GUI is open, or null. */
        ResourceLocation getOpenBookGui();

        /** Closes the open book, as the player does. */
        void closeBookGUI();
    }

    /** Keeps the config flags and the open book; a book, or an entry, opens only when the loaded books hold it. */
    private static final class Impl implements IPatchouliAPI {
        private final Map<String, Boolean> flags = new HashMap<>();
        private ResourceLocation openBook;

        @Override
        public void openBookGUI(ResourceLocation book) {
            if (BookRegistry.INSTANCE.books.containsKey(book)) openBook = book;
        }

        @Override
        public void openBookEntry(ResourceLocation book, ResourceLocation entry, int page) {
            Book b = BookRegistry.INSTANCE.books.get(book);
            if (b != null && b.hasEntry(entry)) openBook = book;
        }

        @Override
        public void closeBookGUI() {
            openBook = null;
        }

        @Override
        public ResourceLocation getOpenBookGui() {
            return openBook;
        }

        @Override
        public boolean getConfigFlag(String flag) {
            return flags.getOrDefault(flag, false);
        }

        @Override
        public void setConfigFlag(String flag, boolean value) {
            flags.put(flag, value);
        }
    }
}
