package io.github.gartetec.waywardcraft.bounditem;

/**
 * Server-side lifecycle state of a bound item record.
 */
public enum BoundItemState {
    ACTIVE,
    IN_TRANSIT,
    MISSING,
    DUPLICATE,
    INVALID,
    /**
     * Set by BoundItemRegistry.tombstone() when a record moves to the archive.
     */
    TOMBSTONED,
    RECOVERED,
    DESTROYED
}
