// Stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel: only what WaywardCraft uses.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    /** The geometry resource of the animatable (a key into GeckoLibCache's baked models). */
    @Nullable
    public abstract ResourceLocation getModelResource(T animatable, @Nullable GeoEntityRenderer<?> renderer);
}
