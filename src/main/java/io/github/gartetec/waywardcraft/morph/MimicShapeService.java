package io.github.gartetec.waywardcraft.morph;

import io.github.gartetec.waywardcraft.network.MimicShapeSyncPayload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Applies a mimic shape server-side.
 */
public final class MimicShapeService {

    private MimicShapeService() {
    }

    /**
     * Creates a shape entity of {@code typeId} and applies it to {@code player}.
     *
     * @param nbt the shape's saved-entity NBT, or an empty tag
     *
     * @return {@code true} if a shape was applied
     */
    public static boolean applyEntityShape(ServerPlayer player, ResourceLocation typeId, int variant, CompoundTag nbt) {
        // Players without the accessor cannot hold a shape, so this reports failure instead of
        // casting.
        if (player == null || typeId == null || !(player instanceof MimicShapeAccess)) return false;

        LivingEntity shape = MimicShapeLoader.loadShape(player.serverLevel(), typeId, nbt);
        if (shape == null) return false;

        // The shape's position and rotation are aligned with the player before it is applied. The
        // loader stripped the values from the source tag.
        shape.setPos(player.getX(), player.getY(), player.getZ());
        shape.setYRot(player.getYRot());
        shape.setXRot(player.getXRot());

        applyShape(player, shape, variant);
        return true;
    }

    /**
     * Clears any shape on {@code player}.
     */
    public static void clearShape(ServerPlayer player) {
        if (player instanceof MimicShapeAccess) {
            // A null shape with variant -1 is the clearing form of the accessor call.
            applyShape(player, null, -1);
        }
    }

    private static void applyShape(ServerPlayer player, LivingEntity shape, int variant) {
        ((MimicShapeAccess) player).waywardcraft$applyMimicShape(shape, variant);
    }

    public static LivingEntity currentShape(ServerPlayer player) {
        return player instanceof MimicShapeAccess access ? access.waywardcraft$getMimicShape() : null;
    }

    /**
     * Sends the given shape (and variant) of the player to themself and everyone tracking them.
     */
    public static void syncToTracking(ServerPlayer player, LivingEntity shape, int variant) {
        CompoundTag nbt = new CompoundTag();
        if (shape != null) {
            // The id is added separately because saveWithoutId omits it. Without the id, a
            // receiver could not rebuild the type from the tag alone.
            shape.saveWithoutId(nbt);
            nbt.putString("id", EntityType.getKey(shape.getType()).toString());
        }
        // A null shape is sent as a null type with an empty tag, which receivers can read as
        // "cleared".
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new MimicShapeSyncPayload(
                        player.getUUID(),
                        shape == null ? null : EntityType.getKey(shape.getType()).toString(),
                        variant,
                        shape == null ? new CompoundTag() : nbt));
    }
}
