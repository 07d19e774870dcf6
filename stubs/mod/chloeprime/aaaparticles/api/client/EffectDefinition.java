// Stand-in for AAA Particles' mod.chloeprime.aaaparticles.api.client.EffectDefinition: only what WaywardCraft uses.
package mod.chloeprime.aaaparticles.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerEffect;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import org.jetbrains.annotations.Nullable;

/** A loaded effect and its live emitters. */
public class EffectDefinition {
    /**
     * Nothing in this stub ever adds to this list, so emitters() always gives an empty stream; AAA
     * Particles records the emitters its effects play.
     */
    @Nullable private final EffekseerEffect effect;
    private final List<ParticleEmitter> emitters = new ArrayList<>();

    public EffectDefinition(@Nullable EffekseerEffect effect) {
        this.effect = effect;
    }

    @Nullable
    public EffekseerEffect getEffect() {
        return effect;
    }

    public Stream<ParticleEmitter> emitters(ParticleEmitter.Type type) {
        return emitters.stream().filter(e -> e.type() == type && e.exists());
    }
}
