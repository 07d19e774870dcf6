package io.github.gartetec.waywardcraft.bounditem;

/**
 * Where a bound item was last found.
 */
public enum BoundItemLocation {
    PLAYER_INVENTORY,
    PLAYER_ENDER_CHEST,
    ENTITY_INVENTORY,
    ITEM_ENTITY,
    BLOCK_CONTAINER,
    NESTED_ITEM,
    /**
     * Default for new records and fallback for unrecognised saved names.
     */
    UNKNOWN,
    MISSING
}
