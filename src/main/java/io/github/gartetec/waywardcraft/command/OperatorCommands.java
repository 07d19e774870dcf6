package io.github.gartetec.waywardcraft.command;

import io.github.gartetec.waywardcraft.deal.Deal;
import io.github.gartetec.waywardcraft.deal.DealData;
import io.github.gartetec.waywardcraft.deal.DealSystem;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operators' part of the {@code /waywardcraft} tree (permission level 2): {@code deals sessions}
 * lists the open bargaining sessions, {@code deals collect|redeem <id>} settle a deal now, and
 * {@code goto <dimension>} takes the operator to a dimension's spawn.
 */
public final class OperatorCommands {

    private OperatorCommands() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("waywardcraft")
                .then(Commands.literal("deals")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("sessions").executes(ctx -> sessions(ctx.getSource())))
                        .then(Commands.literal("collect")
                                .then(Commands.argument("id", IntegerArgumentType.integer(0))
                                        .executes(ctx -> settle(ctx, DealSystem::forceCollect, "collected", OperatorCommands::notOwed))))
                        .then(Commands.literal("redeem")
                                .then(Commands.argument("id", IntegerArgumentType.integer(0))
                                        .executes(ctx -> settle(ctx, DealSystem::forceRedeem, "redeemed", d -> null)))))
                .then(Commands.literal("goto")
                        .requires(s -> s.hasPermission(2) && s.getEntity() instanceof ServerPlayer)
                        .then(Commands.argument("dimension", StringArgumentType.greedyString())
                                .executes(OperatorCommands::goTo))));
    }

    private static int sessions(CommandSourceStack source) {
        List<String> lines = DealSystem.describeSessions();
        if (lines.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No deal is being made."), false);
            return 0;
        }
        for (String line : lines) source.sendSuccess(() -> Component.literal(line), false);
        return lines.size();
    }

    /** Settles the deal, unless {@code refusal} says why the action would leave it alone. */
    private static int settle(CommandContext<CommandSourceStack> ctx, BiConsumer<MinecraftServer, Deal> action, String done,
                              Function<Deal, String> refusal) {
        MinecraftServer server = ctx.getSource().getServer();
        int id = IntegerArgumentType.getInteger(ctx, "id");
        Deal deal = DealData.get(server).byId(id);
        if (deal == null) {
            ctx.getSource().sendFailure(Component.literal("No deal #" + id + "."));
            return 0;
        }
        String refused = refusal.apply(deal);
        if (refused != null) {
            ctx.getSource().sendFailure(Component.literal("Deal #" + id + " " + refused + "."));
            return 0;
        }
        action.accept(server, deal);
        ctx.getSource().sendSuccess(() -> Component.literal("Deal #" + id + " " + done + "."), true);
        return 1;
    }

    /** Why forceCollect leaves the deal alone (it takes only a soul still owed), or null when it collects. */
    private static String notOwed(Deal d) {
        if (d.owed()) return null;
        return d.collected ? "was collected already" : d.redeemed ? "was redeemed: nothing to collect" : "asks no soul: nothing to collect";
    }

    private static int goTo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(ctx, "dimension");
        ServerLevel level = DealSystem.levelOf(ctx.getSource().getServer(), id);
        if (level == null) {
            ctx.getSource().sendFailure(Component.literal("No dimension " + id + "."));
            return 0;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
        ctx.getSource().sendSuccess(() -> Component.literal("Went to " + id + "."), true);
        return 1;
    }
}
