// Stand-in for Minecraft's net.minecraft.server.commands.GameRuleCommand: "/gamerule <rule> [value]" (op 2), one literal per registered rule.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(s -> s.hasPermission(2));
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public <T extends GameRules.Value<T>> void visit(GameRules.Key<T> key, GameRules.Type<T> type) {
                root.then(Commands.literal(key.getId())
                        .executes(c -> {
                            T rule = c.getSource().getServer().getGameRules().getRule(key);
                            // Plain English text, where Minecraft sends translatable messages.
                            c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + rule.serialize()), false);
                            return 1;
                        })
                        .then(Commands.argument("value", StringArgumentType.word()).executes(c -> {
                            // Every rule reads one word here; Minecraft gives each rule type its
                            // own argument, such as a boolean or an integer.
                            T rule = c.getSource().getServer().getGameRules().getRule(key);
                            rule.setFromArgument(c, "value");
                            c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + rule.serialize()), true);
                            return 1;
                        })));
            }
        });
        dispatcher.register(root);
    }
}
