// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: only what WaywardCraft uses.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
