/*
 * Runs a human NPC mob whose role (normal, hunter, monster, angel or demon) comes from its entity
 * type and is settled once in finalizeSpawn. At spawn it picks a texture variant, an arm model and
 * a name, rolls equipment from the type's role, and then becomeWhatYouAre sets the race, grants
 * skill trees, makes non-normal humans persistent and adds the role's targeting goals. The role
 * lives in synced data and is saved, but goals are not, so loading re-adds them through the same
 * once-only guard. Each server tick, aiStep counts down the power cooldown, refreshes a hunter's
 * kit, runs fairy and contract-hunting logic and lays occasional sulfur. Hunters learn monster
 * kinds by hitting them and share what they learn with hunters nearby.
 */
package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.supernaturalcore.mob.MobSkillTrees;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.deal.DealSystem;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.entity.ai.MobPowerGoal;
import io.github.gartetec.waywardcraft.entity.ai.Relentless;
import io.github.gartetec.waywardcraft.hell.Sulfur;
import io.github.gartetec.waywardcraft.item.AngelBladeItem;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.magic.AntiDemonTattooAbility;
import io.github.gartetec.waywardcraft.races.monster.Fairies;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.monster.Weakness;
import io.github.gartetec.waywardcraft.races.monster.ai.MonsterMobAI;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;
import io.github.gartetec.waywardcraft.registry.WaywardAttributes;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.spell.ServitudeSystem;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * A human NPC. Its role (normal, hunter, monster, angel or demon) comes from its entity type and is
 * applied once, at spawn.
 */
public class HumanEntity extends PathfinderMob implements RangedAttackMob, CrossbowAttackMob {

    /**
     * Texture index, set at spawn from nextInt(VARIANTS), so it falls in 0..43; saved under
     * "Variant" and restored as-is on load.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(HumanEntity.class, EntityDataSerializers.INT);
    /** Slim-arm model vs the wide arms -- one synced bit, picked at spawn. */
    private static final EntityDataAccessor<Boolean> SLIM =
            SynchedEntityData.defineId(HumanEntity.class, EntityDataSerializers.BOOLEAN);
    /** The role id (see {@link HumanRole}). */
    private static final EntityDataAccessor<String> ROLE =
            SynchedEntityData.defineId(HumanEntity.class, EntityDataSerializers.STRING);
    /** Synced so the client can animate a crossbow charge. */
    private static final EntityDataAccessor<Boolean> CHARGING =
            SynchedEntityData.defineId(HumanEntity.class, EntityDataSerializers.BOOLEAN);

    /** Number of texture variants. */
    public static final int VARIANTS = 44;

    /** Name pools; a surname is added three times in four. */
    private static final String[] FIRST = {
            "John","Dean","Sam","Bobby","Jack","Charlie","Ellen","Jo","Donna","Jody","Claire","Kevin","Garth",
            "Castiel","Rowena","Rufus","Gordon","Victor","Michael","Adam","Mary","Lisa","Ben","Ash","Missouri",
            "Pamela","Frank","Eileen","Krissy","Cole","Tara","Walt","Roy","Asa","Bela","Isaac","Tamara","Alex",
            "Patience","Max","Alicia","Cesar","Jesse","Mick","Toni","Arthur","Kate","Amy","Molly","Nora","Wes",
    };
    /**
     * Surname pool; when one is drawn it is joined to the first name with a single space, for
     * example "Sam Walker".
     */
    private static final String[] LAST = {
            "Winchester","Singer","Mills","Tran","Harvelle","Bradbury","Bans","Kline","Turner","Campbell","Bennett",
            "Hale","Morgan","Thompson","Collins","Grant","Parker","Reed","Walker","Harrison","Novak","Braeden",
            "Hanscum","Fitzgerald","Walsh","Henriksen","Milligan","Talbot","Leahy","Chambers","Banes","Davies","Ketch",
    };

    /** Set once {@link #becomeWhatYouAre} has run, so the role is rolled only once. */
    private boolean rolled;
    /**
     * Guards applyRoleGoals so role goals are added at most once per entity object. It is not
     * saved, so a reloaded entity starts false and readAdditionalSaveData can re-add the goals.
     */
    private boolean roleGoalsApplied;
    /**
     * Ticks left before a combat power may be used again; aiStep lowers it by one per tick down to
     * zero, and powerReady reads it.
     */
    private int powerCooldown;

