// Stand-in for Patchouli's vazkii.patchouli.client.book.ClientBookRegistry: only what WaywardCraft uses.
package vazkii.patchouli.client.book;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ClientBookRegistry {
    public static final ClientBookRegistry INSTANCE = new ClientBookRegistry();

    /**
     * Patchouli fills this with its built-in page types; this stub never does.
     */
    public final Map<ResourceLocation, Class<? extends BookPage>> pageTypes = new HashMap<>();

    private ClientBookRegistry() {}
}
