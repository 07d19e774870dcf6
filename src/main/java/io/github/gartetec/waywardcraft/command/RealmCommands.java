/*
 * Builds the Brigadier tree for the /waywardcraft command and hooks it onto NeoForge's command
 * registration event. The public register() only adds the listener, and the server later hands its
 * dispatcher to the private overload, which builds the tree. Each leaf reads its arguments, then
 * hands off to KarmaSystem, KarmaAPI, HellHelper or HellGates. The karma leaves finish through
 * report(), so the karma value becomes the command's result.
 */
package io.github.gartetec.waywardcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import io.github.gartetec.waywardcraft.hell.HellGates;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;
import io.github.gartetec.waywardcraft.karma.KarmaSystem;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /waywardcraft} command tree. {@code ascend accept|decline} answer the pending karma
 * offer. {@code karma get} shows the caller's own karma; querying another player, {@code karma set},
 * {@code karma add} and {@code hell} need permission level 2.
 */
public final class RealmCommands {

    private RealmCommands() {
    }

    public static void register() {
        // Each call adds one more listener, so this is meant to be called once during mod setup.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("waywardcraft")

                .then(Commands.literal("ascend")
                        .requires(s -> s.getEntity() instanceof ServerPlayer)
                        .then(Commands.literal("accept").executes(ctx -> {
                            // The ascend branch is only offered to player sources, so this lookup
                            // succeeds there; true accepts the pending offer and false declines
                            // it.
                            KarmaSystem.answerOffer(ctx.getSource().getPlayerOrException(), true);
                            return 1;
                        }))
                        .then(Commands.literal("decline").executes(ctx -> {
                            KarmaSystem.answerOffer(ctx.getSource().getPlayerOrException(), false);
                            return 1;
                        })))

                .then(Commands.literal("karma")
                        .then(Commands.literal("get")
                                .executes(ctx -> report(
                                        ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .requires(s -> s.hasPermission(2))
                                        .executes(ctx -> report(
                                                ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("set")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("value", IntegerArgumentType.integer(
                                                KarmaAPI.MIN, KarmaAPI.MAX))
                                        .executes(ctx -> {
                                            // The value argument is limited to KarmaAPI.MIN
                                            // through KarmaAPI.MAX when it is parsed, so
                                            // out-of-range input is rejected before this runs.
                                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                            KarmaAPI.set(p, IntegerArgumentType.getInteger(ctx, "value"));
                                            return report(ctx.getSource(), p);
                                        }))))
                        .then(Commands.literal("add")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("value", IntegerArgumentType.integer(
                                                -100, 100))
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                                            // Each call may shift karma by at most 100 either way,
                                            // and the change is tagged "command" for KarmaAPI.
                                            KarmaAPI.add(p, IntegerArgumentType.getInteger(
                                                    ctx, "value"), "command");
                                            return report(ctx.getSource(), p);
                                        })))))

                .then(Commands.literal("hell")
                        .requires(s -> s.hasPermission(2)
                                && s.getEntity() instanceof ServerPlayer)
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            ServerLevel hell = HellHelper.hell(p.server);
                            // Without a hell level, the command returns 0 and sends no message to
                            // the caller.
                            if (hell == null) return 0;
                            // The arrival spot is worked out from the player's current block
                            // position inside the hell level.
                            BlockPos at = HellHelper.arrivalSpot(hell, p.blockPosition());
                            // Adding 0.5 to x and z puts the player in the centre of the block
                            // rather than on its corner, and the player keeps the same facing.
                            p.teleportTo(hell, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                                    p.getYRot(), p.getXRot());
                            // The return gate is placed at the same spot the player arrived at.
                            HellGates.ensureReturnGate(hell, at);
                            return 1;
                        })));
    }

    private static int report(CommandSourceStack source, ServerPlayer p) {
        // Zero karma counts as bound for Heaven; for example k = 0 reads "bound for Heaven", while
        // k = -3 reads "bound for Hell".
        int k = KarmaAPI.get(p);
        source.sendSuccess(() -> Component.literal(
                p.getName().getString() + " has " + k + " karma ("
                        + (k >= 0 ? "bound for Heaven" : "bound for Hell") + ")"), false);
        // The karma value is returned as the command result, so negative karma gives a negative
        // result and zero karma gives 0.
        return k;
    }
}
