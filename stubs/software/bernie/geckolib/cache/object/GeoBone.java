// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: only what WaywardCraft uses.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

/** A bone: name, pivot, rotation, cubes, child bones, hidden flags and its rest snapshot. */
public class GeoBone {
    private final String name;
    @Nullable private final Boolean dontRender;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    /**
     * With no setters, pivot and rotation stay 0 on every bone, while GeckoLib's bone reads its
     * pivot from the model and can be rotated.
     */
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private boolean hidden;
    private boolean childrenHidden;
    /**
     * Nothing sets this here, so it is always null, while GeckoLib fills it through
     * saveInitialSnapshot().
     */
    @Nullable private BoneSnapshot initialSnapshot;

    public GeoBone(String name, @Nullable Boolean dontRender) {
        this.name = name;
        this.dontRender = dontRender;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Boolean shouldNeverRender() {
        return dontRender;
    }

    @Nullable
    public BoneSnapshot getInitialSnapshot() {
        return initialSnapshot;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public List<GeoCube> getCubes() {
        return cubes;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidingChildren() {
        return childrenHidden;
    }

    public void setChildrenHidden(boolean hide) {
        this.childrenHidden = hide;
    }

    /** A bone's pose at rest. */
    public record BoneSnapshot(float getOffsetX, float getOffsetY, float getOffsetZ, float getRotX, float getRotY, float getRotZ,
                               float getScaleX, float getScaleY, float getScaleZ) {
    }
}
