// Stand-in for the akosevilskilltree mod's entry class: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.akosevilskilltree.network.S2CSkillSyncPayload;
import io.github.gartetec.akosevilskilltree.network.S2CSkillTreesPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers the skill storage, the payloads, the tree loading and the commands. */
@Mod(AkosEvilSkillTree.MOD_ID)
public final class AkosEvilSkillTree {
    public static final String MOD_ID = "akosevilskilltree";

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MOD_ID);
    /** Each player's skills: saved, and kept on death. */
    public static final Supplier<AttachmentType<SkillStorage>> SKILLS = ATTACHMENTS.register("skills",
            () -> AttachmentType.builder(SkillStorage::new).serialize(SkillStorage.CODEC).copyOnDeath().build());

    public AkosEvilSkillTree(IEventBus modBus, ModContainer container) {
        ATTACHMENTS.register(modBus);
        modBus.addListener(AkosEvilSkillTree::registerPayloads);
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent e) -> SkillTreeManager.load());
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SkillTreeCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(AkosEvilSkillTree::onLogin);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) SkillAPI.rollAwakenings(player);
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(C2SUnlockSkillPayload.TYPE, C2SUnlockSkillPayload.STREAM_CODEC, C2SUnlockSkillPayload::handle);
        registrar.playToClient(S2CSkillSyncPayload.TYPE, S2CSkillSyncPayload.STREAM_CODEC, AkosEvilSkillTree::onSkillSync);
        registrar.playToClient(S2CSkillTreesPayload.TYPE, S2CSkillTreesPayload.STREAM_CODEC, AkosEvilSkillTree::onTrees);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag trees = new CompoundTag();
        SkillTreeManager.SOURCES.forEach((id, text) -> trees.putString(id.toString(), text));
        PacketDistributor.sendToPlayer(player, new S2CSkillTreesPayload(trees));
        SkillAPI.sync(player);
    }

    private static void onSkillSync(S2CSkillSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> context.player().setData(SKILLS, SkillStorage.load(payload.storage())));
    }

    private static void onTrees(S2CSkillTreesPayload payload, IPayloadContext context) {
        Map<ResourceLocation, String> trees = new LinkedHashMap<>();
        for (String key : payload.trees().getAllKeys()) trees.put(ResourceLocation.parse(key), payload.trees().getString(key));
        context.enqueueWork(() -> SkillTreeManager.acceptClient(trees));
    }
}
