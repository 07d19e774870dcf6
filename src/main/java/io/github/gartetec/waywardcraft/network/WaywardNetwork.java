/*
 * Declares the mod's network channel to NeoForge by handing each custom payload type, its stream
 * codec and its handler method to one registrar. Registration happens inside the payload
 * registration event; from then on NeoForge decodes each incoming packet with the codec registered
 * for its type and dispatches it to that type's handler. Direction is fixed per type:
 * play-to-server payloads are handled on the server, play-to-client payloads on the client, so a
 * payload's class alone does not say which side receives it.
 */
package io.github.gartetec.waywardcraft.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class WaywardNetwork {
    private WaywardNetwork() {}

    /**
     * Needs the payload registration event as its argument, because that event is the only source
     * of the registrar used below.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is scoped to the "waywardcraft" namespace with protocol version "1", which
        // both sides compare, so the string should change whenever any codec's wire layout
        // changes. optional() lets a peer that lacks these payloads still connect instead of being
        // refused.
        PayloadRegistrar registrar = event.registrar("waywardcraft").versioned("1").optional();
        // Each call binds three members of one payload class: TYPE identifies the packet on the
        // wire, STREAM_CODEC writes and reads its fields, and handle runs on arrival; mixing
        // members from different classes would decode bytes with the wrong layout. playToServer
        // means only the client sends this payload and only the server handles it.
        registrar.playToServer(
                C2SOpenSkillTreePayload.TYPE,
                C2SOpenSkillTreePayload.STREAM_CODEC,
                C2SOpenSkillTreePayload::handle);
        registrar.playToServer(
                C2SBecomeGhostPacket.TYPE,
                C2SBecomeGhostPacket.STREAM_CODEC,
                C2SBecomeGhostPacket::handle);
        // playToClient is the reverse direction: only the server sends this payload and its
        // handler is only invoked on the receiving client.
        registrar.playToClient(
                PossessionIdentitySyncPayload.TYPE,
                PossessionIdentitySyncPayload.STREAM_CODEC,
                PossessionIdentitySyncPayload::handle);
        registrar.playToClient(
                PossessedHostSyncPayload.TYPE,
                PossessedHostSyncPayload.STREAM_CODEC,
                PossessedHostSyncPayload::handle);
        registrar.playToClient(
                MimicShapeSyncPayload.TYPE,
                MimicShapeSyncPayload.STREAM_CODEC,
                MimicShapeSyncPayload::handle);
        registrar.playToClient(
                S2CPlayFxPayload.TYPE,
                S2CPlayFxPayload.STREAM_CODEC,
                S2CPlayFxPayload::handle);
        registrar.playToClient(
                S2CBodyPartsPayload.TYPE,
                S2CBodyPartsPayload.STREAM_CODEC,
                S2CBodyPartsPayload::handle);
        registrar.playToClient(
                S2CTattooPickPayload.TYPE,
                S2CTattooPickPayload.STREAM_CODEC,
                S2CTattooPickPayload::handle);
        // Each TYPE is registered once with one direction, so a reply travelling the other way
        // needs a type of its own, as this server-bound tattoo part payload does next to the
        // client-bound pick payload above.
        registrar.playToServer(
                C2STattooPartPayload.TYPE,
                C2STattooPartPayload.STREAM_CODEC,
                C2STattooPartPayload::handle);
        registrar.playToClient(
                S2CAstralStatePayload.TYPE,
                S2CAstralStatePayload.STREAM_CODEC,
                S2CAstralStatePayload::handle);
        registrar.playToClient(
                S2CRaceChoicePayload.TYPE,
                S2CRaceChoicePayload.STREAM_CODEC,
                S2CRaceChoicePayload::handle);
        registrar.playToServer(
                C2SChooseRacePayload.TYPE,
                C2SChooseRacePayload.STREAM_CODEC,
                C2SChooseRacePayload::handle);
        registrar.playToClient(
                S2CNamePromptPayload.TYPE,
                S2CNamePromptPayload.STREAM_CODEC,
                S2CNamePromptPayload::handle);
        registrar.playToServer(
                C2SChooseNamePayload.TYPE,
                C2SChooseNamePayload.STREAM_CODEC,
                C2SChooseNamePayload::handle);
        registrar.playToServer(
                C2SAimPartPayload.TYPE,
                C2SAimPartPayload.STREAM_CODEC,
                C2SAimPartPayload::handle);
        registrar.playToClient(
                S2CAimClearedPayload.TYPE,
                S2CAimClearedPayload.STREAM_CODEC,
                S2CAimClearedPayload::handle);
        registrar.playToClient(
                S2COpenDealPayload.TYPE,
                S2COpenDealPayload.STREAM_CODEC,
                S2COpenDealPayload::handle);
        registrar.playToServer(
                C2SDealPayload.TYPE,
                C2SDealPayload.STREAM_CODEC,
                C2SDealPayload::handle);
        registrar.playToClient(
                S2CDealStatePayload.TYPE,
                S2CDealStatePayload.STREAM_CODEC,
                S2CDealStatePayload::handle);
        registrar.playToClient(
                S2CDealViewsPayload.TYPE,
                S2CDealViewsPayload.STREAM_CODEC,
                S2CDealViewsPayload::handle);
        registrar.playToClient(
                S2CFlashPayload.TYPE,
                S2CFlashPayload.STREAM_CODEC,
                S2CFlashPayload::handle);
        registrar.playToClient(
                S2COpenLimbScreenPayload.TYPE,
                S2COpenLimbScreenPayload.STREAM_CODEC,
                S2COpenLimbScreenPayload::handle);
        registrar.playToClient(
                S2CFaeCountPayload.TYPE,
                S2CFaeCountPayload.STREAM_CODEC,
                S2CFaeCountPayload::handle);
        registrar.playToClient(
                S2COpenFleshEditorPayload.TYPE,
                S2COpenFleshEditorPayload.STREAM_CODEC,
                S2COpenFleshEditorPayload::handle);
        // Server-bound and client-bound registrations are interleaved; which side handles a
        // payload comes only from the method called, not from its position in this list.
        registrar.playToServer(
                C2SFleshEditPayload.TYPE,
                C2SFleshEditPayload.STREAM_CODEC,
                C2SFleshEditPayload::handle);
        registrar.playToServer(
                C2SFaeCountPayload.TYPE,
                C2SFaeCountPayload.STREAM_CODEC,
                C2SFaeCountPayload::handle);
        registrar.playToServer(
                C2SLimbCarePayload.TYPE,
                C2SLimbCarePayload.STREAM_CODEC,
                C2SLimbCarePayload::handle);
        registrar.playToServer(
                C2SConstructOrdersPayload.TYPE,
                C2SConstructOrdersPayload.STREAM_CODEC,
                C2SConstructOrdersPayload::handle);
        registrar.playToServer(
                C2SConstructActionPayload.TYPE,
                C2SConstructActionPayload.STREAM_CODEC,
                C2SConstructActionPayload::handle);
        registrar.playToClient(
                S2CConstructListPayload.TYPE,
                S2CConstructListPayload.STREAM_CODEC,
                S2CConstructListPayload::handle);
        registrar.playToServer(
                C2SBuildPlacePayload.TYPE,
                C2SBuildPlacePayload.STREAM_CODEC,
                C2SBuildPlacePayload::handle);
        // Blueprint chunks travel in both directions as two separate types, this one and the
        // client-bound chunk payload further down, so each direction's chunk format is defined by
        // its own class's codec.
        registrar.playToServer(
                C2SBlueprintChunkPayload.TYPE,
                C2SBlueprintChunkPayload.STREAM_CODEC,
                C2SBlueprintChunkPayload::handle);
        registrar.playToServer(
                C2SBuildActionPayload.TYPE,
                C2SBuildActionPayload.STREAM_CODEC,
                C2SBuildActionPayload::handle);
        registrar.playToServer(
                C2SStoragePayload.TYPE,
                C2SStoragePayload.STREAM_CODEC,
                C2SStoragePayload::handle);
        registrar.playToClient(
                S2CStoragePayload.TYPE,
                S2CStoragePayload.STREAM_CODEC,
                S2CStoragePayload::handle);
        registrar.playToClient(
                S2CBlueprintRequestPayload.TYPE,
                S2CBlueprintRequestPayload.STREAM_CODEC,
                S2CBlueprintRequestPayload::handle);
        registrar.playToClient(
                S2CBlueprintChunkPayload.TYPE,
                S2CBlueprintChunkPayload.STREAM_CODEC,
                S2CBlueprintChunkPayload::handle);
        registrar.playToClient(
                S2CBuildListPayload.TYPE,
                S2CBuildListPayload.STREAM_CODEC,
                S2CBuildListPayload::handle);
        registrar.playToServer(
                C2SConstructSkillPayload.TYPE,
                C2SConstructSkillPayload.STREAM_CODEC,
                C2SConstructSkillPayload::handle);
        registrar.playToClient(
                S2CConstructSkillsPayload.TYPE,
                S2CConstructSkillsPayload.STREAM_CODEC,
                S2CConstructSkillsPayload::handle);
        // A new payload needs one more call inside this method; a payload class that is never
        // registered here is not known to this channel.
        registrar.playToClient(
                S2CConstructUpdatePayload.TYPE,
                S2CConstructUpdatePayload.STREAM_CODEC,
                S2CConstructUpdatePayload::handle);
    }
}
