// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoQuad: only what WaywardCraft uses.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
