// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoAnimatable: only what WaywardCraft uses.
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {
}
