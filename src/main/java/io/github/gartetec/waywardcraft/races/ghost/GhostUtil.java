/*
 * Static helpers that decide whether a living entity is a ghost, whether it has a body right now,
 * which realm it belongs to, whether a hit counts as iron or salt, and how eroded its soul is.
 * Ghost status comes from the race instance through RaceAPI. The realm falls back to a dimension
 * id kept in persistent data under FREE_REALM_KEY, which handleBoundItemDeath writes and demonify
 * removes. Damaged soul is the base value of the DAMAGED_SOUL attribute, and isSoulSpent measures
 * it against MAX_SOUL.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.AstralPerceptionAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.PartialMaterializationAbility;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared ghost helpers.
 */
public final class GhostUtil {

    /**
     * Holds a dimension id string; realmOf parses it back into a level key.
     */
    public static final String FREE_REALM_KEY = "waywardcraft:free_realm";
    public static final String SOUL_DAMAGE_CD_KEY = "waywardcraft:soul_damage_cd";
    public static final double HEAVEN_DAMAGED_SOUL_CAP = 70.0;
    public static final double HEAVEN_SOUL_REPARATION_PER_SEC = 0.05;
    /** At or below this much soul left, a ghost in Hell becomes a demon. */
    public static final double DEMONIFY_SOUL_LEFT = 25.0;

    private GhostUtil() {}

    public static SupernaturalRace getGhostRace() {
        return WaywardRaces.GHOST.get();
    }

    public static boolean isGhost(LivingEntity entity) {
        return getGhostInstance(entity).isPresent();
    }

    public static boolean canBecomeGhost(SupernaturalRace race) {
        return RaceUtil.countsAsHuman(race) || race == WaywardRaces.GRACELESS_ANGEL.get()
                || race == WaywardRaces.GRACELESS_RIT_ZIEN.get() || race == WaywardRaces.GRACELESS_SERAPHIM.get();
    }

