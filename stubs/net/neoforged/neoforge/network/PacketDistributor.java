// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only what WaywardCraft uses.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Hands payloads on inside this process. Each payload is encoded with its registered codec and
 * decoded again, then given to the handler registered for the other side. A client-bound payload
 * reaches the client handler only when this process runs as a client (FMLEnvironment.dist ==
 * CLIENT), once per real (non-fake) target player that is the client's own player, as receiver;
 * otherwise it is dropped. A server-bound payload reaches the server handler with the local player as sender: the first real player on
 * the current server.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer sender = null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!(p instanceof FakePlayer)) {
                sender = p;
                break;
            }
        }
        if (sender == null) return;
        deliver(sender, false, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(player, true, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Set<ServerPlayer> targets = new LinkedHashSet<>();
        if (entity instanceof ServerPlayer self) targets.add(self);
        if (entity.level() instanceof ServerLevel level) {
            targets.addAll(near(level, entity.chunkPosition()));
        }
        for (ServerPlayer p : targets) deliver(p, true, payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : near(level, chunkPos)) deliver(p, true, payload, payloads);
    }

    private static List<ServerPlayer> near(ServerLevel level, ChunkPos center) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (ServerLevel.tracks(p, center)) out.add(p);
        }
        return out;
    }

    private static void deliver(ServerPlayer player, boolean toClient, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (toClient && (FMLEnvironment.dist != Dist.CLIENT || player instanceof FakePlayer)) return;
        handOn(player, toClient, payload);
        for (CustomPacketPayload p : payloads) handOn(player, toClient, p);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handOn(ServerPlayer player, boolean toClient, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.get(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        }
        IPayloadHandler handler = toClient ? reg.clientHandler() : reg.serverHandler();
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent "
                    + (toClient ? "to a client" : "to the server"));
        }
        RegistryAccess access = player.registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            ((StreamCodec) reg.codec()).encode(buf, payload);
            Object copy = ((StreamCodec) reg.codec()).decode(buf);
            if (toClient) {
                // The client handles what it was sent on its own thread, at its next frame (the start runs those tasks),
                // not inside the server's call; the receiver is the client's own player, when it is the one addressed
                // (none yet, or another player's: nobody here receives it).
                UUID addressee = player.getUUID();
                Minecraft.getInstance().tell(() -> {
                    Player receiver = clientPlayer();
                    if (receiver != null && receiver.getUUID().equals(addressee)) handler.handle((CustomPacketPayload) copy, new Context(receiver));
                });
            } else {
                handler.handle((CustomPacketPayload) copy, new Context(player));
            }
        } finally {
            buf.release();
        }
    }

    private static Player clientPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.player;
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
