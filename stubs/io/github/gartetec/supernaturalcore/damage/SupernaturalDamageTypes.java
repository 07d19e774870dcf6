// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

/**
 * The core's damage types and damage type tags (namespace supernaturalcore). Their definitions are
 * data: data/supernaturalcore/damage_type/<name>.json and tags/damage_type/<tag>.json.
 */
public final class SupernaturalDamageTypes {
    private SupernaturalDamageTypes() {}

    public static final ResourceKey<DamageType> HOLY = key("holy");
    public static final ResourceKey<DamageType> HOLY_FIRE = key("holy_fire");
    public static final ResourceKey<DamageType> ANGELIC_KEY = key("angelic");
    public static final ResourceKey<DamageType> DEMONIC_KEY = key("demonic");
    public static final ResourceKey<DamageType> DECAPITATION = key("decapitation");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> STRONG_MAGIC = key("strong_magic");
    public static final ResourceKey<DamageType> SILVER = key("silver");
    public static final ResourceKey<DamageType> IRIDIUM = key("iridium");
    public static final ResourceKey<DamageType> IRON = key("iron");
    public static final ResourceKey<DamageType> SALT = key("salt");
    public static final ResourceKey<DamageType> FIRE = key("fire");
    public static final ResourceKey<DamageType> VAMPTONITE = key("vamptonite");
    public static final ResourceKey<DamageType> DEAD_MAN_BLOOD = key("dead_man_blood");

    public static final TagKey<DamageType> TAG_SUPERNATURAL = tag("supernatural");
    public static final TagKey<DamageType> TAG_MAGIC = tag("magic");
    public static final TagKey<DamageType> TAG_MONSTER_LETHAL = tag("monster_lethal");
    public static final TagKey<DamageType> TAG_ANGEL = tag("angel");
    public static final TagKey<DamageType> TAG_VAMPIRE = tag("vampire");
    public static final TagKey<DamageType> TAG_WEREWOLF = tag("werewolf");
    public static final TagKey<DamageType> TAG_SHAPESHIFTER = tag("shapeshifter");
    public static final TagKey<DamageType> TAG_LEVIATHAN = tag("leviathan");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("supernaturalcore", name));
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("supernaturalcore", name));
    }
}
