/*
 * Declares WaywardCraft's entity types in one deferred register, supplies attribute sets for the
 * living ones, and gives every human variant the same spawn rule. Twenty-two human variants come
 * from the human helper with identical size, category and tracking, and are grouped into lists and
 * a map keyed by MonsterKind so other code can pick a type by group or kind. The register method
 * submits the register and adds two mod-bus listeners, both of which call get() on holders and so
 * rely on the entity types being registered before their events fire.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.entity.EnergyOrbEntity;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.entity.VengefulGhostEntity;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.item.ThrownAngelBlade;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types registered by WaywardCraft.
 *
 * <p>A {@code DeferredRegister<EntityType<?>>} registered from {@link #register(IEventBus)},
 * attribute creation hooked on {@link EntityAttributeCreationEvent},
 * and spawn placements hooked on {@link RegisterSpawnPlacementsEvent}.
 */
public final class WaywardEntities {
    /**
     * Holds only static registry state, so no instance is ever made.
     */
    private WaywardEntities() {}

    /**
     * Every holder in this class comes from this register, so each entity id lands in the
     * waywardcraft namespace under the path given to register or human.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "waywardcraft");

    /** A thrown angel blade — see {@link ThrownAngelBlade}. */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownAngelBlade>> THROWN_ANGEL_BLADE =
            ENTITIES.register("thrown_angel_blade", () -> EntityType.Builder
                    .<ThrownAngelBlade>of(ThrownAngelBlade::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build("waywardcraft:thrown_angel_blade"));

    /** See {@link HellHoundEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<HellHoundEntity>> HELL_HOUND =
            ENTITIES.register("hell_hound", () -> EntityType.Builder
                    .of(HellHoundEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 1.1f)
                    .eyeHeight(0.9f)
                    .clientTrackingRange(10)
                    .build("waywardcraft:hell_hound"));

    /** See {@link BodyEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<BodyEntity>> BODY =
            ENTITIES.register("body", () -> EntityType.Builder
                    .of(BodyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build("waywardcraft:body"));

    /** See {@link VengefulGhostEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<VengefulGhostEntity>> VENGEFUL_GHOST =
            ENTITIES.register("vengeful_ghost", () -> EntityType.Builder
                    .of(VengefulGhostEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("vengeful_ghost"));

    /** See {@link ConstructEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<ConstructEntity>> CONSTRUCT =
            ENTITIES.register("construct", () -> EntityType.Builder
                    .of(ConstructEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("waywardcraft:construct"));

    /** Human NPCs and their variants. See {@link HumanEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN = human("human");
    /**
     * Each human(...) call queues a separate registration during class initialisation; the string
     * becomes both the registry path and the suffix of the build name, so it must be unique across
     * this register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_HUNTER = human("human_hunter");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_VAMPIRE = human("human_vampire");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_WEREWOLF = human("human_werewolf");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_SHAPESHIFTER = human("human_shapeshifter");
    /**
     * HUMAN_ANGEL and HUMAN_DEMON, like HUMAN and HUMAN_HUNTER, appear only in HUMANS among the
     * groupings below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_ANGEL = human("human_angel");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_DEMON = human("human_demon");
    /**
     * Listed in HUMANS, so it gets attributes and a spawn rule, but it is in neither
     * MONSTER_HUMANS nor MONSTER_PEOPLE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_MONSTER = human("human_monster");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_SKINWALKER = human("human_skinwalker");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_KITSUNE = human("human_kitsune");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_ARACHNE = human("human_arachne");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_VETALA = human("human_vetala");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_DJINN = human("human_djinn");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_AMAZON = human("human_amazon");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_RUGARU = human("human_rugaru");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_RAKSHASA = human("human_rakshasa");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_BANSHEE = human("human_banshee");
    /** Cain — only spawns when {@link WaywardGameRules#ALLOW_CAIN} is on. */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_CAIN = human("human_cain");
    /**
     * Like Cain, only in HUMANS; it has no MonsterKind mapping and, unlike Cain, no game-rule gate
     * in the spawn check.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_CROSSROADS_DEMON = human("human_crossroads_demon");
    /**
     * The last three variants form FAIRY_PEOPLE and are mapped in MONSTER_PEOPLE, yet are left out
     * of MONSTER_HUMANS, which holds exactly the twelve entries mapped first in MONSTER_PEOPLE, in
     * the same order.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_CHANGELING = human("human_changeling");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_TINK = human("human_tink");
    public static final DeferredHolder<EntityType<?>, EntityType<HumanEntity>> HUMAN_WICKED_WITCH = human("human_wicked_witch");
    /** The fay: a Changeling, a tink, or a wicked witch. */
    public static final List<DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> FAIRY_PEOPLE =
            List.of(HUMAN_CHANGELING, HUMAN_TINK, HUMAN_WICKED_WITCH);

    /** See {@link EnergyOrbEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<EnergyOrbEntity>> ENERGY_ORB =
            ENTITIES.register("energy_orb", () -> EntityType.Builder
                    .<EnergyOrbEntity>of(EnergyOrbEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("waywardcraft:energy_orb"));

    /** The monster human types. */
    public static final List<DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> MONSTER_HUMANS = List.of(
            HUMAN_VAMPIRE, HUMAN_WEREWOLF, HUMAN_SHAPESHIFTER, HUMAN_SKINWALKER,
            HUMAN_KITSUNE, HUMAN_ARACHNE, HUMAN_VETALA, HUMAN_DJINN, HUMAN_AMAZON,
            HUMAN_RUGARU, HUMAN_RAKSHASA, HUMAN_BANSHEE);

    /** The human entity type for each {@link MonsterKind}, in declaration order. */
    public static final Map<MonsterKind, DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> MONSTER_PEOPLE = monsterPeople();
    /**
     * Runs while MONSTER_PEOPLE is initialised, so it reads the HUMAN_* holders declared above it;
     * moving that field above those holders would put null values into the map.
     */
    private static Map<MonsterKind, DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> monsterPeople() {
        // A LinkedHashMap keeps insertion order, so iterating the map visits the fifteen kinds in
        // the order put below, with the three fay kinds last.
        Map<MonsterKind, DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> m = new LinkedHashMap<>();
        m.put(MonsterKind.VAMPIRE, HUMAN_VAMPIRE);
        m.put(MonsterKind.WEREWOLF, HUMAN_WEREWOLF);
        m.put(MonsterKind.SHAPESHIFTER, HUMAN_SHAPESHIFTER);
        m.put(MonsterKind.SKINWALKER, HUMAN_SKINWALKER);
        m.put(MonsterKind.KITSUNE, HUMAN_KITSUNE);
        m.put(MonsterKind.ARACHNE, HUMAN_ARACHNE);
        m.put(MonsterKind.VETALA, HUMAN_VETALA);
        m.put(MonsterKind.DJINN, HUMAN_DJINN);
        m.put(MonsterKind.AMAZON, HUMAN_AMAZON);
        m.put(MonsterKind.RUGARU, HUMAN_RUGARU);
        m.put(MonsterKind.RAKSHASA, HUMAN_RAKSHASA);
        m.put(MonsterKind.BANSHEE, HUMAN_BANSHEE);
        m.put(MonsterKind.CHANGELING, HUMAN_CHANGELING);
        m.put(MonsterKind.TINK, HUMAN_TINK);
        m.put(MonsterKind.WICKED_WITCH, HUMAN_WICKED_WITCH);
        // The map is returned as built and keyed by enum constant, so looking up a MonsterKind
        // left out here yields null.
        return m;
    }

    /** Every human entity type, for attribute and spawn placement registration. */
    public static final List<DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> HUMANS = List.of(
            HUMAN, HUMAN_HUNTER,
            HUMAN_VAMPIRE, HUMAN_WEREWOLF, HUMAN_SHAPESHIFTER, HUMAN_MONSTER,
            HUMAN_SKINWALKER, HUMAN_KITSUNE, HUMAN_ARACHNE, HUMAN_VETALA,
            HUMAN_DJINN, HUMAN_AMAZON, HUMAN_RUGARU, HUMAN_RAKSHASA, HUMAN_BANSHEE,
            HUMAN_ANGEL, HUMAN_DEMON,
            HUMAN_CAIN, HUMAN_CROSSROADS_DEMON,
            HUMAN_CHANGELING, HUMAN_TINK, HUMAN_WICKED_WITCH);

    /**
     * Shared factory for all human variants: each gets HumanEntity::new, the CREATURE category, a
     * 0.6 by 1.8 box with eyes at 1.62, tracking range 10 and update interval 3. For example,
     * human("human_tink") registers waywardcraft:human_tink and builds the type with the name
     * waywardcraft:human_tink.
     */
    private static DeferredHolder<EntityType<?>, EntityType<HumanEntity>> human(String id) {
        // The builder lambda runs only when the registry fires, so the id is captured here and
        // used later for the build name.
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(HumanEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .eyeHeight(1.62f)
                .clientTrackingRange(10)
                .updateInterval(3)
                .build("waywardcraft:" + id));
    }

    /** Registers the entity types and hooks the attribute and spawn placement listeners. */
    public static void register(IEventBus bus) {
        // Call once with the mod event bus; reaching this method has already run the static
        // initialisers, so every holder above is queued before the register is attached.
        ENTITIES.register(bus);
        // Supplies attribute sets for the living types when the attribute creation event fires.
        bus.addListener(WaywardEntities::onAttributes);
        // Installs the human spawn rule when the spawn placement event fires.
        bus.addListener(WaywardEntities::onSpawnPlacements);
    }

    /**
     * Puts a freshly built attribute set for each living type; the thrown blade and the energy orb
     * get none.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(BODY.get(), BodyEntity.createAttributes().build());
        event.put(HELL_HOUND.get(), HellHoundEntity.createAttributes().build());
        event.put(CONSTRUCT.get(), ConstructEntity.createAttributes().build());
        event.put(VENGEFUL_GHOST.get(), VengefulGhostEntity.createAttributes().build());
        // Covers only what HUMANS lists, so a variant made through human but left out of HUMANS
        // gets neither attributes nor a spawn rule; every human shares one attribute layout.
        for (var h : HUMANS) event.put(h.get(), HumanEntity.createAttributes().build());
    }

    /** Humans spawn on the ground when enabled, in spiritual realms, Purgatory, or under open sky. **/
    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Every human type gets the same ground placement on the motion-blocking-no-leaves
        // heightmap, with a predicate that short-circuits left to right: the config switch, then
        // the game rule for the Cain type only, then the vanilla mob checks, then the location.
        // Example: outside spiritual realms and Purgatory, a position with sky light 15 passes and
        // one with sky light 8 or less fails, while any position inside them skips the light test.
        // REPLACE overrides any placement registered earlier for these types.
        for (var h : HUMANS) event.register(h.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, spawnType, pos, random) ->
                        WaywardConfig.humansEnabled()
                        // Cain only spawns when his game rule allows it.
                        && (type != HUMAN_CAIN.get()
                            || level.getLevel().getGameRules().getBoolean(WaywardGameRules.ALLOW_CAIN))
                        && Mob.checkMobSpawnRules(type, level, spawnType, pos, random)
                        && (HellHelper.isSpiritualRealm(level.getLevel())
                            || level.getLevel().dimension() == PurgatorySystem.PURGATORY
                            || level.getBrightness(LightLayer.SKY, pos) > 8),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
