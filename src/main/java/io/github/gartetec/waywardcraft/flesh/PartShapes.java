package io.github.gartetec.waywardcraft.flesh;

import com.mojang.serialization.Codec;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The boxes body parts are measured with, in pixels: a player's own proportions, or the shapes a
 * datapack gives an entity type.
 */
public final class PartShapes {
    private PartShapes() {
    }

    /**
     * One part's box, from {@code (x0, y0, z0)} to {@code (x1, y1, z1)}, written in data as a list of
     * six numbers. The {@code c*} methods give its centre and the others its size.
     */
    public record Box(float x0, float y0, float z0, float x1, float y1, float z1) {
        /**
         * Exactly six numbers: a list of five or seven fails to decode.
         */
        public static final Codec<Box> CODEC = Codec.FLOAT.listOf(6, 6).xmap(
                v -> new Box(v.get(0), v.get(1), v.get(2), v.get(3), v.get(4), v.get(5)),
                b -> List.of(b.x0, b.y0, b.z0, b.x1, b.y1, b.z1));

        public float cx() {
            return (x0 + x1) / 2f;
        }

        public float cy() {
            return (y0 + y1) / 2f;
        }

        public float cz() {
            return (z0 + z1) / 2f;
        }

        public float width() {
            return x1 - x0;
        }

        public float height() {
            return y1 - y0;
        }

        public float depth() {
            return z1 - z0;
        }
    }

    /**
     * An entity type's shapes by body part id. A part left out of the map uses the player's box.
     */
    public record BodyShape(Map<String, Box> parts) {
        public static final Codec<BodyShape> CODEC =
                Codec.unboundedMap(Codec.STRING, Box.CODEC).xmap(BodyShape::new, BodyShape::parts);
    }

    /**
     * Keyed by entity type. The false passed to synced makes the map optional, so a client without
     * it can still connect.
     */
    public static final DataMapType<EntityType<?>, BodyShape> BODY_SHAPES = DataMapType
            .builder(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft",
                    "body_shapes"), Registries.ENTITY_TYPE, BodyShape.CODEC)
            // Synced to clients as well.
            .synced(BodyShape.CODEC, false).build();

    public static void onRegisterDataMaps(RegisterDataMapTypesEvent event) {
        event.register(BODY_SHAPES);
    }

    /**
     * Pixel sizes: the head is 8×8×8, the torso 8×12×4, regular arms 4 wide, slim arms 3 wide,
     * legs 4×12×4.
     */
    private static final Box HEAD = new Box(-4, -8, -4, 4, 0, 4);
    private static final Box TORSO = new Box(-4, 0, -2, 4, 12, 2);
    private static final Box RIGHT_ARM = new Box(-3, -2, -2, 1, 10, 2);
    private static final Box LEFT_ARM = new Box(-1, -2, -2, 3, 10, 2);
    private static final Box RIGHT_ARM_SLIM = new Box(-2, -2, -2, 1, 10, 2);
    private static final Box LEFT_ARM_SLIM = new Box(-1, -2, -2, 2, 10, 2);
    private static final Box LEG = new Box(-2, 0, -2, 2, 12, 2);

    /**
     * A player's box for a body part, with slim or regular arms.
     */
    public static Box player(BodyPart part, boolean slim) {
        // The switch must cover every BodyPart, so a new part won't compile until it gets a box
        // here.
        return switch (part) {
            case HEAD -> HEAD;
            case TORSO, HEART -> TORSO; // the heart uses the torso's box
            case RIGHT_ARM -> slim ? RIGHT_ARM_SLIM : RIGHT_ARM;
            case LEFT_ARM -> slim ? LEFT_ARM_SLIM : LEFT_ARM;
            case RIGHT_LEG, LEFT_LEG -> LEG;
        };
    }

    /** The shapes the data map gives this entity type, if any. */
    @Nullable
    private static BodyShape shapeOf(@Nullable EntityType<?> type) {
        // No type, no registry key or no data entry all end in null, which means player boxes.
        if (type == null) return null;
        var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getResourceKey(type).orElse(null);
        return key == null ? null : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getData(BODY_SHAPES, key);
    }

    /** The box a limb uses: its entity type's shape for that part when it isn't a player's and has no
     *  variant, otherwise a player's own. */
    public static Box box(LimbSource src, BodyPart part) {
        // Players, and any limb with a variant of 0 or more, ignore the data map entirely.
        var shape = src.isPlayer() || src.variant() >= 0 ? null : shapeOf(src.type());
        if (shape != null) {
            // The heart is looked up under the torso's id.
            var b = shape.parts().get(part == BodyPart.HEART ? BodyPart.TORSO.id() : part.id());
            // A part the data map leaves out falls back to the player's box.
            if (b != null)
                return b;
        }
        return player(part, src.slim());
    }

    /**
     * How much further the leg reaches than a player's.
     */
    public static float extraLegLength(LimbSource src) {
        // Measured on the right leg's bottom edge: a datapack leg ending at y 18 gives 18 - 12 =
        // 6. A shorter leg gives a negative number.
        return box(src, BodyPart.RIGHT_LEG).y1() - LEG.y1();
    }

    /**
     * How much further the arm reaches than a player's.
     */
    public static float extraArmLength(LimbSource src) {
        // Measured on the regular right arm. Slim and regular arms both end at y 10, so slim
        // sources measure the same.
        return box(src, BodyPart.RIGHT_ARM).y1() - RIGHT_ARM.y1();
    }
}
