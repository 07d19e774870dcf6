/*
 * Registers WaywardCraft's commands with Brigadier when NeoForge fires its command-registration
 * event, and holds the handler methods those commands call. The tree has a /shout literal and a
 * /waywardcraft root. Its branches are gated either by operator permission level 2 or by requiring
 * that the source be a server player. Handlers follow Brigadier's int convention, returning 1 on
 * success and 0 on failure, and report through sendSuccess/sendFailure or direct system messages.
 * Spell and debug subcommands work only with ids in the waywardcraft namespace. The public prayer,
 * teleport and Heaven handlers take soul, grace or energy before acting.
 */
package io.github.gartetec.waywardcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.debug.SupernaturalDebug;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.impl.SpellStorage;
import io.github.gartetec.waywardcraft.chat.ChatSystem;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** WaywardCraft's own top-level commands. */
public final class WaywardCommands {
    /**
     * Static holder only; no instances are created.
     */
    private WaywardCommands() {}

    /**
     * Attaches a listener to the NeoForge event bus, so it has to run before the server raises
     * RegisterCommandsEvent. Each call adds a separate listener.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> register(event.getDispatcher()));
    }

    /**
     * Builds the whole command tree on the given dispatcher. A requires predicate on a branch
     * hides that branch and all of its children from sources that fail it. The instanceof
     * ServerPlayer checks keep the console and command blocks out of commands that need a sender
     * body.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The greedy string takes everything after the literal, spaces included.
        // ChatSystem.shout's return value becomes the command result.
        dispatcher.register(Commands.literal("shout").requires(s -> s.getEntity() instanceof net.minecraft.server.level.ServerPlayer)
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> ChatSystem.shout(ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "message")))));

        // Under ghost, grantghostxp with no player argument targets the sender through
        // getPlayer(), which yields null for non-player sources; grantGhostXp handles that null.
        // longArg(1) and integer(1) make the parser reject zero and negative amounts or radii
        // before any handler runs. The boundary and forceconvert handlers act on the named player,
        // not on the operator.
        dispatcher.register(Commands.literal("waywardcraft")
                .then(Commands.literal("ghost").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("grantghostxp")
                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> grantGhostXp(ctx.getSource(), ctx.getSource().getPlayer(),
                                                LongArgumentType.getLong(ctx, "amount")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> grantGhostXp(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        LongArgumentType.getLong(ctx, "amount"))))))
                        .then(Commands.literal("boundary")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("center")
                                                .executes(ctx -> setBoundaryCenter(EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setBoundaryRadius(EntityArgument.getPlayer(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "radius"))))))
                        .then(Commands.literal("forceconvert")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> forceConvert(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("reset").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> resetData(EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("innerworld").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> innerWorld(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("giveconsent").requires(s -> s.getEntity() instanceof net.minecraft.server.level.ServerPlayer)
                        .then(Commands.argument("angel", EntityArgument.player())
                                .executes(ctx -> giveConsent(ctx.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(ctx, "angel")))))
                .then(Commands.literal("revokeconsent").requires(s -> s.getEntity() instanceof net.minecraft.server.level.ServerPlayer)
                        .executes(ctx -> revokeConsent(ctx.getSource().getPlayerOrException())))
                // Proximity-chat bypass: hear every chat line regardless of distance.
                .then(Commands.literal("bypassproximity").requires(s -> s.hasPermission(2) && s.getEntity() instanceof net.minecraft.server.level.ServerPlayer)
                        .executes(ctx -> {
                            // toggleBypass returns the state after toggling, so true means the
                            // player now hears all chat.
                            boolean on = io.github.gartetec.waywardcraft.chat.ChatSystem.toggleBypass(
                                    ctx.getSource().getPlayerOrException());
                            // The false flag keeps this confirmation private to the sender instead
                            // of echoing it to other operators.
                            ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(on
                                    ? "You now hear every chat line (far ones in red)." : "Proximity chat applies to you again."), false);
                            // Always returns 1, because toggling cannot fail once the sender is
                            // known to be a player.
                            return 1;
                        }))
                // Alpha Monster telepathic communion.
                .then(Commands.literal("alpha_telepathy").requires(s -> s.getEntity() instanceof net.minecraft.server.level.ServerPlayer)
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> io.github.gartetec.waywardcraft.races.monster.AlphaTelepathy.send(
                                        ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "message")))))
                // Cast a chat-keyed spell (/waywardcraft spell list, /waywardcraft spell <name> [args])
                .then(spellNode("spell"))
                // Debug harness: runtime-toggled diagnostics written to latest.log.
                .then(Commands.literal("debug").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("status").executes(ctx -> debugStatus(ctx.getSource())))
                        .then(Commands.literal("on")
                                .executes(ctx -> debugSet(ctx.getSource(), null, true))
                                .then(Commands.argument("category", StringArgumentType.string()).suggests(debugSuggestions())
                                        .executes(ctx -> debugSet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), true))))
                        .then(Commands.literal("off")
                                .executes(ctx -> debugSet(ctx.getSource(), null, false))
                                .then(Commands.argument("category", StringArgumentType.string()).suggests(debugSuggestions())
                                        .executes(ctx -> debugSet(ctx.getSource(), StringArgumentType.getString(ctx, "category"), false))))
                        .then(Commands.literal("toggle")
                                .then(Commands.argument("category", StringArgumentType.string()).suggests(debugSuggestions())
                                        .executes(ctx -> debugToggle(ctx.getSource(), StringArgumentType.getString(ctx, "category"))))))
                // Self-leave / return to your body.
                .then(Commands.literal("body").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("leave").executes(ctx -> {
                            // Acts on the sender's own body; the named-player form exists only for
                            // rechoose.
                            net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // The result of leaveBody is not checked, so leave always reports 1,
                            // whereas return below maps returnToBody's boolean to 1 or 0.
                            io.github.gartetec.waywardcraft.body.BodyAPI.leaveBody(p,
                                    io.github.gartetec.waywardcraft.body.BodyEntity.Posture.SLEEP, "spare");
                            return 1;
                        }))
                        .then(Commands.literal("return").executes(ctx -> io.github.gartetec.waywardcraft.body.BodyAPI
                                .returnToBody(ctx.getSource().getPlayerOrException()) ? 1 : 0)))
                // Re-run the first-login race choice for a player (clears the mark and re-offers).
                .then(Commands.literal("rechoose").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player()).executes(ctx -> {
                            // Targets the named player, who may be someone other than the operator
                            // running the command.
                            net.minecraft.server.level.ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                            // reset and onLogin are called in this order, so the choice is offered
                            // after the player's prior state has been cleared.
                            io.github.gartetec.waywardcraft.races.monster.RaceChoice.reset(p);
                            io.github.gartetec.waywardcraft.races.monster.RaceChoice.onLogin(p);
                            return 1;
                        }))));
    }

    // ===== Spell chat interface =====

    private static LiteralArgumentBuilder<CommandSourceStack> spellNode(String literal) {
        // Only player sources may use the spell branch, because both listing and casting read the
        // sender's own spell storage.
        return Commands.literal(literal).requires(s -> s.getEntity() instanceof net.minecraft.server.level.ServerPlayer)
                .then(Commands.literal("list").executes(ctx -> listSpells(ctx.getSource().getPlayerOrException())))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // getPlayer() rather than getPlayerOrException(), because suggestion
                            // providers may run without a player and must not throw.
                            net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayer();
                            // The full chat-spell list is shown to the console, to operators at
                            // level 2 and to creative players; anyone else sees only spells they
                            // know. For example, a survival non-operator who knows one chat spell
                            // gets a single suggestion.
                            boolean all = p == null || p.hasPermissions(2) || p.isCreative();
                            // Storage stays null without a player. In that case all is already
                            // true, so the storage != null guard below only protects the knows
                            // call.
                            SpellStorage storage = p == null ? null : SpellAPI.getSpellsFrom(p);
                            for (net.minecraft.resources.ResourceLocation id : SpellAPI.getSpellRegistry().keys()) {
                                Spell spell = SpellAPI.getSpell(id);
                                // A registry id is skipped if it does not resolve to a spell, is
                                // not chat-keyed, is not permitted for this sender, or belongs to
                                // another namespace.
                                if (spell == null || !spell.needsChat()
                                        || !(all || (storage != null && storage.knows(id))) || !id.getNamespace().equals("waywardcraft")) continue;
                                // Only the path is suggested. castSpell rebuilds the id by putting
                                // it back into the waywardcraft namespace, so the two must stay in
                                // step.
                                builder.suggest(id.getPath());
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> castSpell(ctx.getSource(), StringArgumentType.getString(ctx, "name"), ""))
                        // Greedy tail, suggested by position from the spell's chatArgs: "player", "coords", "radio".
                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                .suggests(WaywardCommands::suggestSpellArgs)
                                .executes(ctx -> castSpell(ctx.getSource(), StringArgumentType.getString(ctx, "name"),
                                        StringArgumentType.getString(ctx, "args")))));
    }

    /** Context-aware tab completion: suggests the {@code <player>}/{@code <coords>} kind the spell's
     *  next arg slot expects, instead of dumping every online name on every slot. */
    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions>
            suggestSpellArgs(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Suggests values for the greedy args tail one whitespace-separated slot at a time, using
        // the spell's getChatArgs list as the per-slot kind.
        String name = StringArgumentType.getString(ctx, "name");
        // The name is lowercased exactly as castSpell does it, so suggestions and casting resolve
        // the same spell. An unknown name yields no suggestions.
        Spell spell = SpellAPI.getSpell(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "waywardcraft", name.toLowerCase()));
        if (spell == null) return builder.buildFuture();

