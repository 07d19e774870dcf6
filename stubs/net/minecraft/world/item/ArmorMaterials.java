// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials: only what WaywardCraft uses.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Holder;

public final class ArmorMaterials {
    private ArmorMaterials() {}

    /**
     * These are direct holders, not entries of the armour-material registry as in the game.
     */
    public static final Holder<ArmorMaterial> LEATHER = of(1, 2, 3, 1, 15);
    public static final Holder<ArmorMaterial> CHAIN = of(1, 4, 5, 2, 12);
    public static final Holder<ArmorMaterial> IRON = of(2, 5, 6, 2, 9);
    public static final Holder<ArmorMaterial> GOLD = of(1, 3, 5, 2, 25);

    private static Holder<ArmorMaterial> of(int boots, int legs, int chest, int helmet, int enchantmentValue) {
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet), enchantmentValue, 0.0F));
    }
}
