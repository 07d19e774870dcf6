package io.github.gartetec.waywardcraft.item;

import net.minecraft.world.item.ArrowItem;

/** An arrow carved with a trap; TrapSystem pins whoever it hits by the arrow's item. */
public class TrappedArrowItem extends ArrowItem {
    public TrappedArrowItem(Properties properties) {
        super(properties);
    }
}
