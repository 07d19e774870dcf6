package io.github.gartetec.waywardcraft.morph;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Accessor for the mimic shape a player currently wears.
 */
public interface MimicShapeAccess {

    /**
     * @return the currently applied shape entity, or {@code null} when the player has no mimic shape.
     */
    @Nullable
    LivingEntity waywardcraft$getMimicShape();

    /**
     * @return the visual variant attached to the current shape, or {@code -1} when there is none.
     */
    int waywardcraft$getMimicShapeVariant();

    /**
     * Stores the shape. Pass {@code null} to clear the mimic shape. The variant value is stored
     * alongside the shape.
     *
     * @param shape   living entity instance to borrow dimensions and appearance from, or {@code null} to clear.
     * @param variant visual variant for the shape, or {@code -1}.
     */
    void waywardcraft$setMimicShape(@Nullable LivingEntity shape, int variant);

    /**
     * Fully applies (or clears) a mimic shape.
     *
     * @param shape   living entity instance to apply, or {@code null} to clear.
     * @param variant visual variant for the shape, or {@code -1}.
     */
    void waywardcraft$applyMimicShape(@Nullable LivingEntity shape, int variant);
}
