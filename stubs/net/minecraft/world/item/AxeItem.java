// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: only what WaywardCraft uses.
package net.minecraft.world.item;

public class AxeItem extends TieredItem {
    public AxeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
