// Stand-in for Patchouli's vazkii.patchouli.api.PatchouliAPI: only what WaywardCraft uses.
package vazkii.patchouli.api;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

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

        /** The book whose GUI was opened last (there is no screen here to close it), or null. */
        ResourceLocation getOpenBookGui();
    }

    /** Keeps the config flags and the book last opened; there is no book GUI to show. */
    private static final class Impl implements IPatchouliAPI {
        private final Map<String, Boolean> flags = new HashMap<>();
        private ResourceLocation openBook;

        @Override
        public void openBookGUI(ResourceLocation book) {
            openBook = book;
        }

        @Override
        public void openBookEntry(ResourceLocation book, ResourceLocation entry, int page) {
            openBook = book;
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
