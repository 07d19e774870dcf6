/*
 * Groups the spells that are cast from chat as static nested Spell subclasses inside a holder
 * class that cannot be instantiated. Each one reads ctx.args(), the words typed after the spell
 * name. Prayer, LongTeleport and EnterHeaven pass the work to WaywardCommands with the caster's
 * command source, count any positive return as success and turn any exception into FAILED.
 * EnterAvalon toggles through AvalonSystem, and AngelRadio goes through ChatSystem. The join
 * helper rebuilds a message from a word offset.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.chat.ChatSystem;
import io.github.gartetec.waywardcraft.command.WaywardCommands;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * All chat-spells. Each takes free text after the spell name as its
 * arguments.
 */
public final class ChatSpells {
    /**
     * The private constructor keeps the holder from being instantiated; only the nested classes
     * are used.
     */
    private ChatSpells() {}

    /**
     * Joins the words from index from to the end with single spaces. Math.min clamps a start past
     * the end, so subList returns an empty list rather than throwing. For example,
     * ["all","hello","there"] from 1 gives "hello there", and the same list from 5 gives "".
     */
    private static String join(List<String> args, int from) {
        return String.join(" ", args.subList(Math.min(from, args.size()), args.size()));
    }

    /** prayer <angel|all> <message> */
    public static class Prayer extends Spell {
        public Prayer() {
            super(new Properties()
                    .category(SpellCategory.UTILITY)
                    .alignment(SpellAlignment.POSITIVE)
                    .level(1)
                    .tags(SpellTags.HOLY, SpellTags.NEUTRAL)
                    .targeting(SpellTargeting.NONE)
                    .cooldown(100)
                    .chatArgs("player", "message"));
        }

        @Override
        public SpellResult cast(SpellCastContext ctx) {
            List<String> args = ctx.args();
            // At least two words are needed: the recipient and at least one word of the message.
            if (args.size() < 2) {
                ctx.message(Component.literal("Usage: prayer <angel|all> <message>"));
                return SpellResult.FAILED;
            }
            try {
                // The first word is the recipient (an angel's name or "all"), and every later word
                // is rejoined into the message. Any exception ends as FAILED without a message to
                // the caster.
                int n = WaywardCommands.pray(ctx.caster().createCommandSourceStack(),
                        args.get(0), join(args, 1));
                return n > 0 ? SpellResult.SUCCESS : SpellResult.FAILED;
            } catch (Exception e) {
                return SpellResult.FAILED;
            }
        }
    }

    /** long_teleport <x> <y> <z> — angels and fae-lore users. */
    public static class LongTeleport extends Spell {
        public LongTeleport() {
            super(new Properties()
                    .category(SpellCategory.UTILITY)
                    .alignment(SpellAlignment.POSITIVE)
                    .level(3)
                    .tags(SpellTags.ANGELIC)
                    .targeting(SpellTargeting.NONE)
                    .cooldown(60)
                    .chatArgs("coords"));
        }

        @Override
        public Component canCast(SpellCastContext ctx) {
            // canCast returns null to allow the cast and a Component as the reason for refusing
            // it. An angelic caster passes without the fae check.
            if (SpellSupport.isAngelic(ctx.caster())) return null;
            // A non-angel qualifies by being a fairy or by having learned the long-range teleport
            // ability, looked up by its registry name in the learned-abilities map.
            boolean fae = AvalonSystem.isFairy(ctx.caster()) || AbilityAPI
                    .getAbilitiesFrom(ctx.caster()).getLearnedAbilities()
                    .containsKey(WaywardAbilities.LONG_RANGE_TELEPORT.get().getRegistryName());
            if (fae) return null;
            return Component.literal("Only an angel, or one who knows the fae's roads, can fold the world like that.");
        }

        @Override
        public SpellResult cast(SpellCastContext ctx) {
            List<String> args = ctx.args();
            // Words after the third are ignored.
            if (args.size() < 3) {
                ctx.message(Component.literal("Usage: long_teleport <x> <y> <z>"));
                return SpellResult.FAILED;
            }
            try {
                // parseInt accepts only whole numbers, so "10.5" or "~" throws
                // NumberFormatException. That exception is caught below with the coordinates
                // message, as is any exception thrown by longTeleport itself.
                int x = Integer.parseInt(args.get(0));
                int y = Integer.parseInt(args.get(1));
                int z = Integer.parseInt(args.get(2));
                int n = WaywardCommands.longTeleport(ctx.caster().createCommandSourceStack(), x, y, z);
                return n > 0 ? SpellResult.SUCCESS : SpellResult.FAILED;
            } catch (Exception e) {
                ctx.message(Component.literal("Those aren't coordinates."));
                return SpellResult.FAILED;
            }
        }
    }

