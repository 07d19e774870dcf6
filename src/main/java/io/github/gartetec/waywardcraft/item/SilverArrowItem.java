package io.github.gartetec.waywardcraft.item;

import net.minecraft.world.item.ArrowItem;

/** An arrow tipped with silver; MonsterSystem turns its hits into silver damage. */
public class SilverArrowItem extends ArrowItem {
    public SilverArrowItem(Properties properties) {
        super(properties);
    }
}
