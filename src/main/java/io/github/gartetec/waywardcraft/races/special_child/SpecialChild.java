/*
 * Keeps the Special Child state of a player in persistent data: a special flag, a deduplicated
 * list of type ids, a sip counter, archangel compatibility ids and boolean flags. Writers such as
 * make, addSips, addCompatibility and makeCandidate update that data and mirror it into Skill Tree
 * currencies through setCurrency, while the queries accept either the data or a positive currency.
 * Sips become two permanent attribute modifiers through applyBonuses, which recomputes them from
 * scratch each time it runs. resync rebuilds every mirror from the data and then reapplies the
 * bonuses, so the data wins whenever the two disagree.
 */
package io.github.gartetec.waywardcraft.races.special_child;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.angel.ArchAngelType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Special Child — a human carrying demon-blood. They get one or more types (Brute / Telepath / Witch),
 * and every sip of demon-blood they drink adds to permanent attack and health bonuses.
 * State lives in persistent data and is mirrored into Skill Tree currencies.
 */
public final class SpecialChild {

    private SpecialChild() {}

    /**
     * The special, vessel, immunity, control and candidate keys hold booleans, the types and
     * compat keys hold string lists of ids, and the sips key holds an int.
     */
    public static final String KEY_SPECIAL = "waywardcraft:special_child";
    public static final String KEY_TYPES = "waywardcraft:special_types";
    public static final String KEY_SIPS = "waywardcraft:demon_sips";
    public static final String KEY_COMPAT = "waywardcraft:archangel_compat";
    public static final String KEY_PERFECT_VESSEL = "waywardcraft:perfect_vessel";
    public static final String KEY_IMMUNITY = "waywardcraft:immunity";
    public static final String KEY_DEMONIC_CONTROL = "waywardcraft:demonic_control";
    public static final String KEY_CANDIDATE = "waywardcraft:archangel_candidate";

    // ── Skill Tree currency mirrors ──
    public static final ResourceLocation CUR_SPECIAL = rl("special_child");
    public static final ResourceLocation CUR_SIPS = rl("demon_sips");
    public static final ResourceLocation CUR_CANDIDATE = rl("archangel_candidate");

    /**
     * Fixed modifier ids, one per attribute, so each recomputation replaces the earlier bonus
     * instead of stacking a new one beside it.
     */
    private static final ResourceLocation SIP_ATTACK = rl("demon_blood_attack");
    private static final ResourceLocation SIP_HEALTH = rl("demon_blood_health");

    public static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    /**
     * Per-type currency id: BRUTE gives waywardcraft:special_brute. resync writes one of these for
     * every type.
     */
    public static ResourceLocation currencyFor(SpecialType type) {
        return rl("special_" + type.id());
    }

    // ── queries ──

    /** True with no race, or with a race that counts as human. */
    public static boolean isHuman(Player player) {
        // getRace() yields an Optional, so a player with no race instance resolves to null and
        // counts as human.
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
        return race == null || RaceUtil.countsAsHuman(race);
    }

    /**
     * Both sources are gated on being human, so a player who later gains a non-human race stops
     * counting as special even though the stored flag stays.
     */
    public static boolean isSpecial(Player player) {
        return isHuman(player) && (player.getPersistentData().getBoolean(KEY_SPECIAL)
                || SkillAPI.getPoints(player, CUR_SPECIAL) > 0);
    }

    /**
     * Unlike isSpecial this does not check isHuman; either the stored type list or a positive
     * per-type currency is enough.
     */
    public static boolean hasType(Player player, SpecialType type) {
        return types(player).contains(type) || SkillAPI.getPoints(player, currencyFor(type)) > 0;
    }

    /**
     * Ids that byId doesn't know are skipped and repeats collapse, keeping first-seen order; a
     * missing key yields an empty list.
     */
    public static List<SpecialType> types(Player player) {
        List<SpecialType> out = new ArrayList<>();
        ListTag list = player.getPersistentData().getList(KEY_TYPES, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            SpecialType t = SpecialType.byId(list.getString(i));
            if (t != null && !out.contains(t)) out.add(t);
        }
        return out;
    }

    public static int sips(Player player) {
        // A missing key reads as 0.
        return player.getPersistentData().getInt(KEY_SIPS);
    }

    // ── flags ──

    public static boolean hasFlag(LivingEntity entity, String key) {
        return entity.getPersistentData().getBoolean(key);
    }

    public static boolean isImmune(LivingEntity entity) {
        return hasFlag(entity, KEY_IMMUNITY);
    }

    public static boolean isPerfectVessel(LivingEntity entity) {
        return hasFlag(entity, KEY_PERFECT_VESSEL);
    }