    /**
     * Any race whose class is GhostRace or a subclass of it matches; an entity with no race gives
     * an empty Optional.
     */
    public static Optional<SupernaturalRaceInstance> getGhostInstance(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity).getRace().filter(i -> i.getRace() instanceof GhostRace);
    }

    /** The ghost's realm: the race's own, else the recorded free realm (the Nether maps to Hell), else null. */
    @Nullable
    public static ResourceKey<Level> realmOf(LivingEntity entity) {
        // The race's own realm wins over the stored string, so a ghost whose race was built with a
        // realm ignores whatever persistent data names.
        ResourceKey<Level> raceRealm = getGhostInstance(entity)
                .map(i -> ((GhostRace) i.getRace()).getRealm()).orElse(null);
        if (raceRealm != null) {
            return raceRealm;
        }
        // getString yields an empty string when the key is absent, so an entity with nothing
        // recorded has no realm.
        String key = entity.getPersistentData().getString(FREE_REALM_KEY);
        if (key.isEmpty()) {
            return null;
        }
        // The Nether id is not parsed; it maps to the HELL key instead.
        if ("minecraft:the_nether".equals(key)) {
            return HellHelper.HELL;
        }
        // An id that is not a valid resource location makes ResourceLocation.parse throw here.
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(key));
    }

    public static boolean isMaterialized(LivingEntity entity) {
        // Non-ghosts fall through to false.
        return getGhostInstance(entity).map(GhostData::isMaterialized).orElse(false);
    }

    /** Possessing, materialized or in a free realm. */
    public static boolean hasBody(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // Being in a free realm alone counts as having a body, so GhostRace's tick keeps a ghost
        // visible there and lets it break blocks.
        return PossessionAPI.isPossessing(entity) || isMaterialized(entity) || isInFreeRealm(entity);
    }

    public static boolean isInFreeRealm(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // Does not check that the entity is a ghost; any entity in a spiritual realm returns true.
        return HellHelper.isSpiritualRealm(entity.level());
    }

    public static boolean canSeeGhosts(LivingEntity viewer) {
        if (viewer == null) {
            return false;
        }
        return isGhost(viewer) || AstralPerceptionAbility.has(viewer);
    }

    /** Makes mobs within 48 blocks drop the ghost as their target. */
    public static void clearAggroOn(LivingEntity ghost) {
        Level level = ghost.level();
        if (level.isClientSide()) {
            return;
        }
        // The inflated box is a cube reaching 48 blocks out on each axis, not a sphere; the
        // predicate admits only Mob instances, so the cast below cannot fail.
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, ghost.getBoundingBox().inflate(48.0),
                e -> e instanceof Mob)) {
            Mob m = (Mob) mob;
            if (m.getTarget() == ghost) {
                m.setTarget(null);
            }
        }
    }

    public static boolean isNonCorporeal(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (isGhost(entity)) {
            return true;
        }
        // A ghost counts as non-corporeal whatever its entity type; other entities rely on the
        // species tag.
        return entity.getType().is(SpeciesTags.NON_CORPOREAL);
    }

    public static boolean isCorporeal(LivingEntity entity) {
        return !isNonCorporeal(entity);
    }

    /** Salt or iron damage, or a hit from a living attacker holding an item whose id contains "iron". */
    public static boolean isIronOrSalt(DamageSource source) {
        if (source.is(SupernaturalDamageTypes.SALT)) {
            return true;
        }
        if (source.is(SupernaturalDamageTypes.IRON)) {
            return true;
        }
        // Only the direct entity's main hand is checked; an arrow is not a LivingEntity, so an
        // arrow from a player holding an iron sword returns false.
        Entity attacker = source.getDirectEntity();
        if (attacker instanceof LivingEntity living) {
            ItemStack held = living.getMainHandItem();
            // For example, a description id of "item.minecraft.iron_sword" contains "iron" and
            // matches.
            return !held.isEmpty() && held.getDescriptionId().toLowerCase().contains("iron");
        }
        return false;
    }

    /**
     * Applies the same substring test as isIronOrSalt to one stack; a null or empty stack gives
     * false.
     */
    public static boolean isIronItem(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            return stack.getDescriptionId().toLowerCase().contains("iron");
        }
        return false;
    }

    /** Sends the ghost to Heaven or Hell by karma and makes it a ghost of that realm. */
    public static void handleBoundItemDeath(ServerPlayer player) {
        PartialMaterializationAbility.forceOff(player);
        ServerLevel target = KarmaAPI.destination(player) == KarmaAPI.Destination.HEAVEN
                ? player.server.getLevel(HeavenHelper.HEAVEN) : HellHelper.hell(player.server);
        // Either lookup can give null, and the overworld is then used instead.
        if (target == null) {
            target = player.server.overworld();
        }
        getGhostInstance(player).ifPresent(GhostData::clearBinding);
        // The recorded realm is the actual target, so with the overworld fallback the overworld id
        // is what gets stored.
        player.getPersistentData().putString(FREE_REALM_KEY, target.dimension().location().toString());
        player.setHealth(player.getMaxHealth());
        Vec3 spawn = HellHelper.realmSpawn(target);
        player.teleportTo(target, spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
        // Heaven is judged from the chosen level: if the Heaven level is missing and the overworld
        // is used, heaven is false and the player becomes HELL_GHOST and gets "charlies_inferno".
        boolean heaven = HeavenHelper.isHeaven(target);
        RaceAPI.getRaceFrom(player)
                .setRace(heaven ? WaywardRaces.HEAVEN_GHOST.get() : WaywardRaces.HELL_GHOST.get(), false);
        WaywardAdvancements.award(player, heaven ? "sent_to_heaven" : "charlies_inferno");
        player.displayClientMessage(Component.literal(heaven
                ? "Something took you up. This is Heaven now, and it is yours."
                : "Something took you down. Your heart sank; you were breathless."), false);
    }

    public static boolean isSoulSpent(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(SupernaturalAttributes.MAX_SOUL);
        if (attr == null) {
            return false;
        }
        double max = attr.getValue();
        // Example: max 100 with 75 damaged leaves 25, which is at or below DEMONIFY_SOUL_LEFT, so
        // the soul is spent; a max of 0 never counts as spent.
        return max > 0.0 && max - getDamagedSoul(entity) <= DEMONIFY_SOUL_LEFT;
    }

    public static void demonify(ServerPlayer player) {
        // Dropping both keys means realmOf no longer finds a stored free realm for the new demon.
        player.getPersistentData().remove(SOUL_DAMAGE_CD_KEY);
        player.getPersistentData().remove(FREE_REALM_KEY);
        // Damaged soul is zeroed both before and after the race change, so it reads 0 after
        // setRace whatever that call does to the attribute.
        setDamagedSoul(player, 0.0);
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.DEMON.get(), false);
        setDamagedSoul(player, 0.0);
        WaywardAdvancements.award(player, "become_demon");
        player.sendSystemMessage(Component.literal("Your soul has fully eroded... you are reborn as a Demon."));
    }

    public static double getDamagedSoul(LivingEntity entity) {
        AttributeInstance a = entity.getAttribute(SupernaturalAttributes.DAMAGED_SOUL);
        // Reads the base value, so modifiers on DAMAGED_SOUL do not count; an entity without the
        // attribute reads 0.
        return a == null ? 0.0 : a.getBaseValue();
    }

    public static void addDamagedSoul(LivingEntity entity, double amount) {
        AttributeInstance a = entity.getAttribute(SupernaturalAttributes.DAMAGED_SOUL);
        if (a != null) {
            // Unlike healDamagedSoul there is no clamp, so a negative amount can take the value
            // below 0.
            a.setBaseValue(a.getBaseValue() + amount);
        }
    }

    public static void healDamagedSoul(LivingEntity entity, double amount) {
        AttributeInstance a = entity.getAttribute(SupernaturalAttributes.DAMAGED_SOUL);
        if (a != null) {
            // Clamped at 0: healing 0.05 from a value of 0.03 leaves 0, not -0.02.
            a.setBaseValue(Math.max(0.0, a.getBaseValue() - amount));
        }
    }

    public static void setDamagedSoul(LivingEntity entity, double value) {
        AttributeInstance a = entity.getAttribute(SupernaturalAttributes.DAMAGED_SOUL);
        if (a != null) {
            // Does nothing when the entity lacks the attribute, as in the other soul helpers.
            a.setBaseValue(value);
        }
    }
}
