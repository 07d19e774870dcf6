package io.github.gartetec.waywardcraft.magic;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The four families of magic, and the player's access to them.
 *
 * <p>Each school has its own skill tree and a one-point access node in SkillAPI ({@link #access}).
 * A school is open to a player who either practices it natively (see {@link #native_}) or holds
 * that access node. The node is granted by native practice ({@link #onServerTick}) or by reading
 * {@link #PAGES_TO_OPEN} pages of the school ({@link #readPage}).
 */
public enum MagicSchool {
    HUMAN("human", "Human Magic", "generic_magic", ChatFormatting.GOLD),
    ENOCHIAN("enochian", "Enochian Magic", "enochian_magic", ChatFormatting.AQUA),
    DEMONIC("demonic", "Demonic Magic", "demonic_magic", ChatFormatting.DARK_RED),
    FAIRY("fairy", "Fairy Magic", "fairy_magic", ChatFormatting.LIGHT_PURPLE);

    /** Number of pages that must be read to open a school. */
    public static final int PAGES_TO_OPEN = 8;
    
    private final String id;
    private final String title;
    private final ResourceLocation tree;
    private final ResourceLocation access;
    private final ChatFormatting color;

    MagicSchool(String id, String title, String tree, ChatFormatting color) {
        this.id = id;
        this.title = title;
        this.tree = ResourceLocation.fromNamespaceAndPath("waywardcraft", tree);
        // For example, FAIRY's access node is "waywardcraft:school_fairy".
        this.access = ResourceLocation.fromNamespaceAndPath("waywardcraft", "school_" + id);
        this.color = color;
    }

    public String id() { return id; }
    public String title() { return title; }
    public ResourceLocation tree() { return tree; }

    /** Chat color of the school's messages. */
    public ChatFormatting color() { return color; }

    /** Key in the player's persistent data holding the writings read toward this school. */
    public String pagesKey() { return "waywardcraft:writings_" + id; }
    
    @Nullable
    public static MagicSchool byId(String id) {
        for (MagicSchool s : values()) if (s.id.equalsIgnoreCase(id)) return s;
        return null;
    }

    /** The school a creature practices natively, or null if it has none. */
    @Nullable
    public static MagicSchool native_(LivingEntity entity) {
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace()
            .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A creature with no race counts as Human, so it always has a native school.
        if (race == null || race == WaywardRaces.HUMAN.get()) return HUMAN;
        // Monsters are settled here before the angelic and demonic checks: a fairy kind practices
        // Fairy Magic and any other kind gets no school.
        if (race instanceof MonsterRace monster) return monster.getKind().fairy() ? FAIRY : null;
        if (RaceUtil.isAngelicRace(race)) return ENOCHIAN;
        if (RaceUtil.isDemonRace(race)) return DEMONIC;
        // Ghosts, undead, leviathans, gods, Death and Darkness have no native school.
        if (RaceUtil.isGhostRace(race) || race instanceof UndeadRace || race == WaywardRaces.LEVIATHAN.get()
            || race == WaywardRaces.GOD.get() || race == WaywardRaces.DEATH.get()
            || race == WaywardRaces.DARKNESS.get()) {
            return null;
        }
        // Any race not listed above falls back to Human Magic.
        return HUMAN;
    }

    /** True if the player holds this school's access node or practices it natively. */
    public boolean open(Player player) {
        // Native practice opens the school even with zero points on the access node.
        return SkillAPI.getPoints(player, access) > 0 || native_(player) == this;
    }

    /** The player's native school if any, otherwise the first open school, otherwise Human. */
    public static MagicSchool bestFor(Player player) {
        MagicSchool own = native_(player);
        if (own != null) return own;
        // Declaration order decides ties, so Human wins whenever it is open.
        for (MagicSchool s : values()) {
            if (s.open(player)) return s;
        }
        return HUMAN;
    }

    /** True if the school is open to the player; same as {@link #open}. */
    public static boolean has(Player player, MagicSchool school) {
        return school.open(player);
    }

    /** Grants the one-point access node unless the player already holds it. */
    public void grant(ServerPlayer player) {
        // Holding the node at one point keeps repeated grants from the tick handler from stacking.
        if (SkillAPI.getPoints(player, access) <= 0) SkillAPI.addPoints(player, access, 1);
    }

    /**
     * Takes away every point on the access node and forgets the pages read. A native school stays
     * open anyway and is granted again on the next 40-tick pass.
     */
    public void revoke(ServerPlayer player) {
        int have = SkillAPI.getPoints(player, access);
        if (have > 0) SkillAPI.addPoints(player, access, -have);
        player.getPersistentData().remove(pagesKey());
    }
    
    /** Registers the login and server-tick handlers. */
    public static void init() {
        NeoForge.EVENT_BUS.register(MagicSchool.class);
    }

    /**
     * Syncs every already-known spell to SkillAPI as a granted {@code spell:} node.
     * LOWEST priority so other login handlers have already run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        
        Set<String> known = new HashSet<>();
        for (ResourceLocation id : SpellAPI.getSpellsFrom(player).getKnownSpells()) {
            // The full spell id follows the prefix, so "ns:path" becomes "spell:ns:path".
            known.add("spell:" + id);
        }
        SkillAPI.syncGrantedNodes(player, known);
    }

    /**
     * Every 40 ticks, grants each player the access node of their native school, and Human Magic
     * to any player who has read writings.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs the grant pass on every 40th server tick rather than on every tick.
        if (event.getServer().getTickCount() % 40 != 0) return;
        
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            MagicSchool own = native_(player);
            if (own != null) own.grant(player);
            
            // Holding the read_writings node opens Human Magic whatever the player's race.
            if (SkillAPI.getPoints(player, ResourceLocation.fromNamespaceAndPath("waywardcraft", "read_writings")) > 0) {
                HUMAN.grant(player);
            }
        }
    }

    /**
     * Reads one page toward this school. If the school is already open, awards one point of its
     * tree's points instead; otherwise counts the page and opens the school once
     * {@link #PAGES_TO_OPEN} pages have been read. Returns flavor text for the moment of reading.
     */
    public Component readPage(ServerPlayer player) {
        // Once the school is open, pages no longer count toward opening it, so the stored count
        // stops changing.
        if (open(player)) {
            // Already open — reading earns the school's learning points instead.
            var skillTree = SkillTreeManager.get(tree, false);
            // A tree with no points id gives no point here, but the same message is still
            // returned.
            ResourceLocation pid = (skillTree != null) ? skillTree.pointsId() : null;
            
            if (pid != null) SkillAPI.addPoints(player, pid, 1);
            return Component.literal("You know " + title + " already; the page still teaches you something. (+1 point)")
                .withStyle(color);
        }

        CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, so the first page stores 1.
        int read = data.getInt(pagesKey()) + 1;
        data.putInt(pagesKey(), read);

        // The school opens on the eighth page. ">=" still opens it if the stored count was already
        // past 8.
        if (read >= PAGES_TO_OPEN) {
            grant(player);
            return Component.literal("The pieces fit together at last. " + title + " opens to you.")
                .withStyle(color, ChatFormatting.BOLD);
        }
        
        return Component.literal("A piece of " + title + " (" + read + " of " + PAGES_TO_OPEN + "). The rest of it is out there somewhere.")
            .withStyle(color);
    }
}
