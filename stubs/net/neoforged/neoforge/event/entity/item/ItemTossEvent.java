// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.item.ItemTossEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** Posted when a player throws an item out; cancelling gives it back. */
public class ItemTossEvent extends EntityEvent implements ICancellableEvent {
    private final ItemEntity itemEntity;
    private final Player player;

    public ItemTossEvent(ItemEntity entityItem, Player player) {
        super(entityItem);
        this.itemEntity = entityItem;
        this.player = player;
    }

    @Override
    public ItemEntity getEntity() {
        return itemEntity;
    }

    public Player getPlayer() {
        return player;
    }
}
