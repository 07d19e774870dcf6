// Stand-in for AAA Particles' Effekseer effect: only what WaywardCraft uses.
package mod.chloeprime.aaaparticles.api.client.effekseer;

/** An Effekseer effect: its length in frames. */
public record EffekseerEffect(int maxTerm) {
}
