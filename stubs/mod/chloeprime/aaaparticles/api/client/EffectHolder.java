// Stand-in for AAA Particles' mod.chloeprime.aaaparticles.api.client.EffectHolder: only what WaywardCraft uses.
package mod.chloeprime.aaaparticles.api.client;

import java.util.Optional;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;

/** An effect loaded on first use. */
public class EffectHolder {
    private final Supplier<EffectDefinition> loader;
    @Nullable private EffectDefinition definition;

    public EffectHolder(Supplier<EffectDefinition> loader) {
        this.loader = loader;
    }

    public boolean isPresent() {
        return definition != null;
    }

    public void load() {
        if (definition == null) definition = loader.get();
    }

    public Optional<EffectDefinition> lazyGet() {
        load();
        return Optional.ofNullable(definition);
    }
}
