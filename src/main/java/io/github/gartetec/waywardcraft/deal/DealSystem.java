/*
 * Runs soul deals between a demon and a seller who has a soul. A live bargain is an in-memory
 * DealSession, indexed by id in SESSIONS and by each party's UUID in SESSION_OF, so those two maps
 * must always change together. Each action from a client screen goes through onClient. When both
 * sides count as sealed, finish turns the terms into a persisted Deal in DealData and grants what
 * is due at once. An NPC side counts as sealed whenever the terms have no problem. From then on,
 * server ticks and death, respawn and login events drive the deal: hounds hunt a seller whose soul
 * is due, dying sellers are collected and marked damned, a dead NPC demon's deals pass to Hell,
 * and each player's deal list and buffs are kept in sync.
 */
package io.github.gartetec.waywardcraft.deal;

import com.mojang.authlib.GameProfile;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.event.WaywardCraftEvents;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.item.MagicCompassItem;
import io.github.gartetec.waywardcraft.network.C2SDealPayload;
import io.github.gartetec.waywardcraft.network.S2CDealStatePayload;
import io.github.gartetec.waywardcraft.network.S2CDealViewsPayload;
import io.github.gartetec.waywardcraft.network.S2COpenDealPayload;
import io.github.gartetec.waywardcraft.possession.OfflinePlayerData;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Deals between a demon and a seller: the live bargaining sessions, sealing them into a {@link Deal},
 * and what a sealed deal does over time (hounds, collection, buffs).
 *
 * <p>Session state lives server-side only, in memory.</p>
 */
public final class DealSystem {
    /**
     * Only static members; nothing creates an instance.
     */
    private DealSystem() {}

    /**
     * Skill id whose points and progress hold a demon's collected souls, at 100 progress per whole
     * soul; applyBuffs reads the points and addSouls writes the progress.
     */
    public static final ResourceLocation SOULS = ResourceLocation.fromNamespaceAndPath("waywardcraft", "souls_collected");