    public HumanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Navigation already exists here because the Mob constructor calls createNavigation; a
        // Tink gets flying navigation, fails this check and so never opens doors.
        if (getNavigation() instanceof GroundPathNavigation ground) ground.setCanOpenDoors(true);
        // The Tink flies: flying move control and no gravity.
        if (isTinkType(type)) {
            // Turn limit of 20 degrees per tick, and the true flag lets the Tink hover in place
            // instead of drifting down, which fits the disabled gravity below.
            moveControl = new FlyingMoveControl(this, 20, true);
            setNoGravity(true);
        }
        // Equipment therefore comes only from populateDefaultEquipmentSlots and HunterKit, never
        // from items lying on the ground.
        setCanPickUpLoot(false);
    }

    /**
     * Shared by the constructor, createNavigation, causeFallDamage and registerGoals, so all the
     * flying behaviour switches on the same type test.
     */
    private static boolean isTinkType(EntityType<?> type) {
        // The Tink entry may not be bound, so check before resolving it.
        return WaywardEntities.HUMAN_TINK.isBound() && type == WaywardEntities.HUMAN_TINK.get();
    }

    /**
     * Runs during construction; the Tink's flying path cannot open doors, matching the
     * OpenDoorGoal that registerGoals leaves out for it, and may float in water.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        if (isTinkType(getType())) {
            FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
            nav.setCanOpenDoors(false);
            nav.setCanFloat(true);
            return nav;
        }
        return super.createNavigation(level);
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        // A Crossroads Demon is never treated as an enemy.
        if (getType() == WaywardEntities.HUMAN_CROSSROADS_DEMON.get()) return false;
        // Nor is anyone in the middle of a deal (server side only).
        if (!level().isClientSide && DealSystem.inSession(this)) return false;
        return super.canBeSeenAsEnemy();
    }

    /** The Tink flies and takes no fall damage. */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        if (isTinkType(getType())) return false;
        return super.causeFallDamage(fallDistance, damageMultiplier, source);
    }

    /**
     * Base values for every human type; Cain's spawn modifiers add to these, so Cain ends with 20
     * + 80 = 100 health and 1.5 + 6 = 7.5 attack. FLYING_SPEED matters only for the Tink's flying
     * move control, and the two custom attributes use their registered defaults.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.ATTACK_DAMAGE, 1.5)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.FLYING_SPEED, 0.5)
                .add(WaywardAttributes.DODGE_CHANCE)
                .add(WaywardAttributes.NATURAL_REGEN);
    }

    /**
     * ROLE starts as NORMAL, so until becomeWhatYouAre or a load sets it, getRole reports a normal
     * human; VARIANT and SLIM stay 0 and false until finalizeSpawn rolls them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(SLIM, false);
        builder.define(ROLE, HumanRole.NORMAL.id());
        builder.define(CHARGING, false);
    }

    /**
     * Runs inside the Mob constructor, before any role is known, so only role-free goals go here
     * and role targeting is added later by applyRoleGoals. A lower number means higher priority.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // At priority 0 with MOVE, LOOK and JUMP flags, it blocks every lower-priority goal that
        // needs any of those flags while a deal lasts.
        goalSelector.addGoal(0, new BargainGoal(this));  // holds still while a deal is in session
        if (!isTinkType(getType())) {
            goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        }
        // Powers take priority over weapons.
        goalSelector.addGoal(3, new MobPowerGoal(this, 100));
        // Bow and crossbow goals share priority 4, and either can win over melee at 5;
        // MobPowerGoal at 3 outranks both.
        goalSelector.addGoal(4, new HumanBowGoal(this, 1.0, 20, 15.0F));
        goalSelector.addGoal(4, new HumanCrossbowGoal(this, 1.0, 8.0F));
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.3, false));
        if (isTinkType(getType())) {
            goalSelector.addGoal(6, new WaterAvoidingRandomFlyingGoal(this, 1.0));
        } else {
            goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        }
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // The only target goal at construction; role goals are added at priority 2, so retaliation
        // against an attacker still takes precedence.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    /** Keeps the human still, untargeted and facing its partner while a deal is in session. */
    private static final class BargainGoal extends Goal {
        private final HumanEntity self;
        BargainGoal(HumanEntity self) {
            this.self = self;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }
        /**
         * DealSystem is consulted only on the server; on the client this goal never starts.
         */
        @Override public boolean canUse() { return !self.level().isClientSide && DealSystem.inSession(self); }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() {
            self.getNavigation().stop();
            // Clearing the target each tick stops other goals from resuming an attack while
            // bargaining; canBeSeenAsEnemy also reports false during a deal.
            self.setTarget(null);
            // Face the partner.
            LivingEntity other = DealSystem.partnerOf(self);
            if (other != null) self.getLookControl().setLookAt(other, 30.0F, 30.0F);
        }
    }

    /** The role an entity type spawns as. */
    public static HumanRole roleOf(EntityType<?> type) {
        if (type == WaywardEntities.HUMAN_HUNTER.get()) return HumanRole.HUNTER;
        if (type == WaywardEntities.HUMAN_MONSTER.get() || kindOf(type) != null) return HumanRole.MONSTER;
        if (type == WaywardEntities.HUMAN_ANGEL.get()) return HumanRole.ANGEL;
        if (type == WaywardEntities.HUMAN_DEMON.get() || type == WaywardEntities.HUMAN_CROSSROADS_DEMON.get()) return HumanRole.DEMON;
        return HumanRole.NORMAL;
    }

    /** Which monster kind a monster type is -- null for anything that isn't one. */
    @Nullable
    public static MonsterKind kindOf(EntityType<?> type) {
        // Linear scan of MONSTER_PEOPLE comparing resolved entity types; returns the first kind
        // whose type matches.
        for (Map.Entry<MonsterKind, DeferredHolder<EntityType<?>, EntityType<HumanEntity>>> e
                : WaywardEntities.MONSTER_PEOPLE.entrySet()) {
            if (e.getValue().get() == type) return e.getKey();
        }
        return null;
    }

    /** The entity type for a role; a monster role picks a random monster type. */
    public static EntityType<HumanEntity> typeFor(HumanRole role, RandomSource random) {
        return switch (role) {
            case HUNTER -> WaywardEntities.HUMAN_HUNTER.get();
            case MONSTER -> WaywardEntities.MONSTER_HUMANS.get(random.nextInt(WaywardEntities.MONSTER_HUMANS.size())).get();
            case ANGEL -> WaywardEntities.HUMAN_ANGEL.get();
            case DEMON -> WaywardEntities.HUMAN_DEMON.get();
            default -> WaywardEntities.HUMAN.get();
        };
    }

    /**
     * Rolls a role from the configured percentages: demon, angel, monster and hunter take slices off the
     * top of 1..100; whatever is left is normal.
     */
    public static HumanRole rollRole(RandomSource random) {
        // roll is 1..100 inclusive. For example, with demon 5, angel 5, monster 10 and hunter 10,
        // rolls 96-100 give DEMON, 91-95 ANGEL, 81-90 MONSTER, 71-80 HUNTER and 1-70 NORMAL.
        int roll = random.nextInt(100) + 1;
        int demon = WaywardConfig.humanRollDemon();
        int angel = WaywardConfig.humanRollAngel();
        int monster = WaywardConfig.humanRollMonster();
        int hunter = WaywardConfig.humanRollHunter();
        if (roll > 100 - demon) return HumanRole.DEMON;
        if (roll > 100 - demon - angel) return HumanRole.ANGEL;
        if (roll > 100 - demon - angel - monster) return HumanRole.MONSTER;
        // If the four percentages add up to 100 or more, this threshold is zero or less, every
        // remaining roll lands here or above, and NORMAL is never returned.
        if (roll > 100 - demon - angel - monster - hunter) return HumanRole.HUNTER;
        return HumanRole.NORMAL;
    }

    /** 0..{@link #VARIANTS}-1; picks the texture. */
    public int getVariant() {
        return entityData.get(VARIANT);
    }

    public boolean isSlim() {
        return entityData.get(SLIM);
    }

    public HumanRole getRole() {
        // Decodes the synced string id back to a role, so client and server read the same value.
        return HumanRole.byId(entityData.get(ROLE));
    }

    public void setRole(HumanRole role) {
        entityData.set(ROLE, role.id());
    }

    public boolean isHunter() {
        return getRole() == HumanRole.HUNTER;
    }

    /** What hunters and angels count as prey: monsters, undead, leviathans, demons, ghosts and the possessed. */
    public static boolean isPrey(LivingEntity e) {
        // Resolves the entity's race through its optional race instance; race is null when the
        // entity has none, and none of the race tests below then match.
        SupernaturalRace race = RaceAPI.getRaceFrom(e).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
        if (race instanceof MonsterRace || race instanceof UndeadRace || race == WaywardRaces.LEVIATHAN.get()) return true;
        if (RaceUtil.isDemonRace(race) || RaceUtil.isGhostRace(race)) return true;
        // A race-less or ordinary entity still counts as prey when something possesses it.
        return PossessionAPI.getPossessorOf(e) != null;
    }

    /** What a demon hunts: players, humans, angels and ghosts -- never demons or those under demonic control. */
    public static boolean isDemonPrey(LivingEntity e) {
        // The demon and demonic-control exclusions come first, so a demon player is never prey
        // even in survival mode.
        if (RaceUtil.isDemonRace(e)) return false;
        if (SpecialChild.hasFlag(e, "waywardcraft:demonic_control")) return false;
        // Creative and spectator players are ignored.
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return (e instanceof Player || e instanceof HumanEntity || RaceUtil.isAngelicRace(e)
                || RaceUtil.isGhostRace(RaceAPI.getRaceFrom(e).getRace().map(SupernaturalRaceInstance::getRace).orElse(null)));
    }

    /**
     * Order matters: appearance and name first, then equipment, then becomeWhatYouAre, then the
     * superclass. Equipment reads the role from the type because the synced role is set only
     * afterwards.
     */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        RandomSource random = level.getRandom();
        entityData.set(VARIANT, random.nextInt(VARIANTS));
        entityData.set(SLIM, random.nextBoolean());
        if (getType() == WaywardEntities.HUMAN_CAIN.get()) {
            // Cain: named, persistent, extra health and attack.
            setCustomName(Component.literal("Cain"));
            setCustomNameVisible(true);
            setPersistenceRequired();
            AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
            // ADD_VALUE adds 80 to the base 20, giving 100 max health; the health is reset to full
            // only after the modifier, otherwise Cain would spawn at 20 of 100.
            if (hp != null) hp.addPermanentModifier(new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("waywardcraft", "cain_health"),
                    80.0, AttributeModifier.Operation.ADD_VALUE));
            AttributeInstance atk = getAttribute(Attributes.ATTACK_DAMAGE);
            if (atk != null) atk.addPermanentModifier(new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("waywardcraft", "cain_attack"),
                    6.0, AttributeModifier.Operation.ADD_VALUE));
            setHealth(getMaxHealth());
            // Cain is a Knight of Hell.
            RaceAPI.getRaceFrom(this).setRace(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), false);
        } else if (!hasCustomName()) {
            // One in four gets only a first name.
            String name = FIRST[random.nextInt(FIRST.length)];
            if (random.nextFloat() < 0.75f) name += " " + LAST[random.nextInt(LAST.length)];
            // A human that already has a custom name keeps it. The rolled name stays hidden above
            // the head, unlike Cain's, but still appears in chat lines and marks the human as
            // named for removeWhenFarAway.
            setCustomName(Component.literal(name));
            setCustomNameVisible(false);
        }
        // Hunters get armour and weapons here and their kit afterwards; see
        // populateDefaultEquipmentSlots.
        populateDefaultEquipmentSlots(random, difficulty);
        becomeWhatYouAre(random);
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    /** Applies the role once: sets the race for its role, grants skill trees and adds the role's goals. */
    private void becomeWhatYouAre(RandomSource random) {
        // rolled is saved and restored, so a reloaded human keeps its role instead of rolling
        // again.
        if (rolled) return;
        rolled = true;
        // Cain always counts as normal; an existing monster stays a monster.
        HumanRole role = getType() == WaywardEntities.HUMAN_CAIN.get() ? HumanRole.NORMAL
                : MonsterUtil.isMonster(this) ? HumanRole.MONSTER : roleOf(getType());
        // Set before the switch and before applyRoleGoals, since applyRoleGoals reads getRole.
        setRole(role);
        switch (role) {
            case MONSTER -> {
                // A human that is already a monster keeps its current kind; only a new monster
                // gets made here.
                if (!MonsterUtil.isMonster(this)) {
                    MonsterKind kind = kindOf(getType());
                    // Generic monster type: pick a random kind, skipping the first three.
                    if (kind == null) kind = MonsterKind.values()[3 + random.nextInt(MonsterKind.values().length - 3)];
                    MonsterMobAI.makeMonster(this, kind, null);
                    MobSkillTrees.grant(this,
                            ResourceLocation.fromNamespaceAndPath("waywardcraft", kind.id()), 0.8f, 0.85f, random);
                }
            }
            case ANGEL -> RaceAPI.getRaceFrom(this).setRace(WaywardRaces.ANGEL.get(), false);
            case DEMON -> RaceAPI.getRaceFrom(this).setRace(getType() == WaywardEntities.HUMAN_CROSSROADS_DEMON.get()
                    ? WaywardRaces.CROSSROADS_DEMON.get() : WaywardRaces.DEMON.get(), false);
            default -> { }
        }
        // Runs after the race is set above, so its angelic, demonic and monster checks see the new
        // race.
        grantTreePowers(random);
        // Anyone with a role other than normal never despawns.
        if (role != HumanRole.NORMAL) setPersistenceRequired();
        // Adds targeting for the role just set; for NORMAL and MONSTER it adds nothing.
        applyRoleGoals();
        WaywardDebug.log(WaywardDebug.SPECIES, "human {} is a {}", getName().getString(), role);
    }

    /** Grants the skill trees that fit the race: angel, demon, or the monster kind's own tree. */
    private void grantTreePowers(RandomSource random) {
        // Skill trees are granted only on the server.
        if (level().isClientSide()) return;
        // Cain is checked before the race tests and returns early, so he gets only the demon and
        // demonic magic trees, with higher values than an ordinary demon.
        if (getType() == WaywardEntities.HUMAN_CAIN.get()) {
            MobSkillTrees.grant(this, TREE_DEMON, 1.0f, 0.97f, random);
            MobSkillTrees.grant(this, ResourceLocation.fromNamespaceAndPath("waywardcraft", "demonic_magic"),
                    1.0f, 0.97f, random);
            return;
        }
        if (RaceUtil.isAngelicRace(this)) {
            MobSkillTrees.grant(this, TREE_ANGEL, 0.85f, 0.85f, random);
            MobSkillTrees.grant(this, ResourceLocation.fromNamespaceAndPath("waywardcraft", "enochian_magic"),
                    0.85f, 0.85f, random);
        } else if (RaceUtil.isDemonRace(this)) {
            MobSkillTrees.grant(this, TREE_DEMON, 0.8f, 0.85f, random);
            MobSkillTrees.grant(this, ResourceLocation.fromNamespaceAndPath("waywardcraft", "demonic_magic"),
                    0.8f, 0.85f, random);
        } else {
            // Monsters get their kind's tree; ghouls and zombies get theirs; fairies also get fairy magic.
            MonsterRace monster = MonsterUtil.monsterRace(this);
            SupernaturalRace race = RaceAPI.getRaceFrom(this).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
            // A monster race wins; otherwise a ghoul race gives "ghoul", a zombie race gives
            // "zombie", and any other race gives no kind tree.
            String kindTree = monster != null ? monster.getKind().id()
                    : race == WaywardRaces.GHOUL.get() ? "ghoul" : race == WaywardRaces.ZOMBIE.get() ? "zombie" : null;
            if (kindTree != null) MobSkillTrees.grant(this, tree(kindTree), 0.5f, 0.8f, random);
            // Only a monster whose kind reports fairy gets the extra fairy magic tree, on top of
            // its kind tree.
            if (monster != null && monster.getKind().fairy()) {
                MobSkillTrees.grant(this, tree("fairy_magic"), 0.7f, 0.8f, random);
            }
        }
    }

    /**
     * Builds a "waywardcraft:<name>" id, for example tree("ghoul") gives waywardcraft:ghoul.
     */
    private static ResourceLocation tree(String name) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", name);
    }

    private static final ResourceLocation TREE_ANGEL =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel");
    private static final ResourceLocation TREE_DEMON =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "demon");
    /**
     * Set through setMimicVehicle and returned by getVehicle in place of the real vehicle.
     */
    private Entity mimicVehicle;

    /** Adds the goals the current role earns. Once only, server side. */
    private void applyRoleGoals() {
        // The flag is set before the goals are added, so a second call from spawn or load adds
        // nothing; client calls return early without setting it.
        if (roleGoalsApplied || level().isClientSide()) return;
        roleGoalsApplied = true;
        switch (getRole()) {
            // Checks a candidate about every 10 ticks, needs line of sight but not a reachable
            // path, and skips itself, its master and anything isPrey rejects.
            case HUNTER -> targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10,
                    true, false, e -> e != this && isPrey(e) && !isMaster(e)));
            case ANGEL -> {
                goalSelector.addGoal(2, new NpcSmiteGoal(this));
                // Angels hunt the same prey as hunters but skip other angelic beings.
                targetSelector.addGoal(2, new SpiritSightTargetGoal<>(this, LivingEntity.class, 10, true, false,
                        e -> e != this && isPrey(e) && !RaceUtil.isAngelicRace(e) && !isMaster(e)));
            }
            case DEMON -> {
                goalSelector.addGoal(2, new NpcPushGoal(this));
                // A demon that can deal only targets ghosts.
                targetSelector.addGoal(2, new SpiritSightTargetGoal<>(this, LivingEntity.class, 10, true, false,
                        e -> e != this && isDemonPrey(e) && !isMaster(e)
                                && (!DealSystem.canDeal(this) || RaceUtil.isGhostRace(
                                        RaceAPI.getRaceFrom(e).getRace().map(SupernaturalRaceInstance::getRace).orElse(null)))));
            }
            default -> { }
        }
    }

    /**
     * masterOf may return no UUID, in which case equals is false and only the MonsterMobAI test
     * decides.
     */
    private boolean isMaster(LivingEntity e) {
        return e.getUUID().equals(ServitudeSystem.masterOf(this))
                || MonsterMobAI.isMaster(this, e);
    }

    /**
     * Hunters are always armed; others are armed 65% of the time. Angels carry an angel blade, hunters
     * their kit. Everything has a 5% drop chance, an angel's blade 25%.
     */
    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // Uses the type's role because this runs before becomeWhatYouAre sets the synced role.
        HumanRole role = roleOf(getType());
        float roll = random.nextFloat();
        // A non-hunter is armed when roll is 0.35 or more, which is 65% of spawns.
        boolean armed = role == HumanRole.HUNTER || roll >= 0.35f;
        if (armed) {
            // A non-hunter reuses roll, so its tier comes from 0.35..1 (leather 0.35-0.6, chain
            // 0.6-0.8, gold 0.8-0.92, iron above). A hunter's set is 0.4..1, giving leather and
            // chain a third each, gold 20% and iron about 13%.
            float set = role == HumanRole.HUNTER ? 0.4f + random.nextFloat() * 0.6f : roll;
            if (set < 0.6f) armor(random, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE,
                    Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS);
            else if (set < 0.8f) armor(random, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE,
                    Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS);
            else if (set < 0.92f) armor(random, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE,
                    Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS);
            else armor(random, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
            // Non-hunters: 30% bare-handed, then wooden sword 25%, stone sword 25%, stone axe 10%,
            // iron sword 10%. Hunters always get a weapon: bow 40%, crossbow 20%, iron sword 25%,
            // silver sword 15%.
            float weapon = random.nextFloat();
            ItemStack hand = role == HumanRole.HUNTER
                    ? (weapon < 0.4f ? new ItemStack(Items.BOW)
                        : weapon < 0.6f ? new ItemStack(Items.CROSSBOW)
                        : weapon < 0.85f ? new ItemStack(Items.IRON_SWORD)
                        : new ItemStack(WaywardItems.SILVER_SWORD.get()))
                    : (weapon < 0.3f ? ItemStack.EMPTY
                        : weapon < 0.55f ? new ItemStack(Items.WOODEN_SWORD)
                        : weapon < 0.8f ? new ItemStack(Items.STONE_SWORD)
                        : weapon < 0.9f ? new ItemStack(Items.STONE_AXE)
                        : new ItemStack(Items.IRON_SWORD));
            if (!hand.isEmpty()) setItemSlot(EquipmentSlot.MAINHAND, hand);
        }
        // Replaces any weapon rolled above, so an angel always holds an angel blade.
        if (role == HumanRole.ANGEL) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(WaywardItems.ANGEL_BLADE.get()));
        // Runs after armour and weapon so the kit can see what the hunter already wears and holds.
        if (role == HumanRole.HUNTER) HunterKit.equip(this, random);
        // Every slot starts at 5%; the angel's main hand is raised to 25% afterwards, so the
        // override must follow this loop.
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0.05f);
        if (role == HumanRole.ANGEL) {
            setDropChance(EquipmentSlot.MAINHAND, 0.25f);
        }
    }

    /** Equips random pieces of a single armour tier. */
    private void armor(RandomSource random, Item head, Item chest, Item legs, Item feet) {
        // Each slot is rolled on its own: helmet 50%, chestplate 80%, leggings 60%, boots 70%, so
        // a human may end up with no armour at all.
        if (random.nextFloat() < 0.5f) setItemSlot(EquipmentSlot.HEAD, new ItemStack(head));
        if (random.nextFloat() < 0.8f) setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
        if (random.nextFloat() < 0.6f) setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
        if (random.nextFloat() < 0.7f) setItemSlot(EquipmentSlot.FEET, new ItemStack(feet));
    }

    /**
     * A hunter may identify an unknown monster kind it hits and aims for the weak spot of kinds it knows.
     * An angel blade in hand deals its own damage instead of the normal melee hit.
     */
    @Override
    public boolean doHurtTarget(Entity entity) {
        // All of this logic is server-only; clients fall through to the normal melee hit.
        if (entity instanceof LivingEntity target && !level().isClientSide()) {
            if (isHunter()) {
                MonsterRace monster = MonsterUtil.monsterRace(target);
                // One in IDENTIFY_ODDS (4) hits on an unknown kind identifies it; identify runs
                // before known is computed, so that same hit already aims at the weak spot.
                if (monster != null && !knowsKind(monster.getKind()) && getRandom().nextInt(IDENTIFY_ODDS) == 0) {
                    identify(monster.getKind());
                }
                boolean known = monster == null || knowsKind(monster.getKind());
                // Non-monster targets count as known and get their weak spot; an unknown monster
                // kind clears the aim with null.
                AimSystem.setAim(this, known ? AimSystem.weakSpotOf(target) : null);
            }
            ItemStack hand = getMainHandItem();
            if (hand.getItem() instanceof AngelBladeItem blade) {
                // The blade's own hurtEnemy replaces the vanilla hit, so last-hurt bookkeeping and
                // post-attack enchantment effects are done here and only on a hit.
                boolean hit = blade.hurtEnemy(hand, target, this);
                if (hit) {
                    setLastHurtMob(target);
                    if (level() instanceof ServerLevel sl) {
                        EnchantmentHelper.doPostAttackEffects(sl, target, target.damageSources().mobAttack(this));
                    }
                }
                return hit;
            }
        }
        return super.doHurtTarget(entity);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        // Holding a crossbow in either hand takes the crossbow path with power 1.6 and skips the
        // bow code.
        if (isHolding(is -> is.getItem() instanceof CrossbowItem)) {
            performCrossbowAttack(this, 1.6F);
            return;
        }
        ItemStack weapon = getItemInHand(ProjectileUtil.getWeaponHoldingHand(this,
                item -> item instanceof BowItem));
        ItemStack ammo = getProjectile(weapon);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, ammo, velocity, weapon);
        double dx = target.getX() - getX();
        // Aims at one third of the target's height, measured from the arrow's own start height.
        double dy = target.getY(0.3333333333333333) - arrow.getY();
        double dz = target.getZ() - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The dist * 0.2 lift offsets arrow drop over distance. Inaccuracy falls with difficulty
        // id: peaceful 14, easy 10, normal 6, hard 2.
        arrow.shoot(dx, dy + dist * 0.2, dz, 1.6F, 14 - level().getDifficulty().getId() * 4);
        // Pitch is 1 divided by a value in 0.8..1.2, so about 0.83..1.25.
        playSound(SoundEvents.ARROW_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        level().addFreshEntity(arrow);
    }

    @Override
    public void setChargingCrossbow(boolean charging) {
        // Synced so the client can animate the charge.
        entityData.set(CHARGING, charging);
    }

    public boolean isChargingCrossbow() {
        return entityData.get(CHARGING);
    }

    @Override
    public void onCrossbowAttackPerformed() {
        // Resets idle time after a crossbow shot, as the crossbow attack contract expects.
        noActionTime = 0;
    }

    @Override
    public boolean canFireProjectileWeapon(ProjectileWeaponItem weapon) {
        // Only the vanilla bow and crossbow items pass; any other projectile weapon is refused.
        return weapon == Items.BOW || weapon == Items.CROSSBOW;
    }

    /** An entity reported as this human's vehicle without actually riding it; null clears it. */
    public void setMimicVehicle(@Nullable Entity vehicle) {
        mimicVehicle = vehicle;
    }

    @Override
    public Entity getVehicle() {
        // A mimic vehicle takes priority over a real one; vanilla isPassenger reads getVehicle, so
        // a mimic vehicle also stops restingStill from returning true.
        return mimicVehicle != null ? mimicVehicle : super.getVehicle();
    }

    public boolean powerReady() {
        // Needs both an expired cooldown and the config switch; zero or negative cooldowns count
        // as expired.
        return powerCooldown <= 0 && WaywardConfig.humansUseCombatPowers();
    }

    public void setPowerCooldown(int ticks) {
        powerCooldown = ticks;
    }

    @Override
    public void aiStep() {
        // The superclass step runs first, so the cooldown, kit and contract logic act on this
        // tick's state.
        super.aiStep();
        if (powerCooldown > 0) {
            powerCooldown--;
        }
        // Hunters refresh their kit and tattoo every 10 ticks instead of every tick.
        if (!level().isClientSide() && isHunter() && tickCount % 10 == 0) {
            HunterKit.tick(this);
            AntiDemonTattooAbility.ensureHunterTattoo(this);
        }
        if (!level().isClientSide()) {
            if (Fairies.isFairy(this)) {
                Fairies.npcTick(this);
            }
            huntContract();
            // Demons occasionally leave a sulfur trail.
            if (tickCount % 20 == 0 && RaceUtil.isDemonRace(this) && getRandom().nextInt(180) == 0) {
                Sulfur.trail(this);
            }
        }
    }

    /**
     * Pursuit state lives for the life of this entity object and is handed to Relentless.tick on
     * every contract tick; it is not saved.
     */
    private final Relentless.State pursuit = new Relentless.State();
    /**
     * Set by huntContract and read by onClimbable; without a contract it is always false.
     */
    private boolean climbing;

    /** Chases the player stored as the assassin target, climbing walls it runs into. */
    private void huntContract() {
        // The contract is a player UUID stored in the entity's persistent data; removing that key
        // ends the hunt on the next tick.
        CompoundTag data = getPersistentData();
        if (!data.hasUUID("waywardcraft:assassin_target")) {
            climbing = false;
            return;
        }
        // Only called on the server, where the server reference is present; an offline player
        // resolves to null.
        ServerPlayer mark = level().getServer().getPlayerList().getPlayer(data.getUUID("waywardcraft:assassin_target"));
        // The mark must be alive and in the same level; otherwise the contract stays stored but
        // nothing happens until the player returns.
        if (mark != null && mark.level() == level() && mark.isAlive()) {
            setTarget(mark);
            setPersistenceRequired();
            // Running into a wall sets climbing, which makes onClimbable true so the human climbs
            // it like a ladder.
            climbing = horizontalCollision;
            if (tickCount % 10 == 0) {
                // Re-paths every 10 ticks at speed 1.3, so the route tracks a moving mark without
                // computing a path each tick.
                getNavigation().moveTo(mark, 1.3);
            }
            Relentless.tick(this, mark, pursuit, true);
            return;
        }
        climbing = false;
    }

    @Override
    public boolean onClimbable() {
        return climbing || super.onClimbable();
    }

    /**
     * Eight-slot hunter kit; saved under "HunterKit" only when it holds anything.
     */
    public final SimpleContainer kit = new SimpleContainer(8);
    private static final int IDENTIFY_ODDS = 4; // one in this many hits identifies an unknown kind

    /** Monster kinds this hunter can recognise; only ever added to. */
    private final Set<MonsterKind> knownKinds =
            EnumSet.of(MonsterKind.VAMPIRE, MonsterKind.WEREWOLF, MonsterKind.SHAPESHIFTER);

    public boolean knowsKind(MonsterKind kind) {
        return knownKinds.contains(kind);
    }

    /**
     * Names the kind and its first weakness to players within 24 blocks, and teaches every hunter within
     * 32 blocks to recognise it.
     */
    public void identify(MonsterKind kind) {
        // add returns false for a kind already known, so a known kind produces no chat line and no
        // sharing.
        if (!knownKinds.add(kind)) return;
        List<Weakness> weak = Weakness.of(kind);
        // Capitalises the first weakness text; for example "silver" becomes "Silver!". An empty
        // weakness list gives the fallback line.
        String how = weak.isEmpty() ? "It bleeds like anyone!"
                : Character.toUpperCase(weak.get(0).text().charAt(0)) + weak.get(0).text().substring(1) + "!";
        String line = "It's a " + kind.displayName().toLowerCase() + "! " + how;
        // The cast assumes the server, which holds because identify is reached from the
        // server-only branch of doHurtTarget. The test compares squared distances, so 576 means 24
        // blocks.
        for (ServerPlayer p : ((ServerLevel) level()).getPlayers(pl -> pl.distanceToSqr(this) < 24.0 * 24.0)) {
            sendChat(p, line);
        }
        // The box grows by 32 blocks on each side, a cube rather than a sphere, and includes this
        // hunter itself.
        for (HumanEntity other : level().getEntitiesOfClass(HumanEntity.class,
                getBoundingBox().inflate(32), HumanEntity::isHunter)) {
            other.knownKinds.add(kind);
            // Update the kit to match what is now known.
            HunterKit.tick(other);
        }
        HunterKit.tick(this);
    }

    // -- persistence --

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Every field that shapes the human is written here; KnownKinds is always written,
        // defaults included.
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", getVariant());
        tag.putBoolean("Slim", isSlim());
        tag.putString("Role", getRole().id());
        // Saving rolled keeps a reloaded human from re-running becomeWhatYouAre.
        tag.putBoolean("Rolled", rolled);
        if (!kit.isEmpty()) tag.put("HunterKit", kit.createTag(registryAccess()));
        ListTag known = new ListTag();
        for (var kind : knownKinds) known.add(StringTag.valueOf(kind.id()));
        tag.put("KnownKinds", known);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0 or false, so an old save gets variant 0 and wide arms.
        entityData.set(VARIANT, tag.getInt("Variant"));
        entityData.set(SLIM, tag.getBoolean("Slim"));
        // Without a saved role, derive it from the type.
        entityData.set(ROLE, tag.contains("Role") ? tag.getString("Role") : roleOf(getType()).id());
        rolled = tag.getBoolean("Rolled");
        // Tag type 10 selects a list of compound tags, the form the kit was saved in.
        if (tag.contains("HunterKit")) kit.fromTag(tag.getList("HunterKit", 10), registryAccess());
        // Tag type 8 selects string tags; ids that MonsterKind.byId does not recognise are
        // skipped.
        ListTag known = tag.getList("KnownKinds", 8);
        for (int i = 0; i < known.size(); i++) {
            var kind = MonsterKind.byId(known.getString(i));
            if (kind != null) knownKinds.add(kind);
        }
        // Role goals are not saved, so re-add them on load.
        if (!level().isClientSide()) applyRoleGoals();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Remains are handled before the normal drops; only Cain's type continues past the return
        // below.
        NpcRemains.onDeath(this, source);
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (getType() != WaywardEntities.HUMAN_CAIN.get()) return;
        // Cain drops a beehive, honeycomb and honey.
        RandomSource random = level.getRandom();
        spawnAtLocation(new ItemStack(Items.BEEHIVE));
        // Honeycomb count is 2..5 and honey bottles 1..2.
        spawnAtLocation(new ItemStack(Items.HONEYCOMB, 2 + random.nextInt(4)));
        spawnAtLocation(new ItemStack(Items.HONEY_BOTTLE, 1 + random.nextInt(2)));
    }

    // -- sound (generic humanoid) --

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Uses player sounds so humans sound like players.
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    public SoundSource getSoundSource() {
        // Plays on the neutral sound channel instead of the hostile one.
        return SoundSource.NEUTRAL;
    }

    /**
     * A human resting still skips movement on the server, except every 10th tick, so anything the check
     * misjudges corrects itself quickly.
     */
    @Override
    public void travel(Vec3 input) {
        // Adding getId() staggers the one-in-ten movement tick across humans; for example id 7 at
        // tickCount 3 gives 10 % 10 == 0 and moves.
        if (!level().isClientSide() && restingStill(input) && (tickCount + getId()) % 10 != 0) {
            return;
        }
        super.travel(input);
    }

    private boolean restingStill(Vec3 input) {
        Vec3 v = getDeltaMovement();
        // Every condition must hold: on ground, not jumping, near-zero input and horizontal speed,
        // not rising, outside water and lava, not riding or ridden, not climbing, with no path in
        // progress.
        return onGround() && !jumping && input.lengthSqr() < 1.0E-6
                && v.x * v.x + v.z * v.z < 1.0E-6 && v.y <= 0.0
                && !isInWater() && !isInLava() && !isPassenger() && !isVehicle()
                && !onClimbable() && getNavigation().isDone();
    }

    /** Persistent or named humans never despawn when far away. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // Any custom name, including the rolled names from finalizeSpawn, keeps a human from
        // despawning at range.
        return !isPersistenceRequired() && !hasCustomName() && super.removeWhenFarAway(distance);
    }

    /** Humans stay in peaceful difficulty. */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        // Also keeps humans present when the difficulty is set to peaceful.
        return false;
    }

    /** Sends "&lt;Name&gt; line" to a player as a gray system message. */
    public void sendChat(ServerPlayer to, String line) {
        // Formats like a player chat line, with the human's current name in angle brackets.
        to.sendSystemMessage(Component
                .literal("<" + getName().getString() + "> " + line)
                .withStyle(ChatFormatting.GRAY));
    }

    /** False only for a ghost player without a body. */
    static boolean hasBody(LivingEntity e) {
        // Any non-player and any non-ghost player counts as having a body; a ghost player has one
        // only when GhostUtil.hasBody says so.
        return !(e instanceof Player p) || !GhostUtil.isGhost(p) || GhostUtil.hasBody(p);
    }
}
