// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what WaywardCraft uses.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Tracking range and update interval stay at the builder defaults 5 and 3, whereas Minecraft
     * gives the bolt 16 and Integer.MAX_VALUE.
     */
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F).clientTrackingRange(10).updateInterval(20));
    public static final EntityType<Arrow> ARROW = register("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F).clientTrackingRange(4).updateInterval(20));
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> POTION = register("potion",
            Builder.<net.minecraft.world.entity.projectile.ThrownPotion>of(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC).sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10));
    public static final EntityType<LargeFireball> FIREBALL = register("fireball",
            Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F).clientTrackingRange(4).updateInterval(10));
    /**
     * Keeps the builder defaults 5 and 3 for tracking range and update interval, whereas
     * Minecraft's player type sets 32 and 2.
     */
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F, 1.74F);
    public static final EntityType<Monster> HUSK = monster("husk", 0.6F, 1.95F, 1.74F);
    public static final EntityType<Monster> DROWNED = monster("drowned", 0.6F, 1.95F, 1.74F);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager",
            Builder.<ZombieVillager>of(ZombieVillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    /**
     * The iron golem and the villager keep tracking range 5, whereas Minecraft sets 10 for both.
     */
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = register("iron_golem",
            Builder.<net.minecraft.world.entity.animal.IronGolem>of(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F).eyeHeight(2.295F));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = register("villager",
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    /**
     * Not fire-immune here, though Minecraft's zombified piglin is, so the fire damage in
     * LivingEntity.baseTick still reaches it.
     */
    public static final EntityType<Monster> ZOMBIFIED_PIGLIN = monster("zombified_piglin", 0.6F, 1.95F, 1.79F);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F, 1.74F);
    public static final EntityType<Monster> STRAY = monster("stray", 0.6F, 1.99F, 1.74F);
    /**
     * Also lacks the fire immunity that Minecraft gives the wither skeleton.
     */
    public static final EntityType<Monster> WITHER_SKELETON = monster("wither_skeleton", 0.7F, 2.4F, 2.1F);
    public static final EntityType<Monster> BOGGED = monster("bogged", 0.6F, 1.99F, 1.74F);
    public static final EntityType<Monster> PIGLIN = monster("piglin", 0.6F, 1.95F, 1.79F);
    public static final EntityType<Monster> PIGLIN_BRUTE = monster("piglin_brute", 0.6F, 1.95F, 1.79F);
    /**
     * Without eyeHeight the eye sits at 0.85 × 0.85 = 0.7225, not Minecraft's 0.68, and tracking
     * range stays 5 instead of 10.
     */
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = register("wolf",
            Builder.<net.minecraft.world.entity.animal.Wolf>of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<net.minecraft.world.entity.monster.Blaze> BLAZE = register("blaze",
            Builder.<net.minecraft.world.entity.monster.Blaze>of(net.minecraft.world.entity.monster.Blaze::new, MobCategory.MONSTER).fireImmune().sized(0.6F, 1.8F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.animal.Fox> FOX = register("fox",
            Builder.<net.minecraft.world.entity.animal.Fox>of(net.minecraft.world.entity.animal.Fox::new, MobCategory.CREATURE).sized(0.6F, 0.7F).eyeHeight(0.4F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.animal.Chicken> CHICKEN = register("chicken",
            Builder.<net.minecraft.world.entity.animal.Chicken>of(net.minecraft.world.entity.animal.Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F).eyeHeight(0.644F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = register("spider",
            Builder.<net.minecraft.world.entity.monster.Spider>of(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> HORSE = register("horse",
            Builder.<net.minecraft.world.entity.animal.horse.Horse>of(net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F).eyeHeight(1.52F).clientTrackingRange(10));

    static {
        // The vanilla entity type tag the mod reads, for the vanilla types above.
        BuiltInRegistries.ENTITY_TYPE.bindTags(Map.of(net.minecraft.tags.EntityTypeTags.UNDEAD,
                Stream.<EntityType<?>>of(ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN, SKELETON, STRAY, WITHER_SKELETON, BOGGED)
                        .map(BuiltInRegistries.ENTITY_TYPE::wrapAsHolder).toList()));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable private final String buildId;
    @Nullable private String descriptionId;

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, builder.build(name));
    }

    /**
     * Each type built here gets an anonymous plain Monster and the default tracking range 5,
     * whereas Minecraft gives each its own class (Zombie, Skeleton and so on) and range 8.
     */
    private static EntityType<Monster> monster(String name, float width, float height, float eye) {
        // A plain living monster: the mod tells these apart by their type alone.
        return register(name, Builder.<Monster>of((type, level) -> new Monster(type, level) {}, MobCategory.MONSTER).sized(width, height).eyeHeight(eye));
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval, @Nullable String buildId) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.buildId = buildId;
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** Builds the entity a saved tag describes (its "id" names the type) and loads the tag into it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    @Nullable
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this)
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getHolder)
                .map(h -> h.is(tag))
                .orElse(false);
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return serialize; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = registeredKey();
            descriptionId = key != null ? "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.') : "entity." + String.valueOf(buildId).replace(':', '.');
        }
        return descriptionId;
    }

    /** The id this type is registered under, or null while unregistered. */
    @Nullable
    private ResourceLocation registeredKey() {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).map(k -> k.location()).orElse(null);
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public String toShortString() {
        ResourceLocation key = registeredKey();
        return key != null ? key.getPath() : String.valueOf(buildId);
    }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, fireImmune, dimensions, clientTrackingRange, updateInterval, id);
        }
    }
}
