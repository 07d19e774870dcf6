// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoCube: only what WaywardCraft uses.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** A cube of a bone: its faces, pivot (pixels), rotation (radians) and size. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
