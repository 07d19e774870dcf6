// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.material.Material: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.material;

import java.util.Locale;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/** Materials that matter to supernatural creatures, with the damage type each deals (if any). */
public enum Material {
    SILVER(SupernaturalDamageTypes.SILVER, "silver"),
    IRON(SupernaturalDamageTypes.IRON, "iron"),
    GOLD(null, "gold"),
    BRASS(null, "brass"),
    SALT(SupernaturalDamageTypes.SALT, "salt"),
    IRIDIUM(SupernaturalDamageTypes.IRIDIUM, "iridium"),
    RADIOACTIVE(null, "uranium", "radioactive");

    private final ResourceKey<DamageType> damageType;
    private final String[] nameHints;

    Material(ResourceKey<DamageType> damageType, String... nameHints) {
        this.damageType = damageType;
        this.nameHints = nameHints;
    }

    public ResourceKey<DamageType> damageType() {
        return damageType;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String tooltipKey() {
        return "tooltip.supernaturalcore.material." + id();
    }

    /** Words in an item id that mark it as made of this material (fallback when no tag says so). */
    String[] nameHints() {
        return nameHints;
    }
}
