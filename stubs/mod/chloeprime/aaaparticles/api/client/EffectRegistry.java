// Stand-in for AAA Particles' mod.chloeprime.aaaparticles.api.client.EffectRegistry: only what WaywardCraft uses.
package mod.chloeprime.aaaparticles.api.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Effects by id; with no effect files to read, none is known unless put in. */
public final class EffectRegistry {
    private static final Map<ResourceLocation, EffectHolder> EFFECTS = new HashMap<>();

    private EffectRegistry() {}

    @Nullable
    public static EffectHolder get(ResourceLocation id) {
        return EFFECTS.get(id);
    }
}
