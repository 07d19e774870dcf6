// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what WaywardCraft uses.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Registers payload types with their codec and the handler for each side. The table is static
 * (one per process), so PacketDistributor finds codec and handler by the payload's type id.
 */
public class PayloadRegistrar {
    /** One registered payload type: its codec, and the handler on each side (null where it may not go). */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            @Nullable IPayloadHandler<T> clientHandler,
            @Nullable IPayloadHandler<T> serverHandler,
            String version,
            boolean optional) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new HashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    /** A payload sent from the server to clients. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(new Registration<>(type, codec, handler, null, version, optional));
        return this;
    }

    /** A payload sent from clients to the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(new Registration<>(type, codec, null, handler, version, optional));
        return this;
    }

    /** A payload that may go either way, with one handler for both sides. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(new Registration<>(type, codec, handler, handler, version, optional));
        return this;
    }

    private static void add(Registration<?> registration) {
        synchronized (REGISTRATIONS) {
            ResourceLocation id = registration.type().id();
            if (REGISTRATIONS.containsKey(id)) {
                throw new IllegalStateException("Payload " + id + " is already registered");
            }
            REGISTRATIONS.put(id, registration);
        }
    }

    /** The registration of a payload type, or null when none was registered. */
    @Nullable
    public static Registration<?> get(ResourceLocation id) {
        synchronized (REGISTRATIONS) {
            return REGISTRATIONS.get(id);
        }
    }
}