    /** Whether the victim is a perfect vessel or is compatible with this archangel type. */
    public static boolean isCompatibleVessel(LivingEntity victim, ArchAngelType type) {
        // A perfect vessel matches every type, even a null one.
        if (isPerfectVessel(victim)) return true;
        if (type == null) return false;
        ListTag list = victim.getPersistentData().getList(KEY_COMPAT, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (type.id().equals(list.getString(i))) return true;
        }
        return false;
    }

    public static boolean addCompatibility(ServerPlayer player, ArchAngelType type) {
        // Returns false and writes nothing when the id is already stored; otherwise the list is
        // put back so a list created for an absent key gets saved.
        ListTag list = player.getPersistentData().getList(KEY_COMPAT, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (type.id().equals(list.getString(i))) return false;
        }
        list.add(StringTag.valueOf(type.id()));
        player.getPersistentData().put(KEY_COMPAT, list);
        return true;
    }

    // ── becoming a special child ──

    /** Make them special with the given type. Returns false if they aren't human or already had that type. */
    public static boolean make(ServerPlayer player, SpecialType type) {
        // Non-humans are rejected before any data is touched.
        if (!isHuman(player)) return false;
        // fresh is captured before the flag is written so the message can tell a first-time child
        // from one gaining another type.
        boolean fresh = !player.getPersistentData().getBoolean(KEY_SPECIAL);
        player.getPersistentData().putBoolean(KEY_SPECIAL, true);
        List<SpecialType> have = types(player);
        // The flag is already set at this point, so passing an owned type still marks the player
        // special while returning false and skipping currencies, message and advancement.
        if (have.contains(type)) return false;
        ListTag list = player.getPersistentData().getList(KEY_TYPES, Tag.TAG_STRING);
        list.add(StringTag.valueOf(type.id()));
        player.getPersistentData().put(KEY_TYPES, list);
        // Both currencies are set to 1, not incremented, so repeated calls leave them at 1.
        setCurrency(player, CUR_SPECIAL, 1);
        setCurrency(player, currencyFor(type), 1);
        player.sendSystemMessage(Component.literal(fresh
                ? "Something in you has always been a little wrong. You are a Special Child: a "
                + type.title() + ". " + type.description()
                : "The blood finds a new road in you. You are also a " + type.title()
                + ". " + type.description())
                .withStyle(ChatFormatting.GOLD));
        WaywardDebug.log(WaywardDebug.SPECIES, "{} is a special child: {}",
                player.getName().getString(), type);
        WaywardAdvancements.award(player, "special_child");
        return true;
    }

    /** A random roll among the types enabled in config (all types if none are). */
    public static SpecialType rollType(RandomSource random) {
        List<SpecialType> pool = new ArrayList<>();
        // Config ids are trimmed and lowercased before lookup; unknown ids are dropped and
        // duplicates kept once so they don't weight the roll. Example: entries "Witch ", "brute",
        // "witch" give the pool WITCH, BRUTE, each picked with chance 1/2.
        for (String id : WaywardConfig.specialTypePool()) {
            SpecialType t = SpecialType.byId(id.trim().toLowerCase());
            if (t != null && !pool.contains(t)) pool.add(t);
        }
        // An empty config, or one with only unknown ids, falls back to all three types with equal
        // chance.
        if (pool.isEmpty()) pool.addAll(List.of(SpecialType.values()));
        return pool.get(random.nextInt(pool.size()));
    }

    /** A random type they don't already have (null if they have them all). */
    public static SpecialType rollNewType(ServerPlayer player) {
        List<SpecialType> have = types(player);
        List<SpecialType> pool = new ArrayList<>();
        // The pool is every type not yet in the stored list; with all three owned it is empty and
        // null is returned.
        for (SpecialType t : SpecialType.values()) if (!have.contains(t)) pool.add(t);
        return pool.isEmpty() ? null : pool.get(player.getRandom().nextInt(pool.size()));
    }

    /** The small configured chance to make a not-yet-special human special. */
    public static void tryRollOnHuman(ServerPlayer player) {
        // Already-special humans are skipped; non-humans pass this check but are refused inside
        // make.
        if (isSpecial(player)) return;
        // nextDouble lies in [0, 1), so a chance of 0.05 succeeds about one time in twenty, 0
        // never succeeds and 1 or more always does.
        if (player.getRandom().nextDouble() >= WaywardConfig.specialChildChance()) return;
        make(player, rollType(player.getRandom()));
    }

    // ── demon blood sips → stat bonuses ──

