/*
 * Sword whose attack attributes come from the given tier plus a damage and a speed modifier. It
 * also carries a Material, which getMaterial exposes.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.material.Material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class MaterialSwordItem extends SwordItem {
    private final Material material;
    private final String note;

    public MaterialSwordItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Material material, String note, Item.Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamageModifier, attackSpeedModifier)));
        // The material is fixed at construction.
        this.material = material;
        this.note = note;
    }

    public Material getMaterial() { return material; }
}
