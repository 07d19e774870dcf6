// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.CoreNetwork: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The core's payloads: two from the client (keybinds, ability actions) and the store sync to the client. */
public final class CoreNetwork {
    private CoreNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("supernaturalcore").versioned("1").optional();
        registrar.playToServer(C2SKeybindPayload.TYPE, C2SKeybindPayload.STREAM_CODEC, C2SKeybindPayload::handle);
        registrar.playToServer(C2SAbilityActionPayload.TYPE, C2SAbilityActionPayload.STREAM_CODEC, C2SAbilityActionPayload::handle);
        registrar.playToClient(S2CSyncDataPayload.TYPE, S2CSyncDataPayload.STREAM_CODEC, S2CSyncDataPayload::handle);
    }
}
