// Stand-in for GeckoLib's software.bernie.geckolib.util.RenderUtil: only what WaywardCraft uses.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Moves a PoseStack to and from a cube's pivot (pixels divided by 16), rotates it by the cube's
 * angles, and flips flat cubes' negative normals.
 */
public final class RenderUtil {
    private RenderUtil() {}

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(cube.pivot().x / 16.0, cube.pivot().y / 16.0, cube.pivot().z / 16.0);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(-cube.pivot().x / 16.0, -cube.pivot().y / 16.0, -cube.pivot().z / 16.0);
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        poseStack.mulPose(new Quaternionf().rotationZYX((float) cube.rotation().z, (float) cube.rotation().y, (float) cube.rotation().x));
    }

    /** A flat cube (one size 0) whose normal points the wrong way on that axis gets it flipped. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        if (normal.x() < 0 && (cube.size().y == 0 || cube.size().z == 0)) normal.mul(-1, 1, 1);
        if (normal.y() < 0 && (cube.size().x == 0 || cube.size().z == 0)) normal.mul(1, -1, 1);
        if (normal.z() < 0 && (cube.size().x == 0 || cube.size().y == 0)) normal.mul(1, 1, -1);
    }
}
