// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillTreeCommands: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /skilltree points|unlock|reset}, for players and for any entity a registered
 * {@link Holder} keeps skills for.
 */
public final class SkillTreeCommands {
    private static final List<Holder> HOLDERS = new ArrayList<>();

    private SkillTreeCommands() {}

    /** Keeps skills for entities that are not players. */
    public interface Holder {
        boolean holds(Entity entity);

        int points(Entity entity, ResourceLocation currency);

        void addPoints(Entity entity, ResourceLocation currency, int amount);

        void reset(Entity entity, SkillTree tree);

        boolean unlock(Entity entity, SkillTree tree, SkillNode node);
    }

    public static void registerHolder(Holder holder) {
        HOLDERS.add(holder);
    }

    @Nullable
    private static Holder holderOf(Entity entity) {
        for (Holder h : HOLDERS) if (h.holds(entity)) return h;
        return null;
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("skilltree").requires(s -> s.hasPermission(2))
                .then(Commands.literal("points").then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("currency", ResourceLocationArgument.id())
                                .executes(SkillTreeCommands::showPoints)
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(SkillTreeCommands::addPoints)))))
                .then(Commands.literal("unlock").then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("tree", ResourceLocationArgument.id())
                                .then(Commands.argument("node", StringArgumentType.word())
                                        .executes(SkillTreeCommands::unlock)))))
                .then(Commands.literal("reset").then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("tree", ResourceLocationArgument.id())
                                .executes(SkillTreeCommands::reset)))));
    }

    private static int showPoints(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(ctx, "target");
        ResourceLocation currency = ResourceLocationArgument.getId(ctx, "currency");
        Holder holder = holderOf(target);
        int points;
        if (target instanceof ServerPlayer player) points = SkillAPI.getPoints(player, currency);
        else if (holder != null) points = holder.points(target, currency);
        else return fail(ctx, target);
        ctx.getSource().sendSuccess(() -> Component.literal(target.getName().getString() + " has " + points + " " + currency), false);
        return points;
    }

    private static int addPoints(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(ctx, "target");
        ResourceLocation currency = ResourceLocationArgument.getId(ctx, "currency");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        Holder holder = holderOf(target);
        if (target instanceof ServerPlayer player) SkillAPI.addPoints(player, currency, amount);
        else if (holder != null) holder.addPoints(target, currency, amount);
        else return fail(ctx, target);
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + amount + " " + currency + " to " + target.getName().getString()), true);
        return 1;
    }

    private static int unlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(ctx, "target");
        SkillTree tree = tree(ctx);
        if (tree == null) return 0;
        SkillNode node = tree.skills().get(StringArgumentType.getString(ctx, "node"));
        if (node == null) {
            ctx.getSource().sendFailure(Component.literal("No such skill in " + tree.id()));
            return 0;
        }
        Holder holder = holderOf(target);
        boolean done;
        if (target instanceof ServerPlayer player) {
            done = !SkillAPI.isUnlocked(player, tree, node);
            if (done) SkillAPI.grant(player, tree, node);
        } else if (holder != null) {
            done = holder.unlock(target, tree, node);
        } else {
            return fail(ctx, target);
        }
        if (!done) {
            ctx.getSource().sendFailure(Component.literal("Could not unlock " + node.id()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Unlocked " + node.id() + " for " + target.getName().getString()), true);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(ctx, "target");
        SkillTree tree = tree(ctx);
        if (tree == null) return 0;
        Holder holder = holderOf(target);
        if (target instanceof ServerPlayer player) SkillAPI.reset(player, tree);
        else if (holder != null) holder.reset(target, tree);
        else return fail(ctx, target);
        ctx.getSource().sendSuccess(() -> Component.literal("Reset " + tree.id() + " for " + target.getName().getString()), true);
        return 1;
    }

    @Nullable
    private static SkillTree tree(CommandContext<CommandSourceStack> ctx) {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "tree");
        SkillTree tree = SkillTreeManager.get(id, false);
        if (tree == null) ctx.getSource().sendFailure(Component.literal("No such skill tree: " + id));
        return tree;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, Entity target) {
        ctx.getSource().sendFailure(Component.literal(target.getName().getString() + " keeps no skills."));
        return 0;
    }
}