        String typed = builder.getRemaining(); // the greedy "args" text typed so far
        // The -1 limit keeps trailing empty tokens. "Steve " splits into ["Steve", ""], so index
        // becomes 1 and the empty partial means the second slot has just begun.
        String[] toks = typed.split(" ", -1);
        int index = toks.length - 1; // which arg slot is being completed
        String partial = toks[index];
        // Worked example: typed "Steve 10 6" gives toks of length 3, index 2, partial "6" and
        // prefix "Steve 10 ".
        String prefix = typed.substring(0, typed.length() - partial.length());

        java.util.List<String> kinds = spell.getChatArgs();
        if (index >= kinds.size()) return builder.buildFuture(); // past the spell's arg spec

        // The offset builder starts right after the prefix, so an accepted suggestion replaces
        // only the partial token. In the example the offset is the args start plus 9.
        SuggestionsBuilder offset = builder.createOffset(builder.getStart() + prefix.length());
        // Slot kinds are plain strings from the spell. Any kind not matched below, including
        // message, falls to default and adds nothing.
        switch (kinds.get(index)) {
            case "player" -> {
                // Offer the broadcast word "all" only when a message follows the player slot.
                if (kinds.size() > index + 1 && "message".equals(kinds.get(index + 1))) offset.suggest("all");
                // Matching is a case-insensitive prefix test on the partial token, but names are
                // inserted with their real casing.
                for (net.minecraft.server.level.ServerPlayer p :
                        ctx.getSource().getServer().getPlayerList().getPlayers()) {
                    if (p.getGameProfile().getName().toLowerCase().startsWith(partial.toLowerCase()))
                        offset.suggest(p.getGameProfile().getName());
                }
            }
            case "coords" -> {
                net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayer();
                // The coordinates are offered only before anything is typed in the slot, and they
                // fill three words at once from the sender's block position.
                if (p != null && partial.isEmpty()) {
                    net.minecraft.core.BlockPos bp = p.blockPosition();
                    offset.suggest(bp.getX() + " " + bp.getY() + " " + bp.getZ());
                }
            }
            case "radio" -> {
                // The three radio words are matched by lowercase prefix, so "TOG" offers both
                // toggle entries.
                for (String m : java.util.List.of("message", "togglesending", "togglereceiving"))
                    if (m.startsWith(partial.toLowerCase())) offset.suggest(m);
            }
            default -> {}
        }
        // Returns the offset builder's suggestions; when no case added any, this is an empty
        // result.
        return offset.buildFuture();
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException for non-player sources, which Brigadier
     * reports as a command error.
     */
    private static int castSpell(CommandSourceStack source, String name, String argString) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = source.getPlayerOrException();
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", name.toLowerCase());
        Spell spell = SpellAPI.getSpell(id);
        // An unknown name fails with a message and result 0, and nothing is cast.
        if (spell == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Unknown spell: " + name));
            return 0;
        }
        // A blank tail gives an empty list. Otherwise the text is trimmed and split on runs of
        // whitespace, so "  Steve   hello " becomes ["Steve", "hello"].
        java.util.List<String> args = argString.isBlank() ? java.util.List.of()
                : java.util.Arrays.asList(argString.trim().split("\\s+"));
        SpellResult result = SpellAPI.cast(player, spell, null, null, args);
        // Only SpellResult.FAILED counts as failure; every other result value returns 1.
        return result == SpellResult.FAILED ? 0 : 1;
    }

    private static int listSpells(net.minecraft.server.level.ServerPlayer player) {
        // Lists the sender's known spell ids. A null storage and an empty one both give the same
        // gray "You know no spells." reply and return 0.
        SpellStorage storage = SpellAPI.getSpellsFrom(player);
        if (storage == null || storage.getKnownSpells().isEmpty()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("You know no spells.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return 0;
        }
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Known spells:")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        for (net.minecraft.resources.ResourceLocation id : storage.getKnownSpells()) {
            // An id that no longer resolves in the registry is still listed by path, just without
            // the category and level suffix.
            Spell spell = SpellAPI.getSpell(id);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(" - " + id.getPath())
                    .append(spell == null ? net.minecraft.network.chat.Component.empty()
                            : net.minecraft.network.chat.Component.literal("  " + spell.getCategory().id()
                                    + " lvl " + spell.getBaseLevel(null)).withStyle(net.minecraft.ChatFormatting.DARK_GRAY)));
        }
        return 1;
    }

    // ===== Debug harness =====

    /** Only this mod's own categories surface. */
    private static SuggestionProvider<CommandSourceStack> debugSuggestions() {
        // "all" is offered first, then the path of each registered category in the waywardcraft
        // namespace; categories of other namespaces never appear.
        return (ctx, builder) -> {
            builder.suggest("all");
            for (net.minecraft.resources.ResourceLocation id : SupernaturalDebug.categories().keySet())
                if (id.getNamespace().equals("waywardcraft")) builder.suggest(id.getPath());
            return builder.buildFuture();
        };
    }

    /**
     * Prints a header and then one line per waywardcraft category, green when enabled and gray
     * when off. It always returns 1, even when no category is registered.
     */
    private static int debugStatus(CommandSourceStack source) {
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("WaywardCraft debug categories (output -> latest.log):")
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        SupernaturalDebug.categories().forEach((id, desc) -> {
            // Inside forEach, return only skips this entry, acting like continue.
            if (!id.getNamespace().equals("waywardcraft")) return;
            // Stored in a local so the lambda passed to sendSuccess captures an effectively final
            // value.
            boolean on = SupernaturalDebug.isEnabled(id);
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal((on ? " [ON]  " : " [off] ")
                    + id.getPath() + " - " + desc).withStyle(on ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY), false);
        });
        return 1;
    }

    private static int debugSet(CommandSourceStack source, String category, boolean enabled) {
        // null comes from bare "on" or "off". Both null and "all" in any case apply the setting to
        // every waywardcraft category.
        if (category == null || "all".equalsIgnoreCase(category)) {
            for (net.minecraft.resources.ResourceLocation id : SupernaturalDebug.categories().keySet())
                if (id.getNamespace().equals("waywardcraft")) SupernaturalDebug.set(id, enabled);
            // The true flag broadcasts the change to other operators, unlike the status listing.
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("All WaywardCraft debug logging "
                    + (enabled ? "enabled" : "disabled") + "."), true);
            return 1;
        }
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", category.toLowerCase());
        // An unregistered name fails with 0 and changes nothing.
        if (!SupernaturalDebug.isRegistered(id)) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Unknown debug category: " + category));
            return 0;
        }
        SupernaturalDebug.set(id, enabled);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Debug " + id.getPath() + " "
                + (enabled ? "enabled" : "disabled") + "."), true);
        return 1;
    }

    /**
     * Unlike debugSet, toggle has no "all" case. "all" becomes waywardcraft:all and fails unless
     * such a category is registered.
     */
    private static int debugToggle(CommandSourceStack source, String category) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", category.toLowerCase());
        if (!SupernaturalDebug.isRegistered(id)) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Unknown debug category: " + category));
            return 0;
        }
        // toggle returns the new state, which drives the enabled/disabled wording.
        boolean now = SupernaturalDebug.toggle(id);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Debug " + id.getPath() + " "
                + (now ? "enabled" : "disabled") + "."), true);
        return 1;
    }

    // ===== Prayer / teleport / Heaven =====

    private static SuggestionProvider<CommandSourceStack> recipientSuggestions() {
        // Offers "all" plus the name of every online player, with no prefix filtering done here.
        return (ctx, builder) -> {
            builder.suggest("all");
            for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                builder.suggest(p.getGameProfile().getName());
            }
            return builder.buildFuture();
        };
    }

    /** Send a prayer (costs 25 soul) to one online player or, with "all", to every angelic player online. */
    public static int pray(CommandSourceStack source, String recipient, String message) throws CommandSyntaxException {
        // Non-player sources throw before any soul is touched.
        ServerPlayer player = source.getPlayerOrException();
        // tryConsume returning false means the 25 soul could not be taken, and the prayer ends
        // with 0.
        if (!SoulAPI.tryConsume(player, 25.0)) {
            source.sendFailure(Component.literal("Prayer requires 25 soul."));
            return 0;
        }
        // The dimension is written as its full resource location, for example minecraft:overworld.
        String dim = player.level().dimension().location().toString();
        // Produces text such as: <name> prays: "help" (at 10, 64, -5 in minecraft:overworld).
        Component body = Component.literal(String.format("%s prays: \"%s\" (at %d, %d, %d in %s)",
                player.getName().getString(), message, player.blockPosition().getX(),
                player.blockPosition().getY(), player.blockPosition().getZ(), dim));
        List<ServerPlayer> targets = new ArrayList<>();
        // "all" is matched case-insensitively and collects only online players whose race is
        // angelic. That can include the sender, and players without a race count as not angelic
        // through orElse(false).
        if ("all".equalsIgnoreCase(recipient)) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                boolean graced = RaceAPI.getRaceFrom(p).getRace()
                        .map(i -> RaceUtil.isAngelicRace(i.getRace())).orElse(false);
                if (graced) {
                    targets.add(p);
                }
            }
        } else {
            // A named recipient only has to be online; this branch does not check the target's
            // race.
            ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(recipient);
            if (target == null) {
                source.sendFailure(Component.literal("No online player named '" + recipient
                        + "'. Use 'all' or an online angelic player."));
                return 0;
            }
            targets.add(target);
        }
        // Only the "all" branch can reach this with an empty list, since the named branch either
        // adds one target or returns.
        if (targets.isEmpty()) {
            source.sendFailure(Component.literal("There are no angelic/graced races online to receive your prayer."));
            return 0;
        }
        for (ServerPlayer t : targets) {
            t.sendSystemMessage(body);
        }
        source.sendSuccess(() -> Component.literal("Your prayer was sent."), false);
        return 1;
    }

    /** Teleport to a block position, paid with 20 grace for angelic races and 20 energy otherwise. */
    public static int longTeleport(CommandSourceStack source, int x, int y, int z) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The salt ward is checked before any cost is taken, so a blocked teleport costs nothing.
        if (SaltWardUtil.shouldBlockTeleport(player, new BlockPos(x, y, z))) {
            source.sendFailure(Component.literal("Salt repels you \u2014 you cannot teleport across it."));
            return 0;
        }
        // Players without a race are treated as non-angelic and pay in energy.
        boolean angelic = RaceAPI.getRaceFrom(player).getRace().map(i -> RaceUtil.isAngelicRace(i.getRace()))
                .orElse(false);
        // The one condition picks the pool: grace for angelic races, energy otherwise. The failure
        // text names whichever pool was tried.
        if (angelic ? !GraceAPI.tryConsume(player, 20.0) : !EnergyAPI.tryConsume(player, 20.0)) {
            source.sendFailure(Component.literal("Long-range teleport requires 20 " + (angelic ? "grace." : "energy.")));
            return 0;
        }
        if (player.level() instanceof ServerLevel level) {
            // Adding 0.5 centres the player on the block's x and z. y is kept as given, so the
            // feet land at the block's lower face.
            player.teleportTo(level, x + 0.5, y, z + 0.5, player.getYRot(), player.getXRot());
            source.sendSuccess(() -> Component.literal("Teleported."), false);
            return 1;
        }
        return 0;
    }

    /** Angelic races that know Long-Range Teleport may go to Heaven's spawn point. */
    public static int enterHeaven(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The checks run in this order: angelic race, then the learned ability, then whether the
        // Heaven level is loaded. The first one that fails determines the message.
        boolean angelic = RaceAPI.getRaceFrom(player).getRace().map(i -> RaceUtil.isAngelicRace(i.getRace()))
                .orElse(false);
        if (!angelic) {
            source.sendFailure(Component.literal("Only angelic races may enter Heaven."));
            return 0;
        }
        // Looks the ability up by its registry name among the learned abilities' keys.
        boolean hasLrt = AbilityAPI.getAbilitiesFrom(player).getLearnedAbilities()
                .containsKey(WaywardAbilities.LONG_RANGE_TELEPORT.get().getRegistryName());
        if (!hasLrt) {
            source.sendFailure(Component.literal("You must unlock Long-Range Teleport to enter Heaven."));
            return 0;
        }
        // getLevel returns null when the server has no level under that dimension key.
        ServerLevel heaven = player.server.getLevel(HeavenHelper.HEAVEN);
        if (heaven == null) {
            source.sendFailure(Component.literal("Heaven is not available."));
            return 0;
        }
        // atCenterOf adds 0.5 on all three axes, placing the player at the centre of the spawn
        // block.
        Vec3 spawn = Vec3.atCenterOf(heaven.getSharedSpawnPos());
        player.teleportTo(heaven, spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
        source.sendSuccess(() -> Component.literal("You ascend to Heaven."), false);
        return 1;
    }

    /** Body possession consent: a player grants one named angel a short window to possess them. */
    private static int giveConsent(net.minecraft.server.level.ServerPlayer giver, net.minecraft.server.level.ServerPlayer angel) {
        // A player without a race gives null, which is then passed to the RaceUtil checks.
        var race = RaceAPI.getRaceFrom(giver).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
        // Ghost, demon and angelic givers are refused; any other race may offer consent. The angel
        // argument's own race is not checked here.
        if (io.github.gartetec.waywardcraft.races.RaceUtil.isGhostRace(race)
                || io.github.gartetec.waywardcraft.races.RaceUtil.isDemonRace(race)
                || io.github.gartetec.waywardcraft.races.RaceUtil.isAngelicRace(race)) {
            giver.sendSystemMessage(net.minecraft.network.chat.Component.literal("That body is not yours to offer.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        // The grant is stored before either side is told, so both messages describe consent that
        // is already recorded.
        io.github.gartetec.waywardcraft.possession.ConsentHelper.grantConsent(giver, angel);
        giver.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "Consent given to " + angel.getName().getString() + " to possess you for 20 seconds."));
        angel.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                giver.getName().getString() + " consented to being possessed by you."));
        return 1;
    }

    /**
     * Always reports "Consent revoked." and returns 1, whether or not a consent existed.
     */
    private static int revokeConsent(net.minecraft.server.level.ServerPlayer giver) {
        io.github.gartetec.waywardcraft.possession.ConsentHelper.revokeConsent(giver);
        giver.sendSystemMessage(net.minecraft.network.chat.Component.literal("Consent revoked."));
        return 1;
    }

    private static int grantGhostXp(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player, long amount) {
        // player is null only when the amount-only form runs from a non-player source.
        if (player == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Must specify a player or run as a player."));
            return 0;
        }
        // A target with no ghost instance gets no XP and the command fails.
        var ghost = io.github.gartetec.waywardcraft.races.ghost.GhostUtil.getGhostInstance(player);
        if (ghost.isEmpty()) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(player.getName().getString() + " is not a ghost."));
            return 0;
        }
        // Reached only when the instance is present, so ifPresent always applies the XP here.
        ghost.ifPresent(g -> io.github.gartetec.waywardcraft.races.ghost.GhostData.addGhostXp(g, amount));
        // Broadcast to operators, since XP is granted on another player's behalf.
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Granted " + amount + " ghost XP to "
                + player.getName().getString()), true);
        return 1;
    }

    /** Reset a player back to Human, clearing death, free-realm, ability, energy and grace data. */
    private static int resetData(net.minecraft.server.level.ServerPlayer player) {
        // Acts on the named player, and the confirmation below goes to that player rather than to
        // the command source.
        io.github.gartetec.supernaturalcore.race.api.RaceAPI.getRaceFrom(player)
                .setRace(io.github.gartetec.waywardcraft.registry.WaywardRaces.HUMAN.get(), false);
        io.github.gartetec.waywardcraft.races.ghost.GhostConversion.rerollDeathId(player);
        io.github.gartetec.waywardcraft.races.ghost.GhostConversion.clearDeathLocation(player);
        // Removes the free-realm flag stored directly in the player's persistent NBT.
        player.getPersistentData().remove("waywardcraft:free_realm");
        // Forget every ability.
        var abilities = io.github.gartetec.supernaturalcore.ability.api.AbilityAPI.getAbilitiesFrom(player);
        for (var ability : abilities.getLearnedAbilities().values()) {
            abilities.forgetAbility(ability.getAbility());
        }
        // Reset energy and grace to 0.
        io.github.gartetec.supernaturalcore.energy.EnergyStorage energy =
                io.github.gartetec.supernaturalcore.energy.EnergyAPI.getEnergyFrom(player);
        // The null checks mean a player without an energy or grace store just skips that step.
        if (energy != null) energy.setEnergy(0.0);
        io.github.gartetec.supernaturalcore.grace.GraceStorage grace =
                io.github.gartetec.supernaturalcore.grace.GraceAPI.getGraceFrom(player);
        if (grace != null) grace.setGrace(0.0);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Your data has been reset back to Human."));
        // Returns 1 with no sendSuccess, so the operator sees no confirmation of their own.
        return 1;
    }

    // ===== Ghost boundary commands =====

    private static int setBoundaryRadius(net.minecraft.server.level.ServerPlayer player, int radius) {
        // Returns 1 and sets the radius when the player has a ghost instance, and 0 otherwise.
        // Both messages go to the target player, not to the operator.
        return io.github.gartetec.waywardcraft.races.ghost.GhostUtil.getGhostInstance(player).map(g -> {
            io.github.gartetec.waywardcraft.races.ghost.GhostData.setBindRadius(g, radius);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Ghost boundary radius set to " + radius));
            return 1;
        }).orElseGet(() -> {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("You are not a ghost."));
            return 0;
        });
    }

    private static int setBoundaryCenter(net.minecraft.server.level.ServerPlayer player) {
        // The centre is taken from the target's current block position and dimension id string,
        // not from the operator's position.
        return io.github.gartetec.waywardcraft.races.ghost.GhostUtil.getGhostInstance(player).map(g -> {
            io.github.gartetec.waywardcraft.races.ghost.GhostData.setBindCenter(g,
                    player.blockPosition(), player.level().dimension().location().toString());
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Ghost boundary center set to your position."));
            return 1;
        }).orElseGet(() -> {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("You are not a ghost."));
            return 0;
        });
    }

    // ===== Inner world / force convert =====

    private static int innerWorld(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player) {
        // Toggles: a player already in an inner world is sent out, and anyone else is sent in.
        boolean in = io.github.gartetec.waywardcraft.possession.InnerWorldHelper.isInnerWorld(player.level());
        boolean ok = in ? io.github.gartetec.waywardcraft.possession.InnerWorldHelper.teleportOut(player)
                : io.github.gartetec.waywardcraft.possession.InnerWorldHelper.teleportToInnerWorld(player);
        // This message is sent only when the teleport succeeded.
        if (ok) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                in ? "Left inner world." : "Entered your inner world."), true);
        // On failure there is no message, only the 0 result.
        return ok ? 1 : 0;
    }

    /** Force a player into a proper Ghost: an item-bound one if they hold something, otherwise a
     *  boundary Ghost bound to where they stand. */
    private static int forceConvert(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player) {
        // Only players who are already ghosts can be converted. Others fail with a message and
        // result 0.
        if (!io.github.gartetec.waywardcraft.races.ghost.GhostUtil.isGhost(player)) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(player.getName().getString() + " is not a ghost."));
            return 0;
        }
        boolean ok;
        try {
            // An empty main hand picks the boundary path with a fixed radius of 100 around the
            // player's block position. Any held item picks the item-bound path.
            if (player.getMainHandItem().isEmpty()) {
                ok = io.github.gartetec.waywardcraft.races.ghost.GhostConversion.forceRadiusBind(
                        player, player.blockPosition(), 100);
                if (ok) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Converted "
                        + player.getName().getString() + " to a boundary Ghost at their center."), true);
            } else {
                ok = io.github.gartetec.waywardcraft.races.ghost.GhostConversion.forceItemBind(player);
                if (ok) source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Converted "
                        + player.getName().getString() + " to an item-bound Ghost."), true);
            }
        } catch (Exception e) {
            io.github.gartetec.waywardcraft.WaywardCraft.LOG.error("forceconvert failed", e);
            source.sendFailure(net.minecraft.network.chat.Component.literal("Could not convert "
                    + player.getName().getString() + ": " + e.getMessage()));
            return 0;
        }
        // A conversion that returns false without throwing ends with 0 and no message.
        return ok ? 1 : 0;
    }

}
