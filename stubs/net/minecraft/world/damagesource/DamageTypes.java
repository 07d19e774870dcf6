// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what WaywardCraft uses.
package net.minecraft.world.damagesource;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

/** The vanilla damage type keys, and the vanilla data for them (types and the tags the mod reads). */
public final class DamageTypes {
    private DamageTypes() {}

    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> CRAMMING = key("cramming");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> STARVE = key("starve");
    public static final ResourceKey<DamageType> CACTUS = key("cactus");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("fell_out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    public static final ResourceKey<DamageType> DRY_OUT = key("dry_out");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    public static final ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    public static final ResourceKey<DamageType> STING = key("sting");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> TRIDENT = key("trident");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> FIREWORKS = key("fireworks");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball");
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    public static final ResourceKey<DamageType> WITHER_SKULL = key("wither_skull");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> CAMPFIRE = key("campfire");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Puts the vanilla damage types into the registry (those not there yet) and binds their vanilla tags. */
    public static void bootstrap(Registry<DamageType> registry) {
        // Each type keeps only its message id and exhaustion; the game's types also carry
        // difficulty scaling, a hurt effect and a death message style, which this stub cannot
        // express.
        add(registry, IN_FIRE, new DamageType("inFire", 0.1F));
        add(registry, LIGHTNING_BOLT, new DamageType("lightningBolt", 0.1F));
        add(registry, ON_FIRE, new DamageType("onFire", 0.0F));
        add(registry, LAVA, new DamageType("lava", 0.1F));
        add(registry, HOT_FLOOR, new DamageType("hotFloor", 0.1F));
        add(registry, IN_WALL, new DamageType("inWall", 0.0F));
        add(registry, CRAMMING, new DamageType("cramming", 0.0F));
        add(registry, DROWN, new DamageType("drown", 0.0F));
        add(registry, STARVE, new DamageType("starve", 0.0F));
        add(registry, CACTUS, new DamageType("cactus", 0.1F));
        add(registry, FALL, new DamageType("fall", 0.0F));
        add(registry, FLY_INTO_WALL, new DamageType("flyIntoWall", 0.0F));
        add(registry, FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        add(registry, GENERIC, new DamageType("generic", 0.0F));
        add(registry, MAGIC, new DamageType("magic", 0.0F));
        add(registry, WITHER, new DamageType("wither", 0.0F));
        add(registry, DRAGON_BREATH, new DamageType("dragonBreath", 0.0F));
        add(registry, DRY_OUT, new DamageType("dryout", 0.1F));
        add(registry, SWEET_BERRY_BUSH, new DamageType("sweetBerryBush", 0.1F));
        add(registry, FREEZE, new DamageType("freeze", 0.0F));
        add(registry, STALAGMITE, new DamageType("stalagmite", 0.0F));
        add(registry, FALLING_BLOCK, new DamageType("fallingBlock", 0.1F));
        add(registry, FALLING_ANVIL, new DamageType("anvil", 0.1F));
        add(registry, FALLING_STALACTITE, new DamageType("fallingStalactite", 0.1F));
        add(registry, STING, new DamageType("sting", 0.1F));
        add(registry, MOB_ATTACK, new DamageType("mob", 0.1F));
        add(registry, MOB_ATTACK_NO_AGGRO, new DamageType("mob", 0.1F));
        add(registry, PLAYER_ATTACK, new DamageType("player", 0.1F));
        add(registry, ARROW, new DamageType("arrow", 0.1F));
        add(registry, TRIDENT, new DamageType("trident", 0.1F));
        add(registry, MOB_PROJECTILE, new DamageType("mob", 0.1F));
        add(registry, FIREWORKS, new DamageType("fireworks", 0.1F));
        add(registry, FIREBALL, new DamageType("fireball", 0.1F));
        add(registry, UNATTRIBUTED_FIREBALL, new DamageType("onFire", 0.1F));
        add(registry, WITHER_SKULL, new DamageType("witherSkull", 0.1F));
        add(registry, THROWN, new DamageType("thrown", 0.1F));
        add(registry, INDIRECT_MAGIC, new DamageType("indirectMagic", 0.1F));
        add(registry, THORNS, new DamageType("thorns", 0.1F));
        add(registry, EXPLOSION, new DamageType("explosion", 0.1F));
        add(registry, PLAYER_EXPLOSION, new DamageType("explosion.player", 0.1F));
        add(registry, SONIC_BOOM, new DamageType("sonic_boom", 0.0F));
        add(registry, BAD_RESPAWN_POINT, new DamageType("badRespawnPoint", 0.1F));
        add(registry, OUTSIDE_BORDER, new DamageType("outsideBorder", 0.0F));
        add(registry, GENERIC_KILL, new DamageType("genericKill", 0.0F));
        add(registry, CAMPFIRE, new DamageType("campfire", 0.1F));
        // Tags are bound in code to just these six; in the game they load from data pack tag files
        // and more tags hold vanilla types, so arrow, which is in none of these lists, is in the
        // game's is_projectile tag.
        registry.bindTags(Map.of(
                DamageTypeTags.IS_FIRE, holders(registry, IN_FIRE, CAMPFIRE, ON_FIRE, LAVA, HOT_FLOOR, UNATTRIBUTED_FIREBALL, FIREBALL),
                DamageTypeTags.IS_FALL, holders(registry, FALL, STALAGMITE),
                DamageTypeTags.IS_EXPLOSION, holders(registry, FIREWORKS, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT),
                DamageTypeTags.IS_FREEZING, holders(registry, FREEZE),
                DamageTypeTags.BYPASSES_INVULNERABILITY, holders(registry, FELL_OUT_OF_WORLD, GENERIC_KILL),
                DamageTypeTags.BYPASSES_ARMOR, holders(registry, ON_FIRE, IN_WALL, CRAMMING, DROWN, FLY_INTO_WALL, GENERIC,
                        WITHER, DRAGON_BREATH, STARVE, FALL, FREEZE, STALAGMITE, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD,
                        GENERIC_KILL, SONIC_BOOM, OUTSIDE_BORDER)));
    }

    private static void add(Registry<DamageType> registry, ResourceKey<DamageType> key, DamageType type) {
        // A key already present keeps its type; the game's registry rejects a second registration
        // of the same key.
        if (!registry.containsKey(key)) Registry.register(registry, key, type);
    }

    @SafeVarargs
    private static List<Holder<DamageType>> holders(Registry<DamageType> registry, ResourceKey<DamageType>... keys) {
        return java.util.Arrays.stream(keys).<Holder<DamageType>>map(registry::getHolderOrThrow).toList();
    }
}