    /**
     * Must run once at startup: it subscribes the static handlers below and marks the four wish
     * keys as per-life data.
     */
    public static void init() {
        // Registering the class itself, not an instance, hooks up every static @SubscribeEvent
        // method in this file.
        NeoForge.EVENT_BUS.register(DealSystem.class);
        // These wishes last one life.
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_FAME);
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_REGEN);
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_RESIST);
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_SAVES);
    }

    /**
     * Persistent-data levels written by grant and turned into infinite effects by applyBuffs every
     * second; fame and regeneration hold 1-4.
     */
    public static final String KEY_FAME = "waywardcraft:deal_fame";
    public static final String KEY_REGEN = "waywardcraft:deal_regeneration";
    /**
     * Resistance level, capped at 2 by grant even with four Protection entries.
     */
    public static final String KEY_RESIST = "waywardcraft:deal_resistance";
    /**
     * A count of remaining death saves, not a level; onDeathSaved spends one per cancelled death.
     */
    public static final String KEY_SAVES = "waywardcraft:deal_saves";
    /** Set on a player whose soul was collected; they respawn in Hell. */
    public static final String KEY_DAMNED = "waywardcraft:damned";

    /** The target an assassin demon is set on. */
    public static final String KEY_ASSASSIN_TARGET = "waywardcraft:assassin_target";
    /**
     * Also drives the deal loop in onServerTick: hounds, tracking, Cain and assassins are checked
     * only on ticks that are multiples of this.
     */
    private static final int CHECK_INTERVAL = 100; // 5 seconds
    /**
     * Hounds created per wave; fewer join the world when spawning or finding a standing spot
     * fails.
     */
    private static final int HOUNDS = 3;
    /**
     * Measured on the Deal.now() clock against createdAt, the same clock dueAt uses at 60 per
     * minute, so this is three minutes before an NPC assassin moves.
     */
    private static final int NPC_ASSASSIN_DELAY = 180;

    // Keys on NPCs.
    /** 1 = will deal, 2 = won't; rolled once so a refusal stands. */
    public static final String KEY_WILLING = "waywardcraft:deal_willing";
    /**
     * One roll in a hundred makes an NPC willing; the result is stored under KEY_WILLING, so a
     * refused demon can't keep rerolling.
     */
    private static final float WILLING_CHANCE = 0.01f;
    /**
     * Maximum distance between the two parties before tickSessions drops the deal; they must also
     * share a level.
     */
    private static final double SESSION_REACH = 16.0;

    /** Replaces the modifier under this id, or just removes it when off. */
    private static void tune(@Nullable AttributeInstance inst, ResourceLocation id, double amount, boolean on) {
        // Entities without this attribute get nothing and no error.
        if (inst == null) return;
        // Removing first keeps a single modifier per id, so calling tune again with a new amount
        // replaces the bonus instead of stacking it.
        if (inst.getModifier(id) != null) inst.removeModifier(id);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount, so an amount of 2.0
        // triples it and 0.5 gives 150%; a zero amount just leaves the old modifier removed.
        if (on && amount != 0.0) inst.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    /**
     * Ids for the demon's soul bonus on health, attack and armour, all set to the same multiplier
     * in applyBuffs.
     */
    private static final ResourceLocation SOUL_HEALTH = rl("soul_bonus_health");
    private static final ResourceLocation SOUL_ATTACK = rl("soul_bonus_attack");
    private static final ResourceLocation SOUL_ARMOR = rl("soul_bonus_armor");
    /**
     * Flat negative max-energy modifier that grows with each deal the demon still has owed.
     */
    private static final ResourceLocation DEBT_ENERGY_MOD = rl("deal_debt_energy");

    /** Open sessions by id, and which session each party is in. */
    private static final Map<Integer, DealSession> SESSIONS = new HashMap<>();
    /**
     * Maps each party's UUID to its session id; inSession and partnerOf rely on this, and close
     * removes both parties.
     */
    private static final Map<UUID, Integer> SESSION_OF = new HashMap<>();
    /**
     * Overworld game time of the last hound release per deal id; kept only in memory, so a restart
     * forgets it.
     */
    private static final Map<Integer, Long> LAST_RELEASE = new HashMap<>();
    /**
     * Session ids start at 1 and only grow while the server runs; they are never reused.
     */
    private static int nextSession = 1;

    /**
     * On the Deal.now() clock, 7200 is two hours of minutes at 60 each, after which an unfinished
     * assassination lapses.
     */
    private static final long ASSASSINATION_WINDOW = 7200L;
    /**
     * A hunt lasts five minutes and the rest after it ten; an NPC seller's waves are spaced by the
     * sum.
     */
    private static final long HUNT_SECONDS = 300L;
    private static final long REST_SECONDS = 600L;

    /** Fractional souls kept under the old storage; folded into the tally on the next collection. */
    private static final String KEY_SOUL_FRACTION = "waywardcraft:soul_fraction";

    /**
     * Builds an id in this mod's namespace.
     */
    private static ResourceLocation rl(String path) {
        return  ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }


    /**
     * RaceUtil.demonTier gets null when the entity has no race; whatever tier it gives then
     * decides if such an entity may deal.
     */
    public static boolean canDeal(LivingEntity demon) {
        // Demons of tier 2 and up can deal.
        return RaceUtil.demonTier(RaceAPI.getRaceFrom(demon).getRace().map(instance -> instance.getRace()).orElse(null)) >= 2;
    }

    /**
     * Whether this entity has a soul to sell: humans, ghosts, and anything with no race.
     */
    public static boolean hasSoul(LivingEntity entity) {
        // Null means the entity has no race at all, which counts as having a soul below.
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace().map(instance -> instance.getRace()).orElse(null);
        // Race null is tested first, so the RaceUtil checks never see a null race.
        return race == null || RaceUtil.countsAsHuman(race) || RaceUtil.isGhostRace(race);
    }

    /** Whether this demon can offer the aspect. */
    public static boolean knows(LivingEntity demon, DealAspect aspect) {
        // Basic aspects need no learning; every demon that can deal offers them.
        if (aspect.basic()) return true;
        // A player demon learns an aspect by a boolean flag in persistent data named by the
        // aspect; a missing flag reads false.
        if (demon instanceof ServerPlayer player) return player.getPersistentData().getBoolean(aspect.flag());
        // An NPC's advanced aspects are rolled once and kept on the mob.
        return npcAspects(demon).contains(aspect.name());
    }

    private static final String NPC_ASPECTS = "waywardcraft:deal_aspects";

    /** The advanced aspects this NPC knows, rolled once and stored on it. */
    public static Set<String> npcAspects(LivingEntity demon) {
        // Rolled lazily on first query and then stored, so later queries and saves return the same
        // set.
        CompoundTag data = demon.getPersistentData();
        if (!data.contains(NPC_ASPECTS)) {
            List<DealAspect> advanced = new ArrayList<>();
            // Only the advanced aspects enter the pool; basic ones are answered by knows without
            // this list.
            for (DealAspect a : DealAspect.values()) if (!a.basic()) advanced.add(a);
            // The order is seeded by the UUID, so a given demon ranks the aspects the same way
            // each time the roll happens.
            Collections.shuffle(advanced, new Random(demon.getUUID().getLeastSignificantBits()));
            // nextInt(4) gives 0-3, so the count is 2-5; this part uses the entity's own random,
            // not the seeded one.
            int n = 2 + demon.getRandom().nextInt(4); // 2-5 of them
            ListTag list = new ListTag();
            // The size bound keeps the loop inside the list when fewer advanced aspects exist than
            // the rolled count.
            for (int i = 0; i < n && i < advanced.size(); i++) list.add(StringTag.valueOf(advanced.get(i).name()));
            data.put(NPC_ASPECTS, list);
        }
        Set<String> out = new HashSet<>();
        // Type id 8 is the NBT string tag, so only string entries are read back.
        ListTag list = data.getList(NPC_ASPECTS, 8);
        for (int i = 0; i < list.size(); i++) out.add(list.getString(i));
        return out;
    }

    /** Names of the aspects this demon can offer. */
    private static List<String> allowedNames(LivingEntity demon) {
        List<String> out = new ArrayList<>();
        // Goes through knows, so the list follows the same rules used to validate a write.
        for (DealAspect a : DealAspect.values()) if (knows(demon, a)) out.add(a.name());
        return out;
    }

    /** Sellers whose souls this demon (or Hell) still holds, offered as Redemption targets. Excludes the buyer. */
    private static List<String> owedTo(MinecraftServer server, UUID dealer, UUID buyer) {
        List<String> out =  new ArrayList<>();
        for (Deal d : DealData.get(server).all()) {
            // A deal passes when this dealer made it or Hell holds it; Hell-held souls can be
            // redeemed from any demon.
            if (!d.demon.equals(dealer) && !d.heldByHell()) continue;
            // Skips settled deals, the buyer's own soul and repeats of a name already listed, so
            // each seller appears once.
            if (!d.owed() || d.seller.equals(buyer) || out.contains(d.sellerName)) continue;
            out.add(d.sellerName);
        }
        return out;
    }

    /**
     * Owed deals this demon (or Hell) holds for the named seller, matched by stored name or by the
     * online player of that name.
     */
    private static List<Deal> heldSouls(MinecraftServer server, UUID dealer, String name) {
        List<Deal> out = new ArrayList<>();
        // Trimmed so stray spaces from the screen don't stop a match.
        String n = name.trim();
        // The online lookup catches a seller whose current name differs from the name stored on
        // the deal.
        ServerPlayer online = server.getPlayerList().getPlayerByName(n);
        for (Deal d : DealData.get(server).all()) {
            if (!d.demon.equals(dealer) && !d.heldByHell()) continue;
            if (!d.owed()) continue;
            // A deal matches on a case-insensitive stored name or on the online player's UUID; for
            // example "alex" matches a stored "Alex".
            if (!d.sellerName.equalsIgnoreCase(n) && (online == null || !d.seller.equals(online.getUUID()))) continue;
            out.add(d);
        }
        return out;
    }

    /** Half the minutes left on the soonest held deal for this name, or -1 if none is held. */
    private static int redemptionCap(MinecraftServer server, UUID dealer, String name) {
        // Long.MAX_VALUE marks that nothing matched, which turns into the -1 result.
        long soonest = Long.MAX_VALUE;
        // Deal.now() uses the unit dueAt is built in, 60 per minute, so this is the time left on
        // the soonest deal.
        for (Deal d : heldSouls(server, dealer, name)) soonest = Math.min(soonest, d.dueAt - Deal.now());
        if (soonest == Long.MAX_VALUE) return -1;
        // For example 1500 left gives 25 minutes, then 12; under 120 left gives 0, and an overdue
        // deal is clamped to 0 instead of going negative.
        return (int) Math.max(0, soonest / 60 / 2); // half of the time left
    }

    /** A player's custom name if set, else their profile name; other entities by their display name. */
    private static String name(LivingEntity e) {
        if (e instanceof ServerPlayer player) {
            // A custom name wins for players so renamed players show that name in deals.
            return player.getCustomName() != null ? player.getCustomName().getString() : player.getGameProfile().getName();
        }
        return e.getName().getString();
    }

    /** The spells the demon knows, by path, sorted. */
    private static List<String> spellsOf(LivingEntity demon) {
        List<String> out = new ArrayList<>();
        // The demon may have no spell storage, and then it offers no spells.
        io.github.gartetec.supernaturalcore.spell.impl.SpellStorage storage = io.github.gartetec.supernaturalcore.spell.SpellAPI.getSpellsFrom(demon);
        if (storage == null) return out;

        // Only the path is kept, so spells from different namespaces that share a path look the
        // same on the screen.
        for (ResourceLocation id : storage.getKnownSpells()) out.add(id.getPath());
        // Sorted so the screen lists spells in a stable order.
        out.sort(String::compareTo);
        return out;
    }

    /** Online players, by name. */
    private static List<String> playerNames(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        // Profile names are used here, not custom names, since locate, assassinate and resurrect
        // look players up by profile name.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) out.add(player.getGameProfile().getName());
        return out;
    }


    /** NPC names that can be written as targets. */
    private static List<String> npcNames() { return List.of("Cain"); }

    /**
     * Answers from SESSION_OF only, so it is true for both the demon and the seller.
     */
    public static boolean inSession(Entity entity) { return SESSION_OF.containsKey(entity.getUUID()); }

    /**
     * The other party of this entity's session, or null if it isn't in one.
     */
    @Nullable
    public static LivingEntity partnerOf(LivingEntity npc) {
        // Both map lookups may miss; either miss returns null.
        Integer id = SESSION_OF.get(npc.getUUID());
        DealSession s = id == null ? null : SESSIONS.get(id);
        // A client-side entity has no server and so no partner.
        if (s == null || npc.level().getServer() == null) return null;

        // Whichever side this entity is not is the partner.
        UUID other = s.demon.equals(npc.getUUID()) ? s.seller : s.demon;
        return find(npc.level().getServer(), other);
    }

    /** A player demon opens a deal with a player seller. */
    public static void openWithPlayer(ServerPlayer demon, ServerPlayer seller) {
        // The soul check comes before busy, so a soulless target gets this message and no session
        // is made.
        if (!hasSoul(seller)) {
            demon.displayClientMessage(Component.literal("Only a human or a ghost has a soul to sell.").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // busy has already told any player involved why nothing opens.
        if (busy(demon, seller)) return;

        DealSession s = start(demon, false, seller, false);
        seller.displayClientMessage(Component.literal(name(demon) + " has an offer for you...").withStyle(ChatFormatting.DARK_RED), true);
        // Each player gets the screen for their side; the demon's flag true lets it set minutes.
        sendOpen(demon, s, true);
        sendOpen(seller, s, false);
    }

    /**
     * A player seller opens a deal with an NPC demon, which sets its own minutes.
     */
    public static void openWithNpcDemon(ServerPlayer seller, HumanEntity demon) {
        // The NPC demon speaks the refusal in chat, in place of an action-bar message.
        if (!hasSoul(seller)) {
            demon.sendChat(seller, "You've got nothing I want. Humans and ghosts, that's who I deal with.");
            return;
        }
        if (busy(demon, seller)) return;
        // Only the seller is a player here, so only the seller's screen opens.
        DealSession s = start(demon, true, seller, false);
        // The terms are empty at this point, so npcMinutes draws from the one-slot range; changed
        // recomputes the minutes after each edit.
        s.minutes = npcMinutes(s);
        demon.sendChat(seller, "So. What'll it be?");
        sendOpen(seller, s, false);
    }

    /**
     * A player demon pitches an NPC with a soul. Whether the NPC is willing is rolled once and kept.
     */
    public static void openWithNpcSeller(ServerPlayer demon, HumanEntity seller) {
        // A tier-2 demon NPC can't sell here even when its race would otherwise count as having a
        // soul.
        if (!hasSoul(seller) || canDeal(seller)) {
            demon.displayClientMessage(Component.literal("There's no soul there to buy.").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        CompoundTag data = seller.getPersistentData();
        // The roll happens once per NPC; the stored byte decides every later pitch.
        if (!data.contains(KEY_WILLING)) {
            data.putByte(KEY_WILLING, (byte) (seller.getRandom().nextFloat() < WILLING_CHANCE ? 1 : 2));
        }
        // Any value but 1 counts as a refusal, including an unexpected stored byte.
        if (data.getByte(KEY_WILLING) != 1) {
            seller.sendChat(demon, seller.getRandom().nextBoolean() ? "Get away from me." : "No. Whatever you are, no.");
            return;
        }
        // Checked after the willingness roll, so a refusal still answers a busy NPC.
        if (busy(demon, seller)) return;

        // The seller is an NPC, so only the demon's screen opens below.
        DealSession s = start(demon, false, seller, true);
        // The NPC seller starts with its own wishes written in.
        s.entries.addAll(npcWishes(demon, seller));
        seller.sendChat(demon, "...What would it cost me?");
        sendOpen(demon, s, true);
    }

    /**
     * Either party already bargaining blocks the new session, and each player involved is told.
     */
    private static boolean busy(LivingEntity a, LivingEntity b) {
        if (!inSession(a) && !inSession(b)) return false;

        if (a instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("One of you is already bargaining.").withStyle(ChatFormatting.GRAY), true);
        }
        if (b instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("One of you is already bargaining.").withStyle(ChatFormatting.GRAY), true);
        }
        return true;
    }

    private static DealSession start(LivingEntity demon, boolean demonNpc, LivingEntity seller, boolean sellerNpc) {
        // The names are captured now; renaming mid-session doesn't change what the screens show.
        DealSession s = new DealSession(nextSession++, demon.getUUID(), name(demon), demonNpc, seller.getUUID(), name(seller), sellerNpc);
        SESSIONS.put(s.id, s);
        // Both parties are indexed so the demon and the seller can each find the session.
        SESSION_OF.put(s.demon, s.id);
        SESSION_OF.put(s.seller, s.id);
        // NPCs stop walking while they bargain.
        if (demon instanceof Mob mob) mob.getNavigation().stop();
        if (seller instanceof Mob mob) mob.getNavigation().stop();
        return s;
    }

    private static void sendOpen(ServerPlayer p, DealSession s, boolean demonSide) {
        // Some of the payload depends on the demon entity, so nothing is sent when it can't be
        // found in any level.
        LivingEntity demon = find(p.server, s.demon);
        if (demon == null) return;
        // Carries everything the screen needs at once: names, NPC flags, the demon's spells,
        // online players, NPC targets, redeemable souls, allowed aspects, the terms and both seal
        // states.
        PacketDistributor.sendToPlayer(p, new S2COpenDealPayload(s.id, demonSide, s.demonName, s.sellerName, s.demonNpc, s.sellerNpc, spellsOf(demon), playerNames(p.server), npcNames(), owedTo(p.server, s.demon, s.seller), allowedNames(demon), s.terms(), sealedDemon(p.server, s), sealedSeller(p.server, s)));
    }

    /** An NPC seller's wishes: one to three entries drawn from what the demon can offer. */
    private static List<DealTerms.Entry> npcWishes(LivingEntity demon, LivingEntity seller) {

        // Builds one candidate entry per aspect the demon knows, with a parameter picked for
        // aspects that need one.
        List<DealTerms.Entry> pool = new ArrayList<>();
        List<String> spells = spellsOf(demon);
        for (DealAspect a : DealAspect.values()) {
            if (!knows(demon, a)) continue;
            // Spell aspects are left out when the demon knows no spells, since they can't have an
            // empty name.
            switch (a.param()) {
                case NONE -> pool.add(new DealTerms.Entry(a, ""));
                case SPELL -> {
                    if (!spells.isEmpty()) {
                        pool.add(new DealTerms.Entry(a, spells.get(seller.getRandom().nextInt(spells.size()))));
                    }
                }
                // An NPC seller always names Cain.
                case PLAYER_OR_NPC -> pool.add(new DealTerms.Entry(a, "Cain"));
            }
        }
        // Shuffled with a seed from the seller, so the order is always the same for them.
        Collections.shuffle(pool, new Random(seller.getUUID().getMostSignificantBits()));
        // nextInt(3) gives 0-2, so the NPC wants one to three things, fewer if the pool is
        // smaller.
        int n = 1 + seller.getRandom().nextInt(3);
        // Copied out of the sublist so later edits to the session entries can't write back through
        // it.
        return new ArrayList<>(pool.subList(0, Math.min(n, pool.size())));
    }

    /**
     * An NPC demon's minutes: drawn from the range for the slots used, seeded by both parties,
     * capped at 180 with Immortality and by any Redemption's cap.
     */
    private static int npcMinutes(DealSession s) {
        // Empty terms still count as one slot, so a fresh session has a valid range.
        int slots = Math.max(1, s.terms().slotsUsed());
        // range[0] and range[1] are inclusive bounds; the nextInt below adds one so the top value
        // can come up.
        int[] range = DealAspect.range(slots);
        // Built only from the two UUIDs and the slot count, so the same pair with the same slot
        // count draws the same minutes; changing only which aspects are written keeps the figure.
        long seed = s.demon.getLeastSignificantBits() * 31 ^ s.seller.getMostSignificantBits() ^ (slots * 0x9E3779B97F4A7C15L);
        int minutes = range[0] + new Random(seed).nextInt(range[1] - range[0] + 1);

        DealTerms t = s.terms();
        if (t.has(DealAspect.IMMORTALITY)) minutes = Math.min(minutes, DealAspect.IMMORTALITY_MAX_MINUTES);
        // Without a running server, Redemption caps are skipped and only Immortality limits the
        // result.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();    if (server != null) {
            for (DealTerms.Entry e : t.entries()) {
                if (e.aspect() != DealAspect.REDEMPTION) continue;
                int cap = redemptionCap(server, s.demon, e.param());
                // A cap of 0 or -1 is ignored here; problem rejects those terms when sealing,
                // which leaves the NPC side unsealed.
                if (cap > 0) minutes = Math.min(minutes, cap);
            }
        }
        // Caps can't push the result below one minute.
        return Math.max(1, minutes);
    }

    /**
     * Handles one action from a bargaining screen: write, strike, set minutes, seal, unseal, or walk away.
     */
    public static void onClient(ServerPlayer player, C2SDealPayload msg) {
        // Unknown or closed session ids are ignored, which also drops late packets for a deal that
        // already ended.
        DealSession s = SESSIONS.get(msg.session());

        // A player may only act on a session they are part of.
        if (s == null || !s.involves(player.getUUID())){
            return;
        }

        // The sender's side is found from the session, not from the packet.
        boolean asDemon = s.demon.equals(player.getUUID());
        switch (msg.action()) {
            case C2SDealPayload.ADD -> {
                // An out-of-range ordinal gives null and the action is dropped.
                DealAspect a = DealAspect.byOrdinal(msg.arg());
                if (a == null) return;
                String why = cannotWrite(player.server, s, a, msg.param());
                if (why != null) {
                    note(player, s, why);
                    return;
                }
                // Parameters are trimmed on write; aspects that take no parameter store an empty
                // string whatever the client sent.
                s.entries.add(new DealTerms.Entry(a, a.param() == DealAspect.Param.NONE ? "" : msg.param().trim()));
                changed(player.server, s, name(player) + " writes in " + a.title() + ".");
            }
            case C2SDealPayload.REMOVE -> {
                // Guards the index before removal; an out-of-range index from the client does
                // nothing.
                if (msg.arg() < 0 || msg.arg() >= s.entries.size()) return;

                DealTerms.Entry gone = s.entries.remove(msg.arg());
                changed(player.server, s, name(player) + " strikes out " + gone.aspect().title() + ".");
            }
            case C2SDealPayload.MINUTES -> {
                // Only a player demon sets minutes; an NPC demon's minutes come from npcMinutes.
                if (!asDemon || s.demonNpc) return;

                // Clamped to 1..MAX_MINUTES, so a zero or huge value from the client becomes a
                // legal one.
                int m = Math.max(1, Math.min(DealAspect.MAX_MINUTES, msg.arg()));
                // Sending the current value again does not break the seals.
                if (m == s.minutes) return;
                s.minutes = m;
                changed(player.server, s, "");
            }
            case C2SDealPayload.SEAL -> {
                // Sealing is refused while the terms have a problem; only the sender hears why.
                String problem = problem(player.server, s);
                if (problem != null) {
                    note(player, s, problem);
                    return;
                }

                if (asDemon) s.demonSealed = true;
                else s.sellerSealed = true;

                // sealedDemon and sealedSeller treat an NPC side as sealed when problem is null,
                // so one player's seal can finish a deal with an NPC.
                if (sealedDemon(player.server, s) && sealedSeller(player.server, s)) finish(player.server, s);
                else broadcast(player.server, s, name(player) + " has sealed it. Waiting on the other.");
            }
            case C2SDealPayload.UNSEAL -> {
                // Unsealing leaves the terms alone; only the sender's seal is taken back.
                if (asDemon) s.demonSealed = false;
                else s.sellerSealed = false;
                broadcast(player.server, s, name(player) + " takes the seal back.");
            }
            case C2SDealPayload.CLOSE -> close(player.server, s, name(player) + " walks away from the deal.");
            default -> {}
        }
    }

    /** Why this entry can't be written, null if it can. */
    @Nullable
    private static String cannotWrite(MinecraftServer server, DealSession s, DealAspect a, String param) {
        LivingEntity demon = find(server, s.demon);
        // The check runs before knows, since knowing an aspect needs the demon entity.
        if (demon == null) return "The demon is gone.";
        // knows() covers both a player's learned aspects and an NPC's rolled ones.
        if (!knows(demon, a)) {
            return s.demonNpc ? "This demon can't give that." : "That demon hasn't learned to offer " + a.title() + " (Demonic Magic).";
        }
        // Counts slots, not entries: an aspect may take more than one of the seven.
        if (s.terms().slotsUsed() + a.slots() > DealAspect.MAX_SLOTS) return "No deal holds more than 7 things.";
        // Parameter aspects must name something; blank or spaces-only text is refused here.
        if (a.param() != DealAspect.Param.NONE && param.isBlank()) return a.title() + " needs a name written beside it.";

        if (a == DealAspect.REDEMPTION) {
            // Only a player seller may redeem another soul.
            if (s.sellerNpc) return "A person can't buy back someone else's soul.";
            // Compared against the stored seller name, trimmed and case-insensitive.
            if (param.trim().equalsIgnoreCase(s.sellerName)) return "Redemption buys back someone else's soul, not your own.";
            // A Redemption needs at least one owed soul by that name held by this demon or by
            // Hell.
            if (heldSouls(server, s.demon, param).isEmpty()) return "No soul by the name \"" + param.trim() + "\" can be bought back here.";
        }
        return null;
    }

    /** Why the deal can't be sealed yet, null if it can. */
    @Nullable
    private static String problem(MinecraftServer server, DealSession s) {
        DealTerms terms = s.terms();
        // The terms' own checks run first; the rest needs live entities.
        String p = terms.problem();
        if (p != null) return p;

        LivingEntity seller = find(server, s.seller);
        LivingEntity demon = find(server, s.demon);

        // Either party missing from every level blocks sealing.
        if (seller == null || demon == null) return "One of you is gone.";
        // The seller's soul is checked again at sealing, since its race may have changed
        // mid-session.
        if (!hasSoul(seller)) return "There is no soul there to sell.";
        for (DealTerms.Entry e : terms.entries()) {
            // Re-checked at sealing, since a write may no longer hold; for example an NPC demon's
            // stored aspects could have been changed.
            if (!knows(demon, e.aspect())) return "That demon can't offer " + e.aspect().title() + ".";
            if (e.aspect() == DealAspect.REDEMPTION) {
                if (e.param().trim().equalsIgnoreCase(s.sellerName)) {
                    return "Redemption buys back someone else's soul, not your own.";
                }

                // The cap is read again here because the held deal's time keeps running after the
                // entry was written.
                int cap = redemptionCap(server, s.demon, e.param());
                // -1 means no held soul matches any more, such as one collected or redeemed in the
                // meantime.
                if (cap < 0) {
                    return "No soul by the name \"" + e.param() + "\" can be bought back here.";
                }
                // A cap of 0 means under two minutes are left on the held deal.
                if (cap < 1) {
                    return "Too late: " + e.param() + " has less than two minutes left.";
                }

                // For example 25 minutes left gives a cap of 12, so a deal of 13 or more minutes
                // is refused.
                if (terms.minutes() > cap) {
                    return "Buying back " + e.param() + " must fall due within " + cap + " minutes (half what they have left).";
                }
            }
        }
        return null;
    }

    private static boolean sealedDemon(MinecraftServer server, DealSession s) {
        // An NPC has no button, so its seal is worked out as problem being null.
        return s.demonNpc ? problem(server, s) == null : s.demonSealed;
    }

    private static boolean sealedSeller(MinecraftServer server, DealSession s) {
        return s.sellerNpc ? problem(server, s) == null : s.sellerSealed;
    }

    /** The terms moved, so any seal on them is void, and both screens hear it. */
    private static void changed(MinecraftServer server, DealSession s, String note) {
        // Unsealing comes first so no one holds a seal on terms they haven't seen.
        s.unseal();
        // An NPC demon re-prices after each change, since the slot count and Redemption caps may
        // have moved.
        if (s.demonNpc) s.minutes = npcMinutes(s);
        broadcast(server, s, note);
    }

    private static void broadcast(MinecraftServer server, DealSession s, String note) {
        // Recomputes both seal states and the owed list on each call, so both screens get the
        // current view.
        S2CDealStatePayload msg = new S2CDealStatePayload(s.id, s.terms(), sealedDemon(server, s), sealedSeller(server, s), owedTo(server, s.demon, s.seller), false, note, false);
        for (UUID who : new UUID[]{s.demon, s.seller}) {
            ServerPlayer p = server.getPlayerList().getPlayer(who);
            // Offline or NPC parties have no player and are skipped.
            if (p != null) PacketDistributor.sendToPlayer(p, msg);
        }
    }

    /** A complaint, sent only to this player; both seals stay as they were. */
    private static void note(ServerPlayer p, DealSession s, String note) {
        // Sent only to the player who caused the complaint; it differs from broadcast's state
        // message only in the last flag.
        PacketDistributor.sendToPlayer(p, new S2CDealStatePayload(s.id, s.terms(), sealedDemon(p.server, s), sealedSeller(p.server, s), owedTo(p.server, s.demon, s.seller), false, note, true));
    }

    /** Ends the session and tells both players, with the note in chat if there is one. */
    private static void close(MinecraftServer server, DealSession s, String note) {
        // Removing first makes a second close of the same session do nothing, so nobody gets two
        // closing messages.
        if (SESSIONS.remove(s.id) == null) return;
        SESSION_OF.remove(s.demon);
        SESSION_OF.remove(s.seller);
        // The closing state clears both seals and the owed list and carries the terms as they last
        // stood.
        S2CDealStatePayload msg = new S2CDealStatePayload(s.id, s.terms(), false, false, java.util.List.of(), true, note, false);

        for (UUID who : new UUID[]{s.demon, s.seller}) {
            ServerPlayer p = server.getPlayerList().getPlayer(who);
            if (p != null) {
                PacketDistributor.sendToPlayer(p, msg);
                // An empty note, as finish sends, gives no chat line.
                if (!note.isEmpty()) p.displayClientMessage(Component.literal(note).withStyle(ChatFormatting.GRAY), false);
            }
        }
    }

    /** Closes whatever session this party is in, if any. */
    public static void closeSessionOf(MinecraftServer server, UUID who, String note) {
        // A party not in a session has nothing to close.
        Integer id = SESSION_OF.get(who);
        DealSession s = id == null ? null : SESSIONS.get(id);
        if (s != null) close(server, s, note);
    }

    /** One readable line per open session. */
    public static List<String> describeSessions() {
        List<String> out = new ArrayList<>();
        for (DealSession s : SESSIONS.values()) {
            // Format example: "#3 Azazel (npc) <-> Sam: ..." followed by the terms' clauses.
            out.add("#" + s.id + " " + s.demonName + (s.demonNpc ? " (npc)" : "") + " <-> " + s.sellerName + (s.sellerNpc ? " (npc)" : "") + ": " + s.terms().clauses());
        }
        return out;
    }

    /**
     * Both sides sealed: close the session, then write the deal if both are still there.
     */
    private static void finish(MinecraftServer server, DealSession s) {
        // The entities and terms are read before close, because close removes the session and its
        // maps.
        LivingEntity seller = find(server, s.seller);
        LivingEntity demon = find(server, s.demon);
        DealTerms terms = s.terms();
        // Closing before sealing frees both parties from the session before any rewards run.
        close(server, s, "");
        if (seller == null || demon == null) return; // someone slipped the net at the last instant
        seal(seller, demon, terms);
    }

    /** Writes the deal and grants what is due now. */
    private static void seal(LivingEntity seller, LivingEntity demon, DealTerms terms) {
        // Only a server-side seller has a server.
        MinecraftServer server = seller.getServer();
        if (server == null) return;
        Deal deal = new Deal();
        deal.seller = seller.getUUID();
        deal.sellerName = name(seller);
        deal.sellerNpc = !(seller instanceof ServerPlayer);
        deal.demon = demon.getUUID();
        deal.demonName = name(demon);
        deal.npcDemon = !(demon instanceof ServerPlayer);
        deal.terms = terms;
        // createdAt and dueAt share the Deal.now() clock, so minutes are turned into that clock at
        // 60 per minute.
        deal.createdAt = Deal.now();
        // The soul only comes due when the terms take one.
        deal.dueAt = terms.soul() ? deal.createdAt + terms.minutes() * 60L : 0L;
        // Remember where an NPC demon was, so the seller can be shown its last known spot.
        if (deal.npcDemon) {
            deal.lastPos = demon.blockPosition();
            deal.lastDim = demon.level().dimension().location().toString();
            // lastSeen starts at sealing; onServerTick refreshes it while the NPC demon is loaded
            // and alive.
            deal.lastSeen = deal.createdAt;
        }
        // Added to DealData before the rewards, so grant and applyBuffs below already see the new
        // deal.
        DealData.get(server).add(deal);

        if (seller.level() instanceof ServerLevel level) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, seller.getX(), seller.getEyeY(), seller.getZ(), 20, 0.3, 0.3, 0.3, 0.01);
            level.playSound(null, seller.blockPosition(),  SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2f, 0.6f);
        }

        if (seller instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal("It is sealed.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            // Sent for every player seller, whether or not the terms take a soul.
            sp.sendSystemMessage(Component.literal("Your soul is Hell's in " + terms.minutes() + " minute" + (terms.minutes() == 1 ? "" : "s") + ". When the time comes, you will hear them.").withStyle(ChatFormatting.DARK_RED));
            // grant runs once per entry, in the order the entries were written.
            for (DealTerms.Entry e : terms.entries()) grant(sp, demon, deal, e);
            // Applied at once so new wish levels show up without waiting for the one-second
            // refresh.
            applyBuffs(sp);
            // Forced so the new deal shows even if the list's hash matched by chance.
            syncViews(sp, true);
        } else {
            // An NPC seller gets a simpler set of rewards.
            grantToPerson(seller, demon, deal);
        }
        if (demon instanceof ServerPlayer dp) {
            dp.sendSystemMessage(Component.literal("Sealed: " + deal.sellerName + ", soul due in " + terms.minutes() + " min.").withStyle(ChatFormatting.DARK_RED));
            // Applied at once so the demon's energy debt for the new owed deal shows up right
            // away.
            applyBuffs(dp);
            syncViews(dp, true);
        }
    }

    private static void grant(ServerPlayer seller, LivingEntity demon, Deal deal, DealTerms.Entry entry) {
        // Terms are read from the deal so counts cover every entry, not just this one.
        DealTerms terms = deal.terms;
        switch (entry.aspect()) {
            case WEALTH -> {
                // Only the first Wealth entry pays out, so four Wealth entries grant one payment
                // at tier 4.
                if (terms.entries().indexOf(entry) != firstIndex(terms, DealAspect.WEALTH)) return;
                // Tiers stack: with three Wealth entries the seller gets 16 iron, 8 gold, 4
                // diamonds, 12 emeralds, then 8 more diamonds and 4 gold blocks.
                int tier = Math.min(4, terms.count(DealAspect.WEALTH));
                give(seller,  new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.GOLD_INGOT, 8));
                if (tier >= 2) give(seller, new ItemStack(Items.DIAMOND, 4), new ItemStack(Items.EMERALD, 12));
                if (tier >= 3) give(seller, new ItemStack(Items.DIAMOND, 8), new ItemStack(Items.GOLD_BLOCK, 4));
                if (tier >= 4) give(seller, new ItemStack(Items.NETHERITE_INGOT, 2), new ItemStack(Items.DIAMOND_BLOCK, 2));
                seller.sendSystemMessage(Component.literal("Your pockets are heavy.").withStyle(ChatFormatting.GOLD));
            }
            case FAME -> {
                // Each Fame entry writes the same capped count, so repeats do no harm.
                seller.getPersistentData().putInt(KEY_FAME, Math.min(4, terms.count(DealAspect.FAME)));
            }
            case REGENERATION -> seller.getPersistentData().putInt(KEY_REGEN, Math.min(4, terms.count(DealAspect.REGENERATION)));
            case PROTECTION -> {
                int n = Math.min(4, terms.count(DealAspect.PROTECTION));
                // Resistance follows the count but stops at 2.
                seller.getPersistentData().putInt(KEY_RESIST, Math.min(2, n));
                // Saves depend on the count: four entries give 2, three give 1, one or two give
                // none.
                seller.getPersistentData().putInt(KEY_SAVES, n >= 4 ? 2 : n == 3 ? 1 : 0);
            }
            case HEALING -> heal(seller);
            // The parameter is the spell name written beside the entry.
            case KNOWLEDGE -> teach(seller, demon, entry.param());
            case LOCATION -> locate(seller, deal, entry.param());
            case ASSASSINATION -> assassinate(seller, demon, deal, entry.param());
            case RESURRECTION -> resurrect(seller, entry.param());
            // Nothing is stored here; onDeathSaved reads the Immortality entry from the deal
            // itself.
            case IMMORTALITY -> seller.sendSystemMessage(Component.literal("Death will not come for you. Not until they do.").withStyle(ChatFormatting.DARK_RED));
            case REDEMPTION -> redeem(seller, demon, entry.param());
            default -> {}
        }
    }

    /** What an NPC seller gets at once. */
    private static void grantToPerson(LivingEntity seller, LivingEntity demon, Deal deal) {
        // An NPC seller's rewards are applied straight to the entity; nothing goes into its
        // persistent data.
        for (DealTerms.Entry e : deal.terms.entries()) {
            switch (e.aspect()) {
                case WEALTH -> {
                    if (seller.level() instanceof ServerLevel level) {
                        // Gold lands as a dropped item at the seller's feet, 4 ingots per Wealth
                        // entry counted.
                        level.addFreshEntity(new ItemEntity(level, seller.getX(), seller.getY() + 0.5, seller.getZ(), new ItemStack(Items.GOLD_INGOT, 4 * deal.terms.count(DealAspect.WEALTH))));
                    }
                }
                // Duration -1 makes the effect infinite; the amplifier is count - 1 capped at 3,
                // so two entries give Regeneration II.
                case REGENERATION -> seller.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, Math.min(3, deal.terms.count(DealAspect.REGENERATION) - 1), true, false, false));
                // Resistance is capped at amplifier 1, meaning level II, from two entries up.
                case PROTECTION -> seller.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, Math.min(1, deal.terms.count(DealAspect.PROTECTION) - 1), true, false, false));
                // Clears every effect, helpful ones included, then restores full health.
                case HEALING -> { seller.removeAllEffects(); seller.setHealth(seller.getMaxHealth()); }
                case KNOWLEDGE -> {
                    io.github.gartetec.supernaturalcore.spell.impl.SpellStorage storage = io.github.gartetec.supernaturalcore.spell.SpellAPI.getSpellsFrom(demon);

                    // A demon without spell storage teaches nothing.
                    if (storage == null) break;
                    for (ResourceLocation id : storage.getKnownSpells()) {
                        // Only the spell's path is matched here, ignoring case.
                        if (id.getPath().equalsIgnoreCase(e.param().trim())) {
                            io.github.gartetec.supernaturalcore.spell.SpellAPI.learn(seller, io.github.gartetec.supernaturalcore.spell.SpellAPI.getSpell(id));
                        }
                    }
                }
                default -> {}
            }
        }
        // Only a player demon hears the NPC seller's closing line.
        if (demon instanceof ServerPlayer dp && seller instanceof HumanEntity h) {
            h.sendChat(dp, "...It's done, then.");

        }
    }

    /** Index of the first entry with this aspect, or -1. */
    private static int firstIndex(DealTerms terms, DealAspect aspect) {
        // Entries are compared by aspect, so the first matching position wins.
        for (int i = 0; i < terms.entries().size(); i++) if (terms.entries().get(i).aspect() == aspect) return i;
        return -1;
    }

    private static void give(ServerPlayer p, ItemStack... stacks) {
        // Inventory.add leaves what didn't fit in the stack, and that remainder is dropped at the
        // player's feet.
        for (ItemStack s : stacks) if (!p.getInventory().add(s)) p.drop(s, false);
    }

    /** Full heal: clears harmful effects, deafness and heard screams, and restores health, food and fire. */
    public static void heal(ServerPlayer p) {

        // Harmful effects are gathered first and removed after, so the active-effects collection
        // isn't changed while being iterated.
        List<Holder<MobEffect>> bad = new ArrayList<>();
        for (MobEffectInstance e : p.getActiveEffects()) {
            if (e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) bad.add(e.getEffect());
        }
        for (Holder<MobEffect> e : bad) p.removeEffect(e);
        // Clears two persistent flags by their literal keys alongside the effects.
        p.getPersistentData().remove("waywardcraft:deaf_forever");
        p.getPersistentData().remove("waywardcraft:screams_heard");
        p.setHealth(p.getMaxHealth());
        // 20 is a full food bar.
        p.getFoodData().setFoodLevel(20);
        p.setRemainingFireTicks(0);
        p.sendSystemMessage(Component.literal("You are whole again.").withStyle(ChatFormatting.GREEN));
    }

    private static void teach(ServerPlayer seller, LivingEntity demon, String name) {
        // Stays null when no known spell matches, which ends the clause with a message.
        io.github.gartetec.supernaturalcore.spell.Spell spell = null;
        io.github.gartetec.supernaturalcore.spell.impl.SpellStorage storage = io.github.gartetec.supernaturalcore.spell.SpellAPI.getSpellsFrom(demon);

        if (storage != null) {
            for (ResourceLocation id : storage.getKnownSpells()) {
                // A name matches on the path alone or on the full id, ignoring case; with several
                // matches the last one wins.
                if (id.getPath().equalsIgnoreCase(name.trim()) || id.toString().equalsIgnoreCase(name.trim())) {
                    spell = io.github.gartetec.supernaturalcore.spell.SpellAPI.getSpell(id);
                }
            }
        }
        if (spell == null) {
            seller.sendSystemMessage(Component.literal("The demon does not know \"" + name + "\". That clause is empty.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The spell is learned first; the ability loop below only adds the casting ability for it.
        io.github.gartetec.supernaturalcore.spell.SpellAPI.learn(seller, spell);

        // Also grant the ability that casts this spell.
        for (ResourceLocation aid : io.github.gartetec.supernaturalcore.ability.api.AbilityAPI.getAbilityRegistry().keys()) {
            io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility a = io.github.gartetec.supernaturalcore.ability.api.AbilityAPI.getAbilityRegistry().get(aid);
            // The spells are compared by reference, so only the instance the spell registry
            // returned matches.
            if (a instanceof io.github.gartetec.supernaturalcore.spell.SpellAbility sa && sa.getSpell() == spell) {
                io.github.gartetec.supernaturalcore.ability.api.AbilityAPI.getAbilitiesFrom(seller).learnAbility(a);
            }
        }
        seller.sendSystemMessage(Component.literal("You know how to work ").append(spell.getName()).append(" now.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Tells the seller where the named player is and gives a compass, or picks a spot for Cain. */
    private static void locate(ServerPlayer seller, Deal deal, String name) {
        // Names are matched without surrounding spaces.
        String n = name.trim();
        // "Cain" in any case asks for a spot to find him, not a player's position.
        if (n.equalsIgnoreCase("cain")) {
            // A random dry surface spot 300-1000 blocks away; Cain appears when the seller gets there.
            ServerLevel level = seller.serverLevel();
            net.minecraft.core.BlockPos spot = null;

            // Up to 20 tries; the loop stops at the first spot without fluid below it.
            for (int attempt = 0; attempt < 20 && spot == null; attempt++) {
                double angle = seller.getRandom().nextDouble() * Math.PI * 2;
                // nextInt(700) gives 0-699, so the distance is 300-999 blocks.
                int dist = 300 + seller.getRandom().nextInt(700);
                int x = seller.getBlockX() + (int) (Math.cos(angle) * dist);
                int z = seller.getBlockZ() + (int) (Math.sin(angle) * dist);

                // Loads the chunk first, so the height map below has real data for that column.
                level.getChunk(x >> 4, z >> 4);
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The block under the top surface must have no fluid, so a spot in open water is
                // skipped.
                if (level.getFluidState(new net.minecraft.core.BlockPos(x, y - 1, z)).isEmpty()) spot = new net.minecraft.core.BlockPos(x, y, z);
            }

            // After 20 failed tries, a point 400 blocks east of the seller is used with no checks.
            if (spot == null) spot = seller.blockPosition().offset(400, 0, 0);
            deal.locationSpot = spot;
            deal.locationDim = seller.level().dimension().location().toString();
            // Dirty so the spot and dimension survive a save; onServerTick spawns Cain there
            // later.
            DealData.get(seller.server).setDirty();
            seller.sendSystemMessage(Component.literal("Cain keeps bees near "+ spot.getX() + ", " + spot.getY() + ", " +  spot.getZ() + ". Go while the deal still stands.").withStyle(ChatFormatting.GOLD));
            return;
        }
        // Player targets must be online; profile names are matched here.
        ServerPlayer target = seller.server.getPlayerList().getPlayerByName(n);
        if (target == null) {
            seller.sendSystemMessage(Component.literal("No one by the name \"" + name + "\" walks the world right now.").withStyle(ChatFormatting.GRAY));
            return;
        }
        net.minecraft.core.BlockPos p = target.blockPosition();
        seller.sendSystemMessage(Component.literal(name(target) + " is at " + p.getX() + ", " + p.getY() + ", " + p.getZ() + " in " + target.level().dimension().location().getPath() + ".").withStyle(ChatFormatting.GOLD));
        // The compass is bound to the target with the deal's number of uses.
        give(seller, io.github.gartetec.waywardcraft.item.MagicCompassItem.bound(target, MagicCompassItem.DEAL_USES));
    }

    /** Sets the demon on the named target and empowers it. */
    private static void assassinate(ServerPlayer seller, LivingEntity demon, Deal deal, String name) {
        MinecraftServer server = seller.server;

        UUID target = null;
        // Online players are found first; the profile cache then covers players who are offline.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name.trim());
        if (online != null) target = online.getUUID();
        else if (server.getProfileCache() != null) {
            target = server.getProfileCache().get(name.trim()).map(g -> g.getId()).orElse(null);
        }

        // A demon can't be set on itself; either failure ends the contract at once.
        if (target == null || target.equals(demon.getUUID())) {
            seller.sendSystemMessage(Component.literal("No one by the name \"" + name + "\" could be found for the demon.").withStyle(ChatFormatting.GRAY));
            // Marked done so the lapse check and NPC assassin skip this deal.
            deal.assassinDone = true;
            return;
        }

        deal.assassinTarget = target;
        DealData.get(server).setDirty();
        // Triples the demon's health and attack and heals it to the new maximum.
        empower(demon, true);
        // A player demon gets a compass to the target; an NPC demon remembers the target.
        if (demon instanceof ServerPlayer dp) {
            // An online target gets a bound compass; an offline one gets an unbound compass made
            // from the UUID and name.
            give(dp, online != null ? MagicCompassItem.bound(online, MagicCompassItem.DEAL_USES)
                    : MagicCompassItem.unbound(target, name, MagicCompassItem.DEAL_USES));
            dp.sendSystemMessage(Component.literal("Kill " + name + ". Hell lends you its strength for the work.").withStyle(ChatFormatting.DARK_RED));
        } else {
            // An NPC demon keeps the target in persistent data for its own behaviour to read.
            demon.getPersistentData().putUUID(KEY_ASSASSIN_TARGET, target);
        }
        seller.sendSystemMessage(Component.literal("It is as good as done.").withStyle(ChatFormatting.DARK_RED));
    }

    public static void empower(LivingEntity demon, boolean on) {
        // Both use ADD_MULTIPLIED_TOTAL with 2.0, so max health and attack damage end up tripled.
        tune(demon.getAttribute(Attributes.MAX_HEALTH), ASSASSIN_HEALTH, 2.0, on);
        tune(demon.getAttribute(Attributes.ATTACK_DAMAGE), ASSASSIN_ATTACK, 2.0, on);
        // Turning off only clamps health that now sits above the lowered maximum.
        if (on) demon.setHealth(demon.getMaxHealth());
        else if (demon.getHealth() > demon.getMaxHealth()) demon.setHealth(demon.getMaxHealth());
    }

    /**
     * Ids for the assassination bonus, which empower sets and removes.
     */
    private static final ResourceLocation ASSASSIN_HEALTH = rl("assassin_health");
    private static final ResourceLocation ASSASSIN_ATTACK = rl("assassin_attack");

    /** Frees the named soul from this demon in exchange for the buyer's. */
    private static void redeem(ServerPlayer buyer, LivingEntity demon, String name) {
        MinecraftServer server = buyer.server;
        // Looked up again at grant time, since the soul may have been collected while the deal was
        // being sealed.
        List<Deal> held = heldSouls(server, demon.getUUID(), name);
        if (held.isEmpty()) {
            buyer.sendSystemMessage(Component.literal("Too late. That soul is not the demon's to give any more.").withStyle(ChatFormatting.GRAY));
            return;
        }

        // Every held deal for that soul is freed at once.
        DealData data = DealData.get(server);
        // Several deals may hold the same soul; the name and UUID come from the first, and every
        // one is freed.
        String freedName = held.get(0).sellerName;
        UUID freed = held.get(0).seller;
        // redeemed marks each deal settled, so owed turns false and the soul is no longer
        // collected.
        for (Deal d : held) d.redeemed = true;
        data.setDirty();

        buyer.sendSystemMessage(Component.literal(freedName + "'s soul is free. Yours is not.").withStyle(ChatFormatting.DARK_RED));
        ServerPlayer other = server.getPlayerList().getPlayer(freed);
        if (other != null) {
            // Clears the damned flag by its literal key, the same string as KEY_DAMNED, so a freed
            // player no longer respawns in Hell.
            other.getPersistentData().remove("waywardcraft:damned");
            other.sendSystemMessage(Component.literal("Something lets go of you. Someone bought your soul back. You're free.")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Forced so the freed player's deal list shows the redeemed state at once.
            syncViews(other, true);
        }
        if (demon instanceof ServerPlayer dp) dp.sendSystemMessage(Component.literal("You trade " + freedName + "'s soul for " + name(buyer) + "'s.").withStyle(ChatFormatting.DARK_RED));
    }

    /** Brings the named player back at the seller's position, now if online, otherwise on their next login. */
    private static void resurrect(ServerPlayer seller, String name) {
        // The target is looked up by profile name among online players first.
        ServerPlayer soul = seller.server.getPlayerList().getPlayerByName(name.trim());
        if (soul == null) {
            // Without a profile cache, offline players can't be found.
            Optional<GameProfile> profile = seller.server.getProfileCache() == null ? Optional.empty() : seller.server.getProfileCache().get(name.trim());
            if (profile.isEmpty()) {
                seller.sendSystemMessage(Component.literal("There is nobody called \"" + name + "\" for the demon to find.").withStyle(ChatFormatting.GRAY));
                return;
            }
            // Offline: store the spot; they come back there when they next log in.
            CompoundTag where = new CompoundTag();
            where.putString("dim", seller.level().dimension().location().toString());
            where.putDouble("x", seller.getX());
            where.putDouble("y", seller.getY());
            where.putDouble("z", seller.getZ());
            // The spot is saved into the offline player's persistent data under
            // PENDING_RESURRECTION, which onLoginResurrect reads.
            OfflinePlayerData.putPersistent(seller, profile.get().getId(), PENDING_RESURRECTION, where);
            seller.sendSystemMessage(Component.literal("Wherever " + name + " is, the deal will find them. They come back when they next wake.").withStyle(ChatFormatting.DARK_RED));
            return;
        }
        // An online player who isn't dead in any of isDead's senses is left alone.
        if (!bringBack(soul, seller.serverLevel(), seller.getX(), seller.getY(), seller.getZ())) {
            seller.sendSystemMessage(Component.literal(name + " is not dead.").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Dead, a ghost, a monster in Purgatory, or held in Avalon. */
    private static boolean isDead(ServerPlayer soul) {
        // True for any of four states: dying, a ghost, a monster in Purgatory, or a positive
        // Avalon hold.
        return soul.isDeadOrDying()
                || io.github.gartetec.waywardcraft.races.ghost.GhostUtil.isGhost(soul)
                || (soul.level().dimension() == io.github.gartetec.waywardcraft.purgatory.PurgatorySystem.PURGATORY
                && io.github.gartetec.waywardcraft.purgatory.PurgatorySystem.isMonster(soul))
                || io.github.gartetec.waywardcraft.avalon.AvalonSystem.heldFor(soul) > 0L;
    }

    /**
     * Brings a dead player back as a human at the given spot: respawns a dead body, ends possession,
     * releases them from Avalon and clears a ghost's binding.
     */
    private static boolean bringBack(ServerPlayer soul, ServerLevel level, double x, double y, double z) {
        // A living human is refused, so the caller can report that.
        if (!isDead(soul)) return false;

        if (soul.isDeadOrDying() || soul.isRemoved()) {

            // Cleared before the respawn so it can't turn this respawn into a ghost.
            soul.getPersistentData().remove("waywardcraft:pending_ghost");

            // respawn gives back a new player object, so every later step uses the returned one.
            soul = soul.server.getPlayerList().respawn(soul, false, Entity.RemovalReason.KILLED);
        }

        // Possession ends before the teleport so the player's own body is the one that moves.
        if (PossessionAPI.isPossessing(soul)) PossessionAPI.stopPossessing(soul, true);

        // Releasing from Avalon comes before the teleport below.
        io.github.gartetec.waywardcraft.avalon.AvalonSystem.release(soul);

        // A ghost loses its binding and becomes human again.
        if (io.github.gartetec.waywardcraft.races.ghost.GhostUtil.isGhost(soul)) {
            // The binding is cleared while the race is still ghost, since getGhostInstance needs
            // the ghost data.
            io.github.gartetec.waywardcraft.races.ghost.GhostUtil.getGhostInstance(soul).ifPresent(io.github.gartetec.waywardcraft.races.ghost.GhostData::clearBinding);

            soul.getPersistentData().remove("waywardcraft:free_realm");


            // After this the player is human, so later isGhost checks fail.
            RaceAPI.getRaceFrom(soul).setRace(WaywardRaces.HUMAN.get(), false);
        }

        // Rolls a new death id for the player each time they are brought back.
        io.github.gartetec.waywardcraft.races.ghost.GhostConversion.rerollDeathId(soul);

        // Health is restored after the race change, so it uses the human maximum.
        soul.setHealth(soul.getMaxHealth());

        // The player is moved last, after every state change, to the seller's spot in the seller's
        // level.
        soul.teleportTo(level, x, y, z, soul.getYRot(), soul.getXRot());
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL, x, y + 1.0, z, 40, 0.5, 0.8, 0.5, 0.03);
        soul.sendSystemMessage(Component.literal("Someone made a deal for you. You are back.").withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * Persistent-data key for a resurrection bought while the player was offline; holds dim, x, y
     * and z.
     */
    private static final String PENDING_RESURRECTION = "waywardcraft:pending_resurrection";

    /**
     * Completes a resurrection that was bought while the player was offline.
     */
    @SubscribeEvent
    public static void onLoginResurrect(PlayerEvent.PlayerLoggedInEvent event) {
        // Players without a pending resurrection are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().contains(PENDING_RESURRECTION)) return;

        CompoundTag where = player.getPersistentData().getCompound(PENDING_RESURRECTION);
        // The key is removed before the task runs, so the resurrection is attempted only once even
        // if the player logs out first.
        player.getPersistentData().remove(PENDING_RESURRECTION);
        MinecraftServer server = player.server;
        // give the login a beat to settle
        server.tell(new net.minecraft.server.TickTask(server.getTickCount() + 10, () -> {
            // The player is fetched again, as they may have left in those 10 ticks.
            ServerPlayer now = server.getPlayerList().getPlayer(player.getUUID());
            if (now == null) return;
            // The stored dimension string is parsed back into a level key.
            net.minecraft.resources.ResourceKey<Level> dim = net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.parse(where.getString("dim")));
            ServerLevel level = server.getLevel(dim);
            // An unknown dimension falls back to the overworld at the same coordinates.
            if (level == null) level = server.overworld();
            // bringBack does nothing if the player is not dead by then.
            bringBack(now, level, where.getDouble("x"), where.getDouble("y"), where.getDouble("z"));
        }));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Tick counts set the pace: sessions every 10 ticks, buffs every 20, deals every
        // CHECK_INTERVAL.
        int t = server.getTickCount();

        if (t % 10 == 0) tickSessions(server);
        // Keeps infinite wish effects and soul and debt modifiers in place after milk, death or
        // expiry.
        if (t % 20 == 0) for (ServerPlayer p : server.getPlayerList().getPlayers()) applyBuffs(p);
        if (t % CHECK_INTERVAL != 0) return;

        DealData data = DealData.get(server);
        // Deal times use this clock, not game ticks, so hunt and rest spans are measured on it.
        long now = Deal.now();

        for (Deal deal : data.all()) {
            // An NPC seller has no player entry and gets its hounds through the separate branch
            // below.
            ServerPlayer seller = deal.sellerNpc ? null : server.getPlayerList().getPlayer(deal.seller);
            // Hounds hunt for HUNT_SECONDS, then are called off for REST_SECONDS.
            if (deal.soulDue() && deal.houndsHuntStart > 0L && now - deal.houndsHuntStart >= HUNT_SECONDS) {
                callOffHounds(server, deal);
                // Resetting the start and setting a rest time makes the next release wait
                // REST_SECONDS.
                deal.houndsHuntStart = 0L;
                deal.houndsRestUntil = now + REST_SECONDS;
                data.setDirty();
                if (seller != null) seller.sendSystemMessage(Component.literal("The howling fades into the distance. They'll be back.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            }

            // A player wave needs the soul due, the rest over, and the seller online, alive and
            // not a spectator.
            if (deal.soulDue() && now >= deal.houndsRestUntil && seller != null && seller.isAlive() && !seller.isSpectator()) {
                long gt = server.overworld().getGameTime();
                // Game time is used here so waves come at least 600 ticks (30 seconds) apart; the
                // -10000 default lets the first wave go at once.
                if (houndsNear(seller, deal.id) == 0 && gt - LAST_RELEASE.getOrDefault(deal.id, -10000L) > 600L) {
                    LAST_RELEASE.put(deal.id, gt);
                    // The count rises before release, so the first wave is 1 and strengthen leaves
                    // it unchanged.
                    deal.houndWaves++;
                    deal.houndsHuntStart = now;
                    releaseHounds(seller, deal);
                    deal.houndsReleased = true;
                    data.setDirty();
                }
            }

            // NPC sellers are found across all levels; the pattern variable is bound only when the
            // entity is living.
            if (deal.soulDue() && deal.sellerNpc && now >= deal.houndsRestUntil
                    && find(server, deal.seller) instanceof LivingEntity person && person.isAlive()) {
                deal.houndWaves++;
                // The next wave for an NPC seller comes after a hunt and a rest.
                deal.houndsRestUntil = now + HUNT_SECONDS + REST_SECONDS;
                data.setDirty();
                releaseHoundsOn(person, deal);
            }


            // Track a loaded NPC demon's last known position.
            if (deal.npcDemon && !deal.demonDied && deal.owed() && find(server, deal.demon) instanceof LivingEntity demon && demon.isAlive()) {
                // Only a loaded, living NPC demon on an unsettled deal is tracked.
                BlockPos pos = demon.blockPosition();
                String dim = demon.level().dimension().location().toString();
                // The deal is marked dirty only when the position or dimension changed.
                if (!pos.equals(deal.lastPos) || !dim.equals(deal.lastDim)) {
                    deal.lastPos = pos;
                    deal.lastDim = dim;
                    data.setDirty();
                }
                // lastSeen changes each pass without marking dirty, so on its own it is saved only
                // with other changes.
                deal.lastSeen = now;
            }

            // Cain appears once the seller reaches the spot, while the deal still stands.
            if (deal.locationSpot != null && !deal.locationSpawned && seller != null
                    && (deal.dueAt == 0 || now < deal.dueAt)
                    && seller.level().dimension().location().toString().equals(deal.locationDim)
                    && seller.blockPosition().closerThan(deal.locationSpot, 10)) {
                // Spawned once, when the seller is within 10 blocks of the spot in the same
                // dimension.
                spawnCain(seller.serverLevel(), deal.locationSpot);
                deal.locationSpawned = true;
                data.setDirty();
            }

            // An assassination contract lapses after ASSASSINATION_WINDOW.
            if (deal.assassinTarget != null && !deal.assassinDone
                    && now > deal.createdAt + ASSASSINATION_WINDOW) {
                // A lapsed contract is marked done so it is not lapsed again.
                deal.assassinDone = true;
                data.setDirty();
                // Hell-held deals have no demon entity, so nothing is turned off for them.
                LivingEntity demon = findDemon(server, deal);
                if (demon != null) {
                    empower(demon, false);
                    // The NPC's stored target is cleared along with the bonus.
                    demon.getPersistentData().remove(KEY_ASSASSIN_TARGET);
                }
            }

            // An NPC assassin strikes once, after NPC_ASSASSIN_DELAY, when the target is online.
            if (deal.npcDemon && deal.assassinTarget != null && !deal.assassinDone && !deal.assassinStruck
                    && now >= deal.createdAt + NPC_ASSASSIN_DELAY) {
                // The target must be online for the strike; otherwise it is tried again next pass.
                ServerPlayer target = server.getPlayerList().getPlayer(deal.assassinTarget);
                // Marked struck only when the demon really moved, so a missing or unloaded demon
                // is tried again later.
                if (target != null && strikeWithNpc(server, deal, target)) {
                    deal.assassinStruck = true;
                    data.setDirty();
                }
            }
        }

        // Runs after the loop, so the loop never iterates over a list being pruned.
        data.prune();

        // Not forced: players get a new list only when its hash changed.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) syncViews(p, false);
    }

    /** Closes sessions whose parties are gone, dead, or too far apart. */
    private static void tickSessions(MinecraftServer server) {
        // A copy is iterated because close removes from SESSIONS during the loop.
        for (DealSession s : new ArrayList<>(SESSIONS.values())) {
            LivingEntity demon = find(server, s.demon);
            LivingEntity seller = find(server, s.seller);
            // Continue skips the remaining checks for a session that just closed.
            if (demon == null || !demon.isAlive()) { close(server, s, s.demonName + " is gone. So is the deal."); continue; }
            if (seller == null || !seller.isAlive()) { close(server, s, s.sellerName + " is gone. So is the deal."); continue; }
            // Being in different levels ends the deal before distance is measured.
            if (demon.level() != seller.level() || demon.distanceTo(seller) > SESSION_REACH) {
                close(server, s, "You've drifted apart. The deal is off.");
                continue;
            }
            // Mobs nearby stop targeting an NPC while it bargains.
            for (LivingEntity npc : new LivingEntity[]{s.demonNpc ? demon : null, s.sellerNpc ? seller : null}) {
                if (npc == null) continue;
                // Any mob within 24 blocks that is targeting the NPC drops its target.
                for (Mob m :  npc.level().getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(24.0), mm -> mm.getTarget() == npc)) m.setTarget(null);
            }
        }
    }

    /** Whether this deal still exists for this seller and its soul is due. */
    public static boolean stillOwed(MinecraftServer server, int dealId, UUID seller) {
        // byId may miss for a deal that is gone; that and a mismatched seller both give false.
        Deal d = DealData.get(server).byId(dealId);
        // The seller check stops a hound from one deal chasing someone else.
        return d != null && d.seller.equals(seller) && d.soulDue();
    }

    /** How many of this deal's hounds hunting the seller are within 64 blocks. */
    private static int houndsNear(ServerPlayer seller, int dealId) {
        // Counts only hounds with this deal id whose quarry is this seller, within a 64-block
        // inflated box.
        return seller.serverLevel().getEntitiesOfClass(HellHoundEntity.class, seller.getBoundingBox().inflate(64.0),
                h -> h.getDealId() == dealId && seller.getUUID().equals(h.getQuarry())).size();
    }

    /** Sends a wave of hounds after a player seller. */
    private static void releaseHounds(ServerPlayer seller, Deal deal) {
        // Hounds spawn in the seller's current level.
        ServerLevel level = seller.serverLevel();
        int placed = 0;
        for (int i = 0; i < HOUNDS; i++) {
            HellHoundEntity hound = WaywardEntities.HELL_HOUND.get().create(level);
            // A failed creation or spot skips that hound only; the rest of the wave still tries.
            if (hound == null) continue;
            Vec3 spot = spotNear(level, seller, hound);
            if (spot == null) continue;
            // Each hound gets a random yaw and level pitch.
            hound.moveTo(spot.x, spot.y, spot.z, seller.getRandom().nextFloat() * 360.0f, 0.0f);
            // finalizeSpawn runs after positioning so the difficulty is taken at the hound's own
            // spot.
            hound.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spot)), MobSpawnType.EVENT, null);
            // Set the quarry before the hound joins the world.
            hound.hunt(seller, deal.id);
            // Wave bonuses go on after finalizeSpawn so its setup can't overwrite them.
            strengthen(hound, deal.houndWaves);
            level.addFreshEntity(hound);
            placed++;
        }
        // The howl and warning come only when at least one hound was placed.
        if (placed > 0) {
            level.playSound(null, seller.blockPosition(), SoundEvents.WOLF_HOWL, SoundSource.HOSTILE, 3.0f, 0.5f);
            seller.sendSystemMessage(Component.literal("Somewhere close, something howls. Time's up.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
    }

    // Every wave after the first is a little heavier than the last; the bonus multiplies the base value.
    private static final ResourceLocation WAVE_HEALTH = rl("hound_wave_health");
    /**
     * Ids for the per-wave hound bonuses; strengthen removes the old one before adding.
     */
    private static final ResourceLocation WAVE_ATTACK = rl("hound_wave_attack");

    /** Wave 1 is unchanged; each later wave adds 20% health and attack. */
    private static void strengthen(HellHoundEntity hound, int wave) {
        // For example wave 3 gives 0.4; waves 1 and below give 0 and return early.
        double bonus = 0.20 * Math.max(0, wave - 1);
        if (bonus <= 0.0) return;
        for (var pair : List.of(java.util.Map.entry(Attributes.MAX_HEALTH, WAVE_HEALTH),
                java.util.Map.entry(Attributes.ATTACK_DAMAGE, WAVE_ATTACK))) {
            var inst = hound.getAttribute(pair.getKey());
            if (inst == null) continue;
            // Removing first keeps one modifier per id, so calling again doesn't stack.
            inst.removeModifier(pair.getValue());
            // ADD_MULTIPLIED_BASE adds bonus times the base value, so wave 3 gives +40% of the
            // base health and attack.
            inst.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    pair.getValue(), bonus,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Heals to the raised maximum, since the new health cap doesn't fill the hound on its own.
        hound.setHealth(hound.getMaxHealth());
    }

    /**
     * Removes this deal's roaming hounds (those with no summoner) from every level.
     */
    private static void callOffHounds(MinecraftServer server, Deal deal) {
        // Every level is searched, since the seller may have moved dimension during the hunt.
        for (ServerLevel level : server.getAllLevels()) {
            for (HellHoundEntity h : level.getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(HellHoundEntity.class),
                    candidate -> candidate.getDealId() == deal.id && candidate.getSummoner() == null)) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, h.getX(), h.getY() + 0.5, h.getZ(), 12, 0.3, 0.3, 0.3, 0.02);
                // discard removes the hound without a death.
                h.discard();
            }
        }
    }

    /** Sends a wave of hounds after an NPC seller. */
    private static void releaseHoundsOn(LivingEntity person, Deal deal) {
        // Client-side entities are skipped.
        if (!(person.level() instanceof ServerLevel level)) return;
        for (int i = 0; i < HOUNDS; i++) {
            HellHoundEntity hound = WaywardEntities.HELL_HOUND.get().create(level);
            if (hound == null) continue;
            Vec3 spot = spotNear(level, person, hound);
            if (spot == null) continue;
            hound.moveTo(spot.x, spot.y, spot.z, person.getRandom().nextFloat() * 360.0f, 0.0f);
            hound.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spot)), MobSpawnType.EVENT, null);
            // These hounds serve the demon against the person.
            hound.serve(deal.demon, person, 6000);              strengthen(hound, deal.houndWaves);
            level.addFreshEntity(hound);
        }
        // Howls even when no hound was placed.
        level.playSound(null, person.blockPosition(), SoundEvents.WOLF_HOWL, SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    /** A spot 15-30 blocks from the target where the entity can stand, or just behind the target. */
    @Nullable
    private static Vec3 spotNear(ServerLevel level, LivingEntity target, Entity e) {
        // Up to 24 random directions are tried.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = target.getRandom().nextDouble() * Math.PI * 2;
            // A distance of 15-30 blocks from the target.
            double dist = 15.0 + target.getRandom().nextDouble() * 15;
            double x = target.getX() + Math.cos(angle) * dist;
            double z = target.getZ() + Math.sin(angle) * dist;

            for (int dy = -8; dy <= 8; dy++) {
                // Offsets stay within four blocks of the target's floored Y and alternate sides,
                // for example dy -8 gives -4, -7 gives +3, 1 gives -1 and 8 gives +4; a few
                // heights are tried twice.
                double y = Math.floor(target.getY()) + (dy % 2 == 0 ? dy / 2 : -(dy + 1) / 2);
                Vec3 at = new Vec3(x, y, z);
                // canStand is asked about the given entity's type, so the spot fits that entity.
                if (HellHoundEntity.canStand(level, at, e.getType())) return at;
            }
        }
        // last resort: just behind the target
        Vec3 behind = target.position().subtract(target.getLookAngle().scale(3));
        return HellHoundEntity.canStand(level, behind, e.getType()) ? behind : null;
    }

    /** Moves a hound near its target, replacing it with a fresh one if it is in another level. */
    public static void placeNear(HellHoundEntity hound, ServerPlayer target) {
        ServerLevel level = target.serverLevel();
        // A hound in another level is replaced, not moved.
        if (hound.level() != level) {
            HellHoundEntity fresh = WaywardEntities.HELL_HOUND.get().create(level);
            // The old hound is discarded even when the new one can't be placed.
            hound.discard();
            if (fresh == null) return;
            Vec3 spot = spotNear(level, target, fresh);
            if (spot == null) return;
            fresh.moveTo(spot.x, spot.y, spot.z, 0.0f, 0.0f);
            // The new hound keeps the old one's deal id and hunts the same target.
            fresh.hunt(target, hound.getDealId());
            level.addFreshEntity(fresh);
        } else {
            Vec3 spot = spotNear(level, target, hound);
            // In the same level the hound is teleported; with no spot it stays where it is.
            if (spot != null) hound.teleportTo(spot.x, spot.y, spot.z);
        }
    }

    private static void spawnCain(ServerLevel level, BlockPos spot) {
        // A failed creation spawns nothing and locationSpawned is still set by the caller.
        var cain = WaywardEntities.HUMAN_CAIN.get().create(level);
        if (cain == null) return;
        // The +0.5 centres Cain on the block.
        cain.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0f, 0f);
        cain.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
        level.addFreshEntity(cain);
    }

    /** Moves a living NPC assassin next to the target, empowers it and sets it on them. */
    private static boolean strikeWithNpc(MinecraftServer server, Deal deal, ServerPlayer target) {
        // Searches every level for a living NPC demon with the deal's demon UUID.
        HumanEntity demon = null;
        for (ServerLevel l : server.getAllLevels()) {
            Entity e = l.getEntity(deal.demon);
            if (e instanceof HumanEntity h && h.isAlive()) { demon = h; }
        }

        ServerLevel level = target.serverLevel();
        // The spot is chosen with the target's own type as the stand check.
        Vec3 spot = spotNear(level, target, target);
        // With no spot, the demon lands right on the target.
        if (spot == null) spot = target.position();

        // The spot is worked out before this check, but nothing changes when no demon is found.
        if (demon == null) return false; // no living demon to send

        // Smoke marks where the demon left.
        if (demon.level() instanceof ServerLevel from) from.sendParticles(ParticleTypes.LARGE_SMOKE, demon.getX(), demon.getY() + 1.0, demon.getZ(), 30, 0.3, 0.6, 0.3, 0.02);

        // Same level: teleport in place; otherwise change dimension first.
        Entity moved = demon.level() == level ? demon
                : demon.changeDimension(new DimensionTransition(level, spot, Vec3.ZERO, demon.getYRot(), demon.getXRot(), DimensionTransition.DO_NOTHING));
        // A failed or different dimension change ends the strike unmarked.
        if (!(moved instanceof HumanEntity h)) return false;
        // The teleport after the dimension change puts the demon exactly on the spot.
        h.teleportTo(spot.x, spot.y, spot.z);
        // The stored target and the live target are both set so the demon's behaviour and its AI
        // agree.
        h.getPersistentData().putUUID(KEY_ASSASSIN_TARGET, target.getUUID());
        empower(h, true);
        h.setTarget(target);

        level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y + 1.0, spot.z, 30, 0.3, 0.6, 0.3, 0.02);
        level.playSound(null, BlockPos.containing(spot), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.6f, 1.6f);

        target.sendSystemMessage(Component.literal("Someone made a deal about you.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return true;
    }

    private static void applyBuffs(ServerPlayer p) {
        // The wish levels are read from persistent data, so a missing key reads 0 and keep skips
        // it.
        CompoundTag d = p.getPersistentData();
        keep(p, MobEffects.HERO_OF_THE_VILLAGE, d.getInt(KEY_FAME));
        keep(p, MobEffects.REGENERATION, d.getInt(KEY_REGEN));
        keep(p, MobEffects.DAMAGE_RESISTANCE, d.getInt(KEY_RESIST));
        // Souls count only for demon players, capped at MAX_SOUL_BONUS; a non-demon gets 0, which
        // removes the bonus.
        double souls = canHoldSouls(p) ? Math.min(MAX_SOUL_BONUS, SkillAPI.getPoints(p, SOULS)) : 0.0;
        // 0.1 per soul: 5 souls give 0.5, so health, attack and armour become 150%; the 20-soul
        // cap gives triple.
        double bonus = 0.1 * souls;
        AttributeInstance hp = p.getAttribute(Attributes.MAX_HEALTH);
        // The three modifiers are rewritten only when the health one is missing, present with a
        // wrong amount, or should be gone.
        if (hp != null && (hp.getModifier(SOUL_HEALTH) == null ? bonus != 0.0 : hp.getModifier(SOUL_HEALTH).amount() != bonus)) {
            // Only the health modifier is compared; attack and armour are tuned with it to the
            // same value.
            tune(hp, SOUL_HEALTH, bonus, bonus > 0);
            tune(p.getAttribute(Attributes.ATTACK_DAMAGE), SOUL_ATTACK, bonus, bonus > 0);
            tune(p.getAttribute(Attributes.ARMOR), SOUL_ARMOR, bonus, bonus > 0);
        }

        // Each deal still owed to this demon costs it max energy.
        int pending = 0;
        // Each owed deal where this player is the demon counts once.
        for (Deal deal : DealData.get(p.server).all()) if (p.getUUID().equals(deal.demon) && deal.owed()) pending++;
        AttributeInstance energy = p.getAttribute(SupernaturalAttributes.MAX_ENERGY);
        // For example three owed deals give -45 max energy.
        double debt = -DEBT_ENERGY * pending;
        // Returns early when the energy attribute is missing or the modifier already matches,
        // including no modifier with no debt.
        if (energy == null || (energy.getModifier(DEBT_ENERGY_MOD) == null ? debt == 0.0 : energy.getModifier(DEBT_ENERGY_MOD).amount() == debt)) return;

        // The old modifier is removed before the new one so they don't stack.
        energy.removeModifier(DEBT_ENERGY_MOD);
        if (debt != 0.0) energy.addPermanentModifier(new AttributeModifier(DEBT_ENERGY_MOD, debt, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Cap on the souls that count toward the bonus.
     */
    private static final double MAX_SOUL_BONUS = 20.0;

    /**
     * An NPC seller's soul credits a tenth of a player's.
     */
    private static final double NPC_SOUL = 0.1;

    /**
     * Energy lost per owed deal.
     */
    private static final double DEBT_ENERGY = 15.0;

    /** Only demons get the soul bonus. */
    private static boolean canHoldSouls(ServerPlayer p) {
        // Decides by race each time, so a demon who stops being one loses the bonus at the next
        // refresh.
        return RaceUtil.isDemonRace(p);
    }

    /**
     * Keeps an infinite effect at this level, re-adding it when missing, weaker, or a finite one running low.
     */
    private static void keep(ServerPlayer p, Holder<MobEffect> effect, int level) {
        // Level 0 or below adds nothing and removes nothing.
        if (level <= 0) {
            return;
        }

        MobEffectInstance cur = p.getEffect(effect);
        // Any amplifier at or above level - 1 counts as kept, so a stronger effect from elsewhere
        // is left as it is.
        boolean kept = cur != null && cur.getAmplifier() >= level - 1;
        // A finite effect with under 400 ticks (20 seconds) left is replaced by the infinite one;
        // with kept false, cur is not read.
        if (!kept || (!cur.isInfiniteDuration() && cur.getDuration() < 400)) {
            // Duration -1 is infinite; ambient is on, particles off, icon shown.
            p.addEffect(new MobEffectInstance(effect, -1, level - 1, true, false, true));
        }
    }

    // Last deal list sent to each player, by hash.
    private static final Map<UUID, Integer> LAST_VIEWS = new HashMap<>();

    public static void syncViews(ServerPlayer p, boolean force) {
        // Builds one view for each deal where this player is the demon or the seller.
        List<S2CDealViewsPayload.View> views = new ArrayList<>();
        for (Deal d : DealData.get(p.server).all()) {
            boolean asDemon = p.getUUID().equals(d.demon);
            if (!asDemon && !p.getUUID().equals(d.seller)) continue;
            // The seller sees "Hell" with the dead demon's name once Hell holds the contract.
            String other = asDemon ? d.sellerName : d.heldByHell() ? "Hell (" + d.formerDemonName + " is dead)" : d.demonName;
            List<String> parts = new ArrayList<>();
            for (DealTerms.Entry e : d.terms.entries()) {
                // An entry with a parameter shows as "Title: param", otherwise the title alone.
                parts.add(e.param().isBlank() ? e.aspect().title() : e.aspect().title() + ": " + e.param());
            }
            // State codes: 3 redeemed, 2 collected, 1 due, 0 still running; redeemed is checked
            // first and wins.
            int state = d.redeemed ? 3 : d.collected ? 2 : d.soulDue() ? 1 : 0;
            String seen = "";

            // Only the seller sees a last-known spot, and only for an NPC demon or a dead one.
            if (!asDemon && d.lastPos != null && (d.npcDemon || d.demonDied)) {
                seen = d.lastPos.getX() + ", " + d.lastPos.getY() + ", " + d.lastPos.getZ() + " (" + shortDim(d.lastDim) + ")";
            }
            views.add(new S2CDealViewsPayload.View(d.id, asDemon, other, String.join(", ", parts), d.dueAt, state, d.heldByHell(), seen, d.demonDied));
        }

        // Only resend when the list changed, unless forced.
        int hash = views.hashCode();
        Integer last = LAST_VIEWS.get(p.getUUID());
        if (!force && last != null && last == hash) return;
        // The hash is recorded before sending, so later unforced calls with the same list send
        // nothing.
        LAST_VIEWS.put(p.getUUID(), hash);

        PacketDistributor.sendToPlayer(p, new S2CDealViewsPayload(views));
    }

    private static String shortDim(String dim) {
        // "minecraft:overworld" becomes "overworld"; a string with no colon is kept whole.
        int i = dim.indexOf(':');
        return i < 0 ? dim : dim.substring(i + 1);
    }

    /**
     * Saves a dealer from death, unless the damage bypasses invulnerability.
     *
     * <ul>
     *   <li>Immortality keeps the seller alive at a quarter of max health while the deal is owed and not yet due.</li>
     *   <li>Protection's saves heal a player fully and send them to their respawn point, one save per death.</li>
     * </ul>
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeathSaved(LivingDeathEvent event) {
        // HIGH priority runs before onDeath at LOW, so a saved death is cancelled before any soul
        // is collected.
        LivingEntity dead = event.getEntity();
        // Damage that bypasses invulnerability skips both kinds of save.
        if (dead.level().isClientSide() || event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        MinecraftServer server = dead.getServer();
        if (server == null) return;

        for (Deal d : DealData.get(server).bySeller(dead.getUUID())) {
            // Immortality works only while the deal is owed and before dueAt; at dueAt it stops.
            if (!d.terms.has(DealAspect.IMMORTALITY) || !d.owed() || Deal.now() >= d.dueAt) continue;
            event.setCanceled(true);
            // A quarter of max health, at least 1: a 20-health seller is left at 5.
            dead.setHealth(Math.max(1.0f, dead.getMaxHealth() * 0.25f));
            if (dead instanceof ServerPlayer p) {
                p.displayClientMessage(Component.literal("Not yet. You're not done yet.").withStyle(ChatFormatting.DARK_RED), true);
            }
            // One Immortality deal is enough; Protection saves are not spent.
            return;
        }

        // Protection saves are only stored on players.
        if (!(dead instanceof ServerPlayer p)) return;
        int saves = p.getPersistentData().getInt(KEY_SAVES);
        // With no saves left, the death goes ahead.
        if (saves <= 0) return;
        event.setCanceled(true);
        p.getPersistentData().putInt(KEY_SAVES, saves - 1);
        p.setHealth(p.getMaxHealth());
        // Clears every effect; applyBuffs puts wish effects back within a second.
        p.removeAllEffects();

        // Their respawn point, or the world spawn.
        ServerLevel home = p.server.getLevel(p.getRespawnDimension());
        BlockPos at = p.getRespawnPosition();
        // A missing respawn level or position falls back to the overworld's shared spawn.
        if (home == null || at == null) { home = p.server.overworld(); at = home.getSharedSpawnPos(); }

        // The +0.5 centres the player on the block and +0.1 lifts them off the floor.
        p.teleportTo(home, at.getX() + 0.5, at.getY() + 0.1, at.getZ() + 0.5, p.getYRot(), p.getXRot());
        // With 2 saves the message reads "(1 left)"; with 1 it reads "for the last time".
        p.sendSystemMessage(Component.literal("You cheat death" + (saves - 1 > 0 ? " (" + (saves - 1) + " left)." : ", for the last time.")).withStyle(ChatFormatting.DARK_RED));
    }

    /** On any death: ends the session, settles assassination contracts, collects owed souls, and passes a dead NPC demon's deals to Hell. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths are handled.
        if (!(dead.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        // Runs for every death, so any session the dead entity was in ends.
        closeSessionOf(server, dead.getUUID(), name(dead) + " is dead. The deal dies with them.");
        DealData data = DealData.get(server);

        // Checked once by race; only a demon that is not a player hands its deals to Hell.
        boolean demonDied = RaceUtil.isDemonRace(dead);
        for (Deal d : data.all()) {
            // The dead entity was someone's assassination target, so the contract is fulfilled.
            if (dead.getUUID().equals(d.assassinTarget) && !d.assassinDone) {
                d.assassinDone = true;
                data.setDirty();
                // Hell-held deals have no demon to power down.
                LivingEntity demon = findDemon(server, d);

                if (demon != null) {
                    empower(demon, false);
                    demon.getPersistentData().remove(KEY_ASSASSIN_TARGET);
                    if (demon instanceof ServerPlayer dp) {
                        dp.sendSystemMessage(Component.literal("The contract on " + dead.getName().getString() + " is fulfilled.").withStyle(ChatFormatting.DARK_RED));
                    }
                }
            }
            // An owed soul is taken at death whether or not the deal is due yet.
            if (d.seller.equals(dead.getUUID()) && d.owed()) {
                d.collected = true;
                data.setDirty();
                // The flag makes the player respawn in Hell through onRespawnPosition and
                // onRespawn.
                if (dead instanceof ServerPlayer p) p.getPersistentData().putBoolean(KEY_DAMNED, true);
                collect(server, d);
            }
            // A dead NPC demon's open deals pass to Hell.
            if (demonDied && !(dead instanceof ServerPlayer) && dead.getUUID().equals(d.demon) && d.open()) {
                toHell(server, d);
            }
        }
    }

    /**
     * Collects an owed soul now: marks the deal collected, damns an online player seller and credits the demon.
     */
    public static void forceCollect(MinecraftServer server, Deal d) {
        // A deal no longer owed is left alone, so settled deals are never collected twice.
        if (!d.owed()) return;
        d.collected = true;
        DealData.get(server).setDirty();

        // NPC sellers have no player flag to set.
        ServerPlayer seller = d.sellerNpc ? null : server.getPlayerList().getPlayer(d.seller);
        if (seller != null) {
            seller.getPersistentData().putBoolean(KEY_DAMNED, true);
            // Forced so the seller sees the collected state at once.
            syncViews(seller, true);
        }

        collect(server, d);
    }

    /**
     * Marks the deal redeemed and lifts the damned flag from an online player seller.
     */
    public static void forceRedeem(MinecraftServer server, Deal d) {
        // Unlike forceCollect there is no owed check, so any deal can be marked redeemed.
        d.redeemed = true;
        DealData.get(server).setDirty();

        // Only an online player seller gets the damned flag lifted.
        ServerPlayer seller = d.sellerNpc ? null : server.getPlayerList().getPlayer(d.seller);
        if (seller != null) {
            seller.getPersistentData().remove(KEY_DAMNED);
            syncViews(seller, true);
        }
    }

    /** The deal's demon died: Hell takes over the deal, any assassination ends, and the seller is told. */
    public static void toHell(MinecraftServer server, Deal d) {
        // The old name is kept for the seller's view before the deal is handed to Deal.HELL.
        d.formerDemonName = d.demonName;
        d.demonName = "Hell";
        d.demon = Deal.HELL;
        // demonDied lets the seller's view show the last-known spot.
        d.demonDied = true;

        if (d.assassinTarget != null) d.assassinDone = true; // the contract dies with them
        DealData.get(server).setDirty();
        // An offline player seller is not told now; they see the change the next time their list
        // is synced.
        ServerPlayer seller = d.sellerNpc ? null : server.getPlayerList().getPlayer(d.seller);
        if (seller != null) {
            seller.sendSystemMessage(Component.literal(d.formerDemonName + " is dead. Hell holds your contract now, and Hell still collects.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            syncViews(seller, true);
        }
    }

    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID id) {
        // Players are checked first because that lookup is by UUID and cheap.
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p;

        // Then every level is scanned; only living entities count.
        for (ServerLevel l : server.getAllLevels()) {
            if (l.getEntity(id) instanceof LivingEntity e) return e;
        }
        return null;
    }

    @Nullable
    private static LivingEntity findDemon(MinecraftServer server, Deal d) {
        // A Hell-held deal has no demon entity to find.
        return d.heldByHell() ? null : find(server, d.demon);
    }

    private static void collect(MinecraftServer server, Deal d) {
        // Hell gets nothing credited.
        if (d.heldByHell()) return;

        // A player's soul is worth 1.0, an NPC's 0.1.
        double worth = d.sellerNpc ? NPC_SOUL : 1.0;
        // Only an online player demon is credited at once and has its buffs refreshed.
        ServerPlayer demon = server.getPlayerList().getPlayer(d.demon);
        if (demon != null) {
            addSouls(demon, worth, d.sellerName);
            applyBuffs(demon);
        } else if (!d.npcDemon) {
            // An offline player demon's souls are owed in DealData and paid by onLogin; when the
            // demon is an NPC, neither branch runs.
            DealData.get(server).owe(d.demon, worth);
        }
    }

    /**
     * Credits souls to a demon and tells them the new tally.
     */

    public static void addSouls(ServerPlayer demon, double worth, String from) {
        // A fraction kept under the old key is folded into this credit.
        double legacy = demon.getPersistentData().getDouble(KEY_SOUL_FRACTION);
        // The old fraction is removed before it is added in, so it is counted only once.
        if (legacy > 0) demon.getPersistentData().remove(KEY_SOUL_FRACTION);
        // Souls are skill progress, 100 per whole soul.
        SkillAPI.addProgress(demon, SOULS, (worth + legacy) * 100.0);

        // Whole points plus progress over 100: 3 points and 40 progress read as 3.4.
        double tally = SkillAPI.getPoints(demon, SOULS) + SkillAPI.getProgress(demon, SOULS) / 100.0;
        // Credits under a whole soul get the message about a person's soul being a tenth.
        demon.sendSystemMessage(Component.literal(worth >= 1.0 ? "The soul of " + from + " is yours. (" + String.format("%.1f", tally) + " collected)" 
                        : from + "'s soul is yours: a person's is worth a tenth of one. (" + String.format("%.1f", tally) + " collected)")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    /** The damned respawn in Hell. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only players carrying the damned flag go to Hell.
        if (!p.getPersistentData().getBoolean(KEY_DAMNED)) return;

        ServerLevel hell = HellHelper.hell(p.server);
        // With no Hell level, the normal respawn stands and the flag stays for onRespawn.
        if (hell == null) return;
        Vec3 spawn = HellHelper.realmSpawn(hell);
        // Lands at the Hell realm's spawn with no velocity, keeping the player's facing.
        event.setDimensionTransition(new DimensionTransition(hell, spawn, Vec3.ZERO, p.getYRot(), p.getXRot(), DimensionTransition.DO_NOTHING));

        // Stops the original spawn position being copied over, so the Hell destination stands.
        event.setCopyOriginalSpawnPosition(false);
    }

    @SubscribeEvent(priority =  EventPriority.HIGHEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End isn't a death, so a damned player keeps the flag then.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        if (!p.getPersistentData().getBoolean(KEY_DAMNED)) return;
        // The flag is removed so the Hell-ghost change happens once per collection.
        p.getPersistentData().remove(KEY_DAMNED);

        // A damned player comes back as a Hell ghost.
        io.github.gartetec.waywardcraft.races.ghost.GhostConversion.consumePendingGhost(p);
        RaceAPI.getRaceFrom(p).setRace(io.github.gartetec.waywardcraft.registry.WaywardRaces.HELL_GHOST.get(), false);

        p.sendSystemMessage(Component.literal("No light, no tunnel. Just the heat, and the hooks. Your soul belongs to Hell.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        // Awards the advancement on each damned respawn.
        WaywardAdvancements.award(p, "charlies_inferno");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Souls collected while the demon was offline are credited now.
        double owed = DealData.get(p.server).takeOwed(p.getUUID());
        // A fractional total such as 0.3 gets the message for a person's soul.
        if (owed > 0) addSouls(p, owed, "Souls collected while you were away");

        // Refreshing on login applies soul and energy changes from deals made while the player was
        // away.
        applyBuffs(p);
        syncViews(p, true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A player who logs out ends any session they were in.
        closeSessionOf(p.server, p.getUUID(), name(p) + " is gone. So is the deal.");
        // Dropping the stored hash makes the next unforced sync send the full list.
        LAST_VIEWS.remove(p.getUUID());
    }

    /**
     * An NPC in a session only takes damage from players.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {

        LivingEntity e = event.getEntity();
        // Only non-player entities in a session are shielded; players take damage as usual.
        if (e instanceof Player || e.level().isClientSide()) return;
        if (!inSession(e)) return;

        // Damage with no player as its source entity is cancelled, including mobs and the
        // environment.
        if (!(event.getSource().getEntity() instanceof Player)) event.setCanceled(true);
    }

    /** Using an NPC demon that isn't targeting you opens a deal with it; Cain is left out. */

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The event fires for each hand; acting on the main hand only keeps one session per click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Only HumanEntity NPCs that pass canDeal open deals.
        if (!(event.getTarget() instanceof HumanEntity demon) || !canDeal(demon)) return;
        // A demon attacking this player won't bargain with them.
        if (demon.getTarget() == p) return;
        // Cain shares the entity class but is kept out by type.
        if (demon.getType() == WaywardEntities.HUMAN_CAIN.get()) return;

        // Cancelled with SUCCESS so the click is used up and no other interaction runs.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The NPC turns to look at the player before the screen opens.
        demon.getLookControl().setLookAt(p);

        openWithNpcDemon(p, demon);
    }

    /** The level for a dimension id, or null if the id is invalid or unknown. */
    @Nullable
    public static ServerLevel levelOf(MinecraftServer server, String id) {
        // tryParse gives null for an invalid id, so a bad string returns null instead of throwing.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // An id that names no loaded dimension also gives null.
        return rl == null ? null : server.getLevel(net.minecraft.resources.ResourceKey.create( net.minecraft.core.registries.Registries.DIMENSION, rl));
    }
}
