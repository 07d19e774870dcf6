package io.github.gartetec.waywardcraft.karma;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellEvents;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Karma in practice: what earns it, what costs it, and what you get for crossing the line to
 * angelhood.
 *
 * <p><b>Ledger.</b> All values are per event, clamped to {@code -50..50} by {@link KarmaAPI#add}.
 *
 * <pre>
 *   -10  ghoul / zombie necromancy, or infecting someone
 *   - 5  kill a person, villager, or iron golem
 *   -10  kill an angelic human
 *   + 5  kill a wicked person or villager (monster, demon or undead)
 *   ±20% of the victim's karma for killing a player (gain for the wicked, loss for the good)
 *   + 3  avenge the innocent: kill a mob that hurt a villager or another good soul
 *   + 2  heal a good player       ( -2 for a wicked healer healing the wicked )
 *   +20  win a raid as a hero     ( -10 to everyone nearby if the raid is lost )
 *   + 3  build an iron golem
 *   +10  cure a zombie villager
 * </pre>
 *
 * <p>Every rule is attributed to a <em>player</em>, never to a mob.
 */
public final class KarmaSystem {
    private KarmaSystem() {}

    // ---------------------------------------------------------------------------------------
    // Keys and tuning
    // ---------------------------------------------------------------------------------------

    /** Set on a mob that has hurt a villager. */
    private static final String KEY_HARMED_VILLAGER = "waywardcraft:harmed_villager";

    /** On a mob: UUIDs of good-karma players it has hurt, bounded to the last few. */
    private static final String KEY_HARMED_GOOD = "waywardcraft:harmed_good";

    /** Anti-farm: when this healer may earn from this patient again. */
    private static final String KEY_HEAL_COOLDOWN = "waywardcraft:karma_heal_cd";

    /** Game time at which a light soul may next hear the voice. */
    private static final String KEY_OFFER_AT = "waywardcraft:angel_offer_at";

    /** Set while the offer is open; cleared by answering it or by leaving Heaven. */
    public static final String KEY_OFFER_OPEN = "waywardcraft:angel_offer_open";

    /** Karma at which the offer comes. */
    public static final int ANGEL_OFFER_KARMA = 45;

    /** Share of a slain player's karma that moves to the killer. */
    private static final int PLAYER_KILL_SHARE_PERCENT = 20;

    // ---------------------------------------------------------------------------------------

    public static void init() {
        NeoForge.EVENT_BUS.register(KarmaSystem.class);

        SpellEvents.POST_CAST.register((ctx, result) -> {
            // Failed casts earn and cost nothing, and spells without a player caster are ignored.
            if (!result.succeeded()) return;
            ServerPlayer caster = ctx.casterPlayer();
            if (caster == null) return;

            ResourceLocation id = SpellAPI.getSpellRegistry().getId(ctx.spell());
            if (id == null) return;
            String path = id.getPath();

            // Matched by path alone, so a spell from any namespace with one of these paths counts.
            if ((path.equals("raise_ghoul") || path.equals("raise_zombie"))) {
                KarmaAPI.add(caster, -10, "necromancy");
            } else if (path.equals("healing") || path.equals("regeneration")) {
                // Healing yourself never counts.
                if (ctx.target() instanceof ServerPlayer patient && patient != caster) {
                    onHealed(caster, patient);
                }
            }
        });
    }

    /**
     * Healing a player with positive karma earns +2. A healer with negative karma loses 2 for
     * healing a player with negative karma. A patient at exactly zero changes nothing but still
     * starts the cooldown.
     */
    private static void onHealed(ServerPlayer healer, ServerPlayer patient) {
        // Per-patient cooldown so healing the same person over and over can't be farmed.
        long now = healer.level().getGameTime();
        CompoundTag cds = healer.getPersistentData().getCompound(KEY_HEAL_COOLDOWN);
        String k = patient.getUUID().toString();
        // A missing entry reads as 0, so the first heal of any patient always passes. The cooldown
        // is 1200 ticks, one minute at 20 ticks per second.
        if (now < cds.getLong(k)) return;
        cds.putLong(k, now + 1200L);
        // Written back because a missing compound comes back as a new tag not attached to the
        // player data.
        healer.getPersistentData().put(KEY_HEAL_COOLDOWN, cds);

        int theirs = KarmaAPI.get(patient);
        if (theirs > 0) {
            KarmaAPI.add(healer, 2, "healed the good");
        } else if (theirs < 0 && KarmaAPI.get(healer) < 0) {
            // Only a healer already on the wrong side of the line is punished for tending the wicked.
            KarmaAPI.add(healer, -2, "healed the wicked");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Infection
    // ---------------------------------------------------------------------------------------

    /** Something infected a victim; only a player infector pays. */
    public static void onInfected(LivingEntity infector) {
        if (infector instanceof ServerPlayer p) KarmaAPI.add(p, -10, "infection");
    }

    // ---------------------------------------------------------------------------------------
    // Violence
    // ---------------------------------------------------------------------------------------

    /** Watch for mobs attacking the innocent, so their death can later count as vengeance. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // Only damage traced to a Mob is recorded. Player and environmental damage are ignored.
        if (!(event.getSource().getEntity() instanceof Mob attacker)) return;

        // Villager harm is a single flag. Harm to players is kept per UUID so the killer can be
        // told apart later.
        if (victim instanceof AbstractVillager) {
            // Stored on the mob, so it persists until the mob dies.
            attacker.getPersistentData().putBoolean(KEY_HARMED_VILLAGER, true);
        } else if (victim instanceof ServerPlayer p && KarmaAPI.get(p) > 0) {
            // Record that this mob hurt a good soul, by UUID.
            ListTag list = attacker.getPersistentData().getList(KEY_HARMED_GOOD, Tag.TAG_INT_ARRAY);
            // createUUID builds an int-array tag. Each UUID is kept once.
            IntArrayTag tag = NbtUtils.createUUID(p.getUUID());
            if (!list.contains(tag)) list.add(tag);
            // Bounded, so the list on a mob can't grow forever.
            if (list.size() > 8) list.remove(0);
            // One entry is added at a time, so dropping the first keeps at most the 8 most recent.
            attacker.getPersistentData().put(KEY_HARMED_GOOD, list);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        // Only kills credited to a player count, and killing yourself changes nothing.
        if (killer == dead) return;

        // ---- a player's death: the killer takes a share of the victim's karma --------------
        if (dead instanceof ServerPlayer victim) {
            int theirs = KarmaAPI.get(victim);
            // Example: a victim at -37 gives round(7.4) = 7, so the killer gains 7. A victim at
            // exactly 0 moves nothing either way.
            int share = Math.round(Math.abs(theirs) * PLAYER_KILL_SHARE_PERCENT / 100f);
            if (theirs < 0) {
                KarmaAPI.add(killer, share, "killed the wicked");
            } else if (theirs > 0) {
                KarmaAPI.add(killer, -share, "killed the good");
            }
            // Player deaths stop here, so they never count as vengeance.
            return;
        }

        boolean wicked = MonsterUtil.isMonster(dead)
                      || RaceUtil.isDemonRace(dead)
                      || RaceAPI.getRaceFrom(dead).getRace()
                              .map(i -> i.getRace() instanceof UndeadRace)
                              .orElse(false);

        boolean angel = dead instanceof HumanEntity && RaceUtil.isAngelicRace(dead);

        // Order matters. A wicked person or villager pays out before the angel check, and a
        // non-wicked angelic human costs 10, not 5. Wicked creatures that are neither people nor
        // villagers earn nothing in this chain.
        if (wicked && (dead instanceof HumanEntity || dead instanceof AbstractVillager)) {
            KarmaAPI.add(killer, 5, "killed a monster");
        } else if (angel) {
            KarmaAPI.add(killer, -10, "killed an angel");
        } else if (dead instanceof HumanEntity || dead instanceof AbstractVillager) {
            KarmaAPI.add(killer, -5, "killed a person");
        } else if (dead instanceof IronGolem) {
            KarmaAPI.add(killer, -5, "killed a golem");
        }

        // ---- was this an act of vengeance? -------------------------------------------------
        //
        // The mob hurt a villager, or hurt some good soul other than the killer.
        if (dead instanceof Mob && !(dead instanceof AbstractVillager)
                && (!(dead instanceof HumanEntity) || wicked)) {

            // Reached only for mobs that are not villagers, and for humans only when wicked. The
            // bonus stacks with the kill rule above, so a wicked human that hurt a villager gives
            // +5 and then +3.
            boolean deserved = dead.getPersistentData().getBoolean(KEY_HARMED_VILLAGER);
            if (!deserved) {
                for (Tag t : dead.getPersistentData().getList(KEY_HARMED_GOOD, Tag.TAG_INT_ARRAY)) {
                    // Any recorded good soul other than the killer makes the kill deserved. A mob
                    // that only hurt the killer earns no bonus.
                    if (!NbtUtils.loadUUID(t).equals(killer.getUUID())) { deserved = true; break; }
                }
            }
            if (deserved) {
                KarmaAPI.add(killer, 3, "avenged the innocent");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Mercy
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onConverted(LivingConversionEvent.Post event) {
        // Credit the player who cured a zombie villager.
        if (!(event.getEntity() instanceof ZombieVillager zv)) return;
        if (!(zv.level() instanceof ServerLevel level)) return;

        // The curer is read from the mob's saved NBT. Without a ConversionPlayer UUID there is
        // nobody to credit.
        CompoundTag tag = new CompoundTag();
        zv.saveWithoutId(tag);
        if (!tag.hasUUID("ConversionPlayer")) return;
        // Only a curer present in this level is found; otherwise no karma is given.
        if (level.getPlayerByUUID(tag.getUUID("ConversionPlayer")) instanceof ServerPlayer curer) {
            KarmaAPI.add(curer, 10, "cured a zombie villager");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Peace
    // ---------------------------------------------------------------------------------------

    /** Watches for iron golem construction. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk are skipped, so golems coming back with their chunk are not
        // credited again.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) return;

        // A player-built golem: credit every player close enough to have had a hand in it.
        if (event.getEntity() instanceof IronGolem golem && golem.isPlayerCreated()) {
            // The golem's box is grown by 5 blocks on every side. Every player inside gets +3,
            // with no check of who built it.
            for (ServerPlayer p : event.getLevel().getEntitiesOfClass(
                    ServerPlayer.class, golem.getBoundingBox().inflate(5.0))) {
                KarmaAPI.add(p, 3, "built an iron golem");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Raids — watched per level by polling
    // ---------------------------------------------------------------------------------------

    private static final Map<ResourceKey<Level>, Set<Integer>> RAIDS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Set<Integer>> SETTLED = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Polls every 20 ticks, so raids and the angel offer are checked at most once per second.
        if (server.getTickCount() % 20 != 0) return;     // once a second is plenty

        // Note every raid a player is standing in, and give the angel offer a chance.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerLevel level = p.serverLevel();
            Raid raid = level.getRaidAt(p.blockPosition());
            // A raid is watched only after some player has stood inside it during a poll. A raid
            // nobody was in is never judged.
            if (raid != null) RAIDS.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(raid.getId());
            offerAngelhood(p);
        }

        for (Map.Entry<ResourceKey<Level>, Set<Integer>> entry : RAIDS.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            if (level == null) continue;
            Set<Integer> settled = SETTLED.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
            settled.removeIf(id -> level.getRaids().get(id) == null);

            // Judge each raid exactly once, the moment it resolves.
            entry.getValue().removeIf(id -> {
                // Returning true drops the id from RAIDS. A raid no longer in the level's list is
                // dropped at once.
                Raid raid = level.getRaids().get(id);
                if (raid == null) return true;                  // gone; stop watching
                // A judged raid stays listed until it is over. If a later poll adds its id again,
                // SETTLED keeps it from paying out twice.
                if (settled.contains(id)) return raid.isOver(); // already judged; drop once it is over
                if (raid.isVictory()) {
                    settled.add(id);
                    // The heroes are read back from the raid's saved NBT.
                    CompoundTag saved = raid.save(new CompoundTag());
                    // Heroes not in this level get nothing.
                    for (Tag t : saved.getList("HeroesOfTheVillage", Tag.TAG_INT_ARRAY)) {
                        Player found = level.getPlayerByUUID(NbtUtils.loadUUID(t));
                        if (found instanceof ServerPlayer hero) KarmaAPI.add(hero, 20, "won a raid");
                    }
                } else if (raid.isLoss()) {
                    settled.add(id);
                    // Everyone within 96 blocks of the raid centre pays.
                    BlockPos c = raid.getCenter();
                    for (ServerPlayer p : level.players()) {
                        // Squared distance is compared with 96 * 96 = 9216 in three dimensions, so
                        // height counts too.
                        if (p.blockPosition().distSqr(c) <= 96 * 96) {
                            KarmaAPI.add(p, -10, "lost a raid");
                        }
                    }
                }
                // Undecided raids stay watched.
                return false;   // keep watching
            });
        }
    }

    // ---------------------------------------------------------------------------------------
    // Angelhood
    // ---------------------------------------------------------------------------------------

    /**
     * Make the angel offer: only in Heaven, only to a soul with enough karma that is neither
     * angelic nor demonic already, and at most once per cooldown.
     */
    private static void offerAngelhood(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();

        // Leaving Heaven closes an open offer, so a later answer is refused.
        if (!HeavenHelper.isHeaven(p.level())) {
            data.remove(KEY_OFFER_OPEN);
            return;
        }

        // Checked before the cooldown, so a soul below 45 does not use it up.
        if (KarmaAPI.get(p) < ANGEL_OFFER_KARMA) return;

        // No question to a soul that is already angelic or demonic.
        SupernaturalRace cur = RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null);
        if (RaceUtil.isAngelicRace(cur) || RaceUtil.isDemonRace(cur)) return;

        long now = p.level().getGameTime();
        // A missing time reads as 0, so the first eligible poll makes the offer. 12000 ticks is
        // ten minutes, and an unanswered offer repeats after that while the soul still qualifies.
        if (now < data.getLong(KEY_OFFER_AT)) return;
        data.putLong(KEY_OFFER_AT, now + 12000L);

        // Clickable answers that run the ascend command.
        data.putBoolean(KEY_OFFER_OPEN, true);

        Component yes = Component.literal("[Become an Angel]").withStyle(s ->
                s.withColor(ChatFormatting.GOLD).withBold(true)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/waywardcraft ascend accept"))
                        .withHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Your humanity is the price."))));
        Component no = Component.literal("[Remain as you are]").withStyle(s ->
                s.withColor(ChatFormatting.GRAY)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/waywardcraft ascend decline")));

        p.sendSystemMessage(Component.literal("A voice, very close and very far: "
                + "\"You have done well. There is a place for you among us, if you would give up what you are.\"")
                .withStyle(ChatFormatting.YELLOW));
        p.sendSystemMessage(Component.empty().append(yes).append(Component.literal("  ")).append(no));
    }

    /** Accept or decline; only honoured while the offer is actually open. */
    public static void answerOffer(ServerPlayer p, boolean accept) {
        CompoundTag data = p.getPersistentData();
        // The answer can come long after the offer or be typed by hand, so the open flag, Heaven
        // and karma are all checked again.
        if (!data.getBoolean(KEY_OFFER_OPEN) || !HeavenHelper.isHeaven(p.level())
                || KarmaAPI.get(p) < ANGEL_OFFER_KARMA) {
            p.sendSystemMessage(Component.literal("Nobody is asking.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Cleared before acting, so a second click gets "Nobody is asking."
        data.remove(KEY_OFFER_OPEN);

        if (!accept) {
            p.sendSystemMessage(Component.literal("\"Then go in peace.\"")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        p.sendSystemMessage(Component.literal("Light pours into you where the rest of you used to be. You are an Angel.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The client mirror is pushed again on login and on respawn so it matches the stored
        // karma.
        if (event.getEntity() instanceof ServerPlayer p) KarmaAPI.resync(p);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RAIDS.clear();
        SETTLED.clear();
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) KarmaAPI.resync(p);
    }
}
