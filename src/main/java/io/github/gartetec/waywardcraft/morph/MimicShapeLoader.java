package io.github.gartetec.waywardcraft.morph;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shape entity construction: a shape is built from its entity-type id and an optional source tag,
 * first by creating it from the tag and otherwise by bare creation followed by loading the tag.
 */
public final class MimicShapeLoader {

    private MimicShapeLoader() {
    }

    /**
     * Builds a fresh shape instance of the named entity type in {@code level}.
     *
     * <p>The entity is created but never added to the level.</p>
     *
     * @return the shape instance, or {@code null} when the type cannot be constructed in this level
     */
    @Nullable
    public static LivingEntity loadShape(Level level, ResourceLocation typeId, @Nullable CompoundTag sourceNbt) {
        if (level == null || typeId == null) return null;

        // An unknown type id yields null here rather than an exception, so callers only ever see
        // null for an unusable id.
        EntityType<?> type = EntityType.byString(typeId.toString()).orElse(null);
        if (type == null) return null;

        // Creating from the tag is tried first. Bare creation is only attempted when that yields
        // nothing or throws.
        LivingEntity shape = tryTagCreate(level, typeId, sourceNbt);
        if (shape == null) {
            shape = tryCreateAndLoad(level, type, sourceNbt);
        }
        if (shape == null) return null;

        // This runs after either path has loaded the tag, so any invulnerability, gravity or AI
        // flags in the source tag are always overridden.
        finishShape(shape);
        return shape;
    }

    /**
     * Freezes a shape: invulnerable, no gravity and, for mobs, no AI.
     */
    private static void finishShape(LivingEntity shape) {
        shape.setInvulnerable(true);
        shape.setNoGravity(true);
        if (shape instanceof Mob mob) {
            mob.setNoAi(true);
        }
    }

    /**
     * Creates the shape from a sanitized copy of the source tag with the type id set.
     */
    @Nullable
    private static LivingEntity tryTagCreate(Level level, ResourceLocation typeId, @Nullable CompoundTag sourceNbt) {
        try {
            // The copy keeps the caller's tag unchanged. A null source becomes an empty tag, so
            // creation still runs on the type id alone.
            CompoundTag nbt = sourceNbt == null ? new CompoundTag() : sourceNbt.copy();
            sanitizeForMorph(nbt);
            // This is set after sanitizing so that it replaces any id in the source tag. The
            // created type then always matches typeId.
            nbt.putString("id", typeId.toString());
            Optional<Entity> created = EntityType.create(nbt, level);
            if (created.isPresent() && created.get() instanceof LivingEntity living) {
                return living;
            }
            return null;
        } catch (Exception ignored) {
            // Malformed NBT, or a type whose constructor demands something this level cannot supply.
        }
        return null;
    }

    /**
     * Fallback: creates the entity from the registry factory and loads a sanitized copy of the source tag.
     */
    @Nullable
    private static LivingEntity tryCreateAndLoad(Level level, EntityType<?> type, @Nullable CompoundTag sourceNbt) {
        try {
            Entity created = type.create(level);
            if (created instanceof LivingEntity shape) {
                if (sourceNbt != null && !sourceNbt.isEmpty()) {
                    CompoundTag nbt = sourceNbt.copy();
                    sanitizeForMorph(nbt);
                    // The registry factory has already fixed the type, so the id key is not needed
                    // for loading.
                    nbt.remove("id");
                    shape.load(nbt);
                }
                return shape;
            }
            // A type that builds a non-living entity is discarded and treated as unconstructible.
            if (created != null) created.discard();
        } catch (Exception ignored) {
            // Construction or load exceptions vary by entity type.
        }
        return null;
    }

    /**
     * Removes position, identity, riding, dimension, brain and Bukkit/Paper fields from an entity tag.
     */
    private static void sanitizeForMorph(CompoundTag nbt) {
        if (nbt == null) return;
        // Without this, the shape would reuse the source entity's UUID, position, mounts and
        // world. The service places the shape on the player afterwards.
        nbt.remove("UUID");
        nbt.remove("Pos");
        nbt.remove("Motion");
        nbt.remove("Rotation");
        nbt.remove("Passengers");
        nbt.remove("Riding");
        nbt.remove("Vehicle");
        nbt.remove("Dimension");
        nbt.remove("WorldUUIDMost");
        nbt.remove("WorldUUIDLeast");
        nbt.remove("Brain");
        // Bukkit/Paper bridge state.
        nbt.remove("BukkitValues");
        nbt.remove("Paper");
    }
}