    public static void addSips(ServerPlayer player, int count) {
        // Non-humans gain nothing; the new total is written to data and currency before the
        // bonuses are recomputed.
        if (!isHuman(player)) return;
        int before = sips(player);
        int after = before + count;
        player.getPersistentData().putInt(KEY_SIPS, after);
        setCurrency(player, CUR_SIPS, after);
        applyBonuses(player);
        // little in-character nudges at each new step
        int perAttack = Math.max(1, WaywardConfig.sipsPerAttack());
        int perHealth = Math.max(1, WaywardConfig.sipsPerHealth());
        // Integer division counts completed steps, so a message fires only when a step boundary is
        // crossed. With 5 sips per step, going 4 to 6 moves 0 to 1 and prints; 6 to 8 stays at 1
        // and prints nothing; a jump over several steps prints once.
        if (after / perAttack > before / perAttack)
            player.sendSystemMessage(Component.literal("The blood settles into your arms. You hit harder.")
                    .withStyle(ChatFormatting.DARK_RED));
        if (after / perHealth > before / perHealth)
            player.sendSystemMessage(Component.literal("The blood settles into your bones. You can take more.")
                    .withStyle(ChatFormatting.DARK_RED));
    }

    /** Recompute the two permanent bonus modifiers — idempotent; safe to call repeatedly. */
    public static void applyBonuses(ServerPlayer player) {
        // Non-humans are treated as having 0 sips, which removes both modifiers.
        int sips = isHuman(player) ? sips(player) : 0;
        // one point per configured number of sips, floored
        double attack = (double) sips / Math.max(1, WaywardConfig.sipsPerAttack());
        double health = (double) sips / Math.max(1, WaywardConfig.sipsPerHealth());
        // Example: 7 sips with 3 per attack and 4 per health gives floor(2.33) = 2 attack damage
        // and floor(1.75) = 1 max health.
        setModifier(player, Attributes.ATTACK_DAMAGE, SIP_ATTACK, Math.floor(attack));
        setModifier(player, Attributes.MAX_HEALTH, SIP_HEALTH, Math.floor(health));
    }

    private static void setModifier(LivingEntity entity, Holder<Attribute> attr,
                                    ResourceLocation id, double amount) {
        AttributeInstance inst = entity.getAttribute(attr);
        // Entities lacking the attribute are left alone.
        if (inst == null) return;
        AttributeModifier existing = inst.getModifier(id);
        // Zero or negative amounts mean no bonus, so any existing modifier is removed.
        if (amount <= 0) {
            if (existing != null) inst.removeModifier(id);
            return;
        }
        // An unchanged amount returns early, which keeps the once-a-second call from rebuilding
        // the modifier each time.
        if (existing != null && existing.amount() == amount) return;
        // The old modifier goes first because adding one whose id is already present is refused.
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    // ── archangel candidacy ──

    public static boolean isCandidate(Player player) {
        // Not gated on isHuman; either the flag or the currency counts.
        return player.getPersistentData().getBoolean(KEY_CANDIDATE)
                || SkillAPI.getPoints(player, CUR_CANDIDATE) > 0;
    }

    public static void makeCandidate(ServerPlayer player) {
        player.getPersistentData().putBoolean(KEY_CANDIDATE, true);
        setCurrency(player, CUR_CANDIDATE, 1);
        WaywardAdvancements.award(player, "archangel_candidate");
    }

    // ── skill-currency sync (idempotent set) ──

    public static void setCurrency(ServerPlayer player, ResourceLocation currency, int value) {
        // Sets by difference: with 3 points held and 1 wanted, addPoints gets -2; equal values
        // make no call.
        int have = SkillAPI.getPoints(player, currency);
        if (have != value) SkillAPI.addPoints(player, currency, value - have);
    }

    /** Bring the currency mirrors in line with the persistent-data truth. Runs on login and periodically. */
    public static void resync(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean human = isHuman(player);
        // For non-humans the special and per-type currencies are forced to 0 even when the data
        // says otherwise, while sips and candidate mirror the data regardless of race.
        setCurrency(player, CUR_SPECIAL, (human && data.getBoolean(KEY_SPECIAL)) ? 1 : 0);
        for (SpecialType t : SpecialType.values()) {
            // types(player) is re-read on each iteration; its result doesn't change inside the
            // loop.
            setCurrency(player, currencyFor(t), (human && types(player).contains(t)) ? 1 : 0);
        }
        setCurrency(player, CUR_SIPS, data.getInt(KEY_SIPS));
        setCurrency(player, CUR_CANDIDATE, data.getBoolean(KEY_CANDIDATE) ? 1 : 0);
        applyBonuses(player);
    }
}
