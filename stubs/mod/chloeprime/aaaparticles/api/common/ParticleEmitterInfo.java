// Stand-in for AAA Particles' mod.chloeprime.aaaparticles.api.common.ParticleEmitterInfo: only what WaywardCraft uses.
package mod.chloeprime.aaaparticles.api.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Where and how to play an effect; spawnInWorld has no Effekseer to hand it to. */
public class ParticleEmitterInfo {
    public final ResourceLocation effek;
    @Nullable private Entity boundEntity;
    private Vec3 position = Vec3.ZERO;
    private Vec3 relativePosition = Vec3.ZERO;
    private boolean headSpace;
    private float scale = 1.0F;
    private float speed = 1.0F;
    private float rotX;
    private float rotY;
    private float rotZ;

    public ParticleEmitterInfo(ResourceLocation effek) {
        this.effek = effek;
    }

    public ParticleEmitterInfo bindOnEntity(Entity entity) {
        this.boundEntity = entity;
        return this;
    }

    public ParticleEmitterInfo entitySpaceRelativePosition(double x, double y, double z) {
        this.relativePosition = new Vec3(x, y, z);
        return this;
    }

    public ParticleEmitterInfo useEntityHeadSpace(boolean value) {
        this.headSpace = value;
        return this;
    }

    public ParticleEmitterInfo scale(float scale) {
        this.scale = scale;
        return this;
    }

    public ParticleEmitterInfo speed(float speed) {
        this.speed = speed;
        return this;
    }

    public ParticleEmitterInfo position(Vec3 pos) {
        this.position = pos;
        return this;
    }

    public ParticleEmitterInfo rotation(float x, float y, float z) {
        this.rotX = x;
        this.rotY = y;
        this.rotZ = z;
        return this;
    }

    /** Turns the effect so its forward (+Z) points along the vector. */
    public ParticleEmitterInfo rotationFromForward(Vec3 forward) {
        double horizontal = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        return rotation((float) -Math.atan2(forward.y, horizontal), (float) Math.atan2(forward.x, forward.z), 0.0F);
    }

    /**
     * This stub's body is empty, so no effect is played or sent anywhere; in AAA Particles this
     * spawns the effect for players.
     */
    public void spawnInWorld(Level level, @Nullable Player player) {
    }
}
