package io.github.gartetec.waywardcraft.chat;

import io.github.gartetec.waywardcraft.possession.InnerWorldDimensions;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.possession.PossessionData;
import io.github.gartetec.waywardcraft.races.monster.Deafness;
import io.github.gartetec.waywardcraft.races.special_child.TelepathyAbility;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Proximity chat, plus the channels that reach across any distance.
 *
 * <p>Ordinary chat is local: anything said within {@link #RANGE} blocks is
 * shown, anything outside it is dropped, except for players who hear
 * everything. The <b>Angel Radio</b> reaches every angel regardless of
 * where they stand; the <b>shout</b> reaches everyone, but has a cooldown.
 *
 * <p>Admins can switch proximity off for the whole server with the
 * {@code waywardcraft:proximityChat} gamerule. Both channels work all the
 * same when it is.
 *
 * <p>While proximity chat is on, private message commands are refused
 * unless the sender can whisper telepathically.
 */
public final class ChatSystem {

    /** How far ordinary chat carries, in blocks. */
    public static final double RANGE = 64;

    /** Ticks a shouter must wait before shouting again. */
    private static final int SHOUT_COOLDOWN = 600;

    /** Radio toggles, in persistent data. */
    private static final String RADIO_SEND = "waywardcraft:radio_sending";
    /**
     * The stored flag means muted, so a player with no entry yet receives the radio.
     */
    private static final String RADIO_MUTE = "waywardcraft:radio_muted";

    /** Hears chat from any distance, in persistent data. */
    private static final String BYPASS = "waywardcraft:bypass_proximity";

    /** Last shout time, game ticks. */
    private static final String SHOUT_AT = "waywardcraft:last_shout";

    // ==================== COMMAND GATING ====================

    /**
     * The commands that are private messages, and so are refused while
     * proximity chat is on unless the sender can whisper telepathically.
     */
    private static final Set<String> PRIVATE_MESSAGE_COMMANDS =
            Set.of("msg", "tell", "w", "whisper", "teammsg", "tm");

    // ==================== GAMERULE ====================

    /** The gamerule switching proximity chat on or off. */
    public static final GameRules.Key<GameRules.BooleanValue> PROXIMITY_CHAT =
            GameRules.register("waywardcraft:proximityChat",
                    GameRules.Category.CHAT, GameRules.BooleanValue.create(true));

    /**
     * Only static members; init registers the class itself, not an instance.
     */
    private ChatSystem() {}

    public static void init() {
        // Registering the class picks up only the static @SubscribeEvent methods, onChat and
        // onCommand.
        NeoForge.EVENT_BUS.register(ChatSystem.class);
    }

    /**
     * The gamerule defaults to true, so proximity chat is on until an admin turns it off.
     */
    public static boolean proximityOn(MinecraftServer server) {
        return server.getGameRules().getBoolean(PROXIMITY_CHAT);
    }

    // ==================== CHAT ====================

    /**
     * Switch whether the player's chat goes out over the angel radio.
     *
     * @return the new state
     */
    public static boolean toggleRadioSending(ServerPlayer p) {
        boolean now = !p.getPersistentData().getBoolean(RADIO_SEND);
        p.getPersistentData().putBoolean(RADIO_SEND, now);
        return now;
    }

    /**
     * Mute or unmute radio reception. Sending still works.
     *
     * @return whether the player now receives the radio
     */
    public static boolean toggleRadioReceiving(ServerPlayer p) {
        // An absent key reads false, so the first toggle mutes. The return is inverted to report
        // reception, not the mute flag.
        boolean muted = !p.getPersistentData().getBoolean(RADIO_MUTE);
        p.getPersistentData().putBoolean(RADIO_MUTE, muted);
        return !muted;
    }

    /**
     * Switch whether the player hears proximity chat from any distance.
     *
     * @return the new state
     */
    public static boolean toggleBypass(ServerPlayer p) {
        boolean now = !p.getPersistentData().getBoolean(BYPASS);
        p.getPersistentData().putBoolean(BYPASS, now);
        return now;
    }

    /**
     * Hears proximity chat even when too far: by the bypass toggle, or as
     * an operator in creative mode.
     */
    public static boolean hearsEverything(ServerPlayer p) {
        // Operator here means permission level 2 or higher, and it counts only while in creative.
        return p.getPersistentData().getBoolean(BYPASS)
                || (p.hasPermissions(2) && p.isCreative());
    }

    /**
     * Whether two players hear each other telepathically regardless of
     * distance: both are in the same inner world, or one is in an inner
     * world whose owner is the other (or the other possesses that owner
     * as host from outside the inner world).
     */
    public static boolean sharesMind(ServerPlayer a, ServerPlayer b) {
        UUID ia = InnerWorldDimensions.ownerFrom(a.level());
        UUID ib = InnerWorldDimensions.ownerFrom(b.level());
        // Requiring ia to be non-null stops two players who are both outside any inner world from
        // matching.
        if (ia != null && ia.equals(ib)) return true;
        // Checked both ways, because either player may be the one inside the other's inner world.
        return (ia != null && ofHead(ia, b)) || (ib != null && ofHead(ib, a));
    }

    private static boolean ofHead(UUID owner, ServerPlayer p) {
        if (p.getUUID().equals(owner)) return true;
        /* a player possessing the owner as host counts too, but only while
           not inside the inner world */
        PossessionData d = PossessionAPI.get(p);
        return d.isHostPlayer() && owner.equals(d.getHostUuid()) && !d.isInInnerWorld();
    }

    /**
     * Collapses consecutive repeated words in a name, ignoring case:
     * "Wolf Wolf Wolf" becomes "Wolf". A name with no words is returned
     * unchanged.
     */
    static String collapse(String name) {
        // A blank name splits into one empty word, leaves out empty, and so comes back unchanged
        // and untrimmed.
        String[] words = name.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        String prev = null;
        for (String w : words) {
            // Only neighbours are compared: "Wolf wolf Cat Wolf" becomes "Wolf Cat Wolf", keeping
            // the first spelling.
            if (!w.equalsIgnoreCase(prev)) {
                if (out.length() > 0) out.append(' ');
                out.append(w);
                prev = w;
            }
        }
        return out.length() == 0 ? name : out.toString();
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer from = event.getPlayer();
        String text = event.getRawText();

        // Radio senders' chat goes out over the radio only.
        if (from.getPersistentData().getBoolean(RADIO_SEND)) {
            // Cancelling stops the normal broadcast, so radio chat never also appears as local
            // chat.
            event.setCanceled(true);
            broadcastRadio(from, text);
            return;
        }

        // With proximity chat off, chat goes through unchanged.
        if (!proximityOn(from.server)) return;
        // The normal broadcast is cancelled and replaced by the per-listener delivery below.
        event.setCanceled(true);

        /* Speak under the custom name if one is set, with repeated words collapsed. */
        String who = collapse(from.getCustomName() != null
                ? from.getCustomName().getString() : from.getName().getString());
        Component line = Component.literal("<" + who + "> " + text);
        /* Lines heard from beyond range are shown in red. */
        Component far = Component.literal("<" + who + "> " + text).withStyle(ChatFormatting.RED);
        // The sender is in this list too and always passes as near, at distance 0 on the same
        // level, so they see their own line.
        for (ServerPlayer p : from.server.getPlayerList().getPlayers())
        {
            /* Players sharing a mind always hear each other. */
            if (p != from && sharesMind(p, from))
            {
                p.sendSystemMessage(line, false);
                continue;
            }
            // Different levels are never near. Squared distances are compared: 64 * 64 = 4096.
            boolean near = p.level() == from.level()
                    && p.distanceToSqr(from) <=  RANGE * RANGE;
            // Deafness also silences the red far copy for players who hear everything. The sender
            // is never filtered.
            if (p != from && Deafness.isDeaf(p) && !Deafness.canLipRead(p, from))
                continue;
            if (near)
                p.sendSystemMessage(line, false);
            else if (hearsEverything(p))
                p.sendSystemMessage(far, false);
        }
    }


    // ==================== ANGEL RADIO ====================

    /**
     * Out to every angel who has not muted the radio, regardless of
     * distance, and back to the sender. Tells the sender when nobody else
     * received it.
     */
    public static void broadcastRadio(ServerPlayer from, String text) {
        Component line = Component.literal("[Angel Radio] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(from.getName().getString() + ": ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));

        boolean anyone = false;
        for (ServerPlayer p : from.server.getPlayerList().getPlayers()) {
            boolean angel = SpellSupport.isAngelic(p);
            // The sender always gets their own line, even when they are not an angel or have muted
            // the radio.
            if (p != from && (!angel || p.getPersistentData().getBoolean(RADIO_MUTE))) continue;
            p.sendSystemMessage(line);
            // Only other listeners count, so a lone sender gets the static message.
            if (p != from) anyone = true;
        }
        if (!anyone)
            from.sendSystemMessage(Component.literal("Static. No angel is listening.").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Out to the whole server in capitals, once per cooldown. Deaf players
     * only get it if they can read the shouter's lips.
     *
     * @return 1 once it went out, 0 if it was refused
     */
    public static int shout(ServerPlayer from, String text) {
        long now = from.level().getGameTime();
        long last = from.getPersistentData().getLong(SHOUT_AT);
        // A player with no record reads 0, so the cooldown is measured from game tick 0. 600 ticks
        // is 30 seconds at 20 ticks per second.
        if (now - last < SHOUT_COOLDOWN) {
            // Integer division rounds down and +1 keeps it above zero: 150 ticks elapsed gives 450
            // / 20 + 1 = 23s.
            from.sendSystemMessage(Component.literal("Your voice is still hoarse — "
                            + ((SHOUT_COOLDOWN - (now - last)) / 20 + 1) + "s.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The time is stored only on success, so a refused shout does not restart the cooldown.
        from.getPersistentData().putLong(SHOUT_AT, now);

        Component line = Component.literal("<" + from.getName().getString() + "> ")
                .withStyle(ChatFormatting.WHITE)
                .append(Component.literal(text.toUpperCase()).withStyle(ChatFormatting.BOLD));
        for (ServerPlayer p : from.server.getPlayerList().getPlayers()) {
            // The sender always hears their own shout. Everyone else must hear, or be able to
            // lip-read the shouter.
            if (p == from || !Deafness.isDeaf(p) || Deafness.canLipRead(p, from))
                p.sendSystemMessage(line, false);
        }
        return 1;
    }

    // ====== COMMAND GATING
    /**
     * While proximity chat is on, private message commands do not run at
     * all unless the sender is a player who can whisper telepathically;
     * the sender is told why.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (!proximityOn(source.getServer())) return;

        // Strip a leading '/' and any namespace prefix — a command may
        // arrive as "minecraft:msg".
        String input = event.getParseResults().getReader().getString().trim();
        // "/minecraft:msg Bob hi" becomes "msg" after this and the next steps.
        String first = input.startsWith("/") ? input.substring(1) : input;
        int sp = first.indexOf(' ');
        String name = (sp < 0 ? first : first.substring(0, sp)).toLowerCase();
        // This runs after lowercasing, so "Minecraft:MSG" also reduces to "msg".
        if (name.contains(":")) name = name.substring(name.indexOf(':') + 1);

        if (!PRIVATE_MESSAGE_COMMANDS.contains(name)) return;
        // Non-player sources, such as the console or command blocks, are always refused while
        // proximity chat is on.
        if (source.getEntity() instanceof ServerPlayer whisperer
                && TelepathyAbility.canWhisper(whisperer)) return;

        // Cancelling here stops the command from executing at all.
        event.setCanceled(true);
        source.sendFailure(Component.literal("Whispers don't carry here. Walk over, or /shout."));
    }
}
