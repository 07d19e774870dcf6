// Stand-in for AAA Particles' mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter: only what WaywardCraft uses.
package mod.chloeprime.aaaparticles.api.client.effekseer;

/** One playing instance of an effect, until it is stopped. */
public class ParticleEmitter {
    private final Type type;
    private boolean alive = true;

    public ParticleEmitter(Type type) {
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public boolean exists() {
        return alive;
    }

    public void stop() {
        alive = false;
    }

    public enum Type {
        WORLD, FIRST_PERSON_MAINHAND, FIRST_PERSON_OFFHAND
    }
}
