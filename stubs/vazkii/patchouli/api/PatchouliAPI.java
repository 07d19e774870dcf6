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
    }

    /** Keeps the config flags; there is no book GUI to open. */
    private static final class Impl implements IPatchouliAPI {
        private final Map<String, Boolean> flags = new HashMap<>();

        @Override
        public void openBookGUI(ResourceLocation book) {
        }

        @Override
        public void openBookEntry(ResourceLocation book, ResourceLocation entry, int page) {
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