    /** enter_avalon — fairies and those who know the long-range teleport. */
    public static class EnterAvalon extends Spell {
        public EnterAvalon() {
            super(new Properties()
                    .category(SpellCategory.UTILITY)
                    .alignment(SpellAlignment.POSITIVE)
                    .level(2)
                    .tags(SpellTags.NEUTRAL)
                    .targeting(SpellTargeting.NONE)
                    .cooldown(200)
                    .chatArgs("word"));
        }

        @Override
        public Component canCast(SpellCastContext ctx) {
            // This is the same fae test as in LongTeleport but without the angelic shortcut, so an
            // angel who is neither a fairy nor has learned the ability is refused.
            boolean fae = AvalonSystem.isFairy(ctx.caster()) || AbilityAPI
                    .getAbilitiesFrom(ctx.caster()).getLearnedAbilities()
                    .containsKey(WaywardAbilities.LONG_RANGE_TELEPORT.get().getRegistryName());
            return fae ? null : Component.literal("You don't know the way to Avalon.");
        }

        @Override
        public SpellResult cast(SpellCastContext ctx) {
            // The spell both enters and leaves: casting it inside Avalon sends the caster out
            // (false), and casting it anywhere else sends them in (true). The "word" argument is
            // never read, and the result is always SUCCESS.
            boolean there = AvalonSystem.isAvalon(ctx.level());
            AvalonSystem.send(ctx.caster(), !there);
            return SpellResult.SUCCESS;
        }
    }

    /** enter_heaven */
    public static class EnterHeaven extends Spell {
        public EnterHeaven() {
            super(new Properties()
                    .category(SpellCategory.UTILITY)
                    .alignment(SpellAlignment.POSITIVE)
                    .level(2)
                    .tags(SpellTags.ANGELIC, SpellTags.HOLY)
                    .targeting(SpellTargeting.NONE)
                    .cooldown(200)
                    .chatArgs("word"));
        }

        @Override
        public SpellResult cast(SpellCastContext ctx) {
            try {
                // Arguments are ignored. Only a positive count from enterHeaven counts as success,
                // and any exception is reported as FAILED.
                int n = WaywardCommands.enterHeaven(ctx.caster().createCommandSourceStack());
                return n > 0 ? SpellResult.SUCCESS : SpellResult.FAILED;
            } catch (Exception e) {
                return SpellResult.FAILED;
            }
        }
    }

    /** angel_radio <message> / togglesending / togglereceiving. */
    public static class AngelRadio extends Spell {
        public AngelRadio() {
            // A cooldown of 0 lets the radio be used for every line of conversation.
            super(new Properties()
                    .category(SpellCategory.UTILITY)
                    .alignment(SpellAlignment.POSITIVE)
                    .level(1)
                    .tags(SpellTags.ANGELIC, SpellTags.ENOCHIAN)
                    .targeting(SpellTargeting.NONE)
                    .cooldown(0)
                    .chatArgs("radio", "message"));
        }

        @Override
        public SpellResult cast(SpellCastContext ctx) {
            List<String> args = ctx.args();
            if (args.isEmpty()) {
                ctx.message(Component.literal(
                        "Usage: angel_radio <message|togglesending|togglereceiving> [message]"));
                return SpellResult.FAILED;
            }
            // Non-player casters get null here and fail, because the ChatSystem calls need a
            // ServerPlayer.
            ServerPlayer speaker = ctx.casterPlayer();
            if (speaker == null) return SpellResult.FAILED;
            // The first word picks the mode and is matched case-insensitively; the misspelling
            // "togglerecieving" is accepted too. Any other first word counts as the start of the
            // message, so "angel_radio hello all" broadcasts "hello all" and "angel_radio message
            // hello all" broadcasts "hello all".
            switch (args.get(0).toLowerCase()) {
                // The toggle returns the new state, so true picks the "now on" wording.
                case "togglesending" -> ctx.message(Component.literal(
                        ChatSystem.toggleRadioSending(speaker)
                                ? "Everything you say now goes out on angel radio."
                                : "Your voice returns to the room."));
                case "togglereceiving", "togglerecieving" -> ctx.message(Component.literal(
                        ChatSystem.toggleRadioReceiving(speaker)
                                ? "You tune in to angel radio."
                                : "You tune angel radio out."));
                case "message" -> {
                    // A bare "message" keyword fails instead of broadcasting an empty string.
                    if (args.size() < 2) {
                        ctx.message(Component.literal("Say what?"));
                        return SpellResult.FAILED;
                    }
                    ChatSystem.broadcastRadio(speaker, join(args, 1));
                }
                default -> ChatSystem.broadcastRadio(speaker, join(args, 0));
            }
            return SpellResult.SUCCESS;
        }
    }
}
