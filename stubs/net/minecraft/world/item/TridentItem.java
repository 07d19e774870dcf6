// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: only what WaywardCraft uses.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
