// Stand-in for Minecraft's net.minecraft.server.commands.TeleportCommand: "/tp [<targets>] <x> <y> <z>" (and "/teleport"), the source's own entity by default.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"teleport", "tp"}) {
            // Coordinates are plain doubles, so Minecraft's relative forms (~ and ^) fail to
            // parse; its entity-destination and rotation forms are absent too.
            dispatcher.register(Commands.literal(name).requires(s -> s.hasPermission(2))
                    .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                            .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                    .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                            .executes(ctx -> teleport(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "x"),
                                                    DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z"))))))
                    .then(Commands.argument("targets", EntityArgument.entities())
                            .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                    .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                            .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                    .executes(ctx -> {
                                                        for (Entity target : EntityArgument.getEntities(ctx, "targets")) {
                                                            teleport(ctx.getSource(), target, DoubleArgumentType.getDouble(ctx, "x"),
                                                                    DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z"));
                                                        }
                                                        return EntityArgument.getEntities(ctx, "targets").size();
                                                    }))))));
        }
    }

    /** NeoForge's hook: EntityTeleportEvent.TeleportCommand; a cancelled one leaves the entity where it is. */
    private static int teleport(CommandSourceStack source, double x, double y, double z) throws CommandSyntaxException {
        return teleport(source, source.getEntityOrException(), x, y, z);
    }

    private static int teleport(CommandSourceStack source, Entity entity, double x, double y, double z) {
        EntityTeleportEvent.TeleportCommand event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(entity, x, y, z));
        if (!event.isCanceled()) {
            // Unlike Minecraft, there is no bounds check and no reset of vertical motion, ground
            // state or mob navigation.
            entity.teleportTo(source.getLevel(), event.getTargetX(), event.getTargetY(), event.getTargetZ(),
                    java.util.Set.of(), entity.getYRot(), entity.getXRot());
        }
        // One message per target, where Minecraft sends one for the whole set.
        source.sendSuccess(() -> Component.literal("Teleported " + entity.getName().getString()
                + " to " + x + ", " + y + ", " + z), true);
        return 1;
    }
}
