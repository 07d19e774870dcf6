// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.CoreEvents: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attachment.EntityData;
import io.github.gartetec.supernaturalcore.attachment.ItemAttachment;
import io.github.gartetec.supernaturalcore.attachment.WorldAttachmentData;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.energy.EnergyStorage;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.grace.GraceStorage;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.network.CoreSync;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceHolder;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.soul.SoulStorage;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.impl.SpellStorage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The core's game-bus listeners: ticking, race hooks on damage and effects, syncing and copying on respawn. */
public final class CoreEvents {
    private CoreEvents() {}

    /** How often unmarked changes are looked for and sent (ticks). */
    private static final int CHANGE_CHECK_INTERVAL = 10;

    static void register(IEventBus bus) {
        bus.addListener(EntityTickEvent.Post.class, CoreEvents::onEntityTick);
        bus.addListener(ServerTickEvent.Post.class, CoreEvents::onServerTick);
        bus.addListener(EntityJoinLevelEvent.class, CoreEvents::onJoin);
        bus.addListener(LivingIncomingDamageEvent.class, CoreEvents::onIncomingDamage);
        bus.addListener(MobEffectEvent.Applicable.class, CoreEvents::onEffectApplicable);
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, CoreEvents::onLogin);
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, CoreEvents::onRespawn);
        bus.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, CoreEvents::onChangedDimension);
        bus.addListener(PlayerEvent.StartTracking.class, CoreEvents::onStartTracking);
        bus.addListener(PlayerEvent.Clone.class, CoreEvents::onClone);
    }

    /** Every living entity, both sides: race and ability hooks, cooldowns; server: pools and change sync. */
    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        RaceHolder race = CoreAttachments.peek(entity, CoreAttachments.RACE);
        if (race != null) race.tick();
        Abilities abilities = CoreAttachments.peek(entity, CoreAttachments.ABILITIES);
        if (abilities != null) abilities.tick();
        SpellStorage spells = CoreAttachments.peek(entity, CoreAttachments.SPELLS);
        if (spells != null) spells.tick();
        if (entity.level().isClientSide()) return;
        EnergyStorage energy = CoreAttachments.peek(entity, CoreAttachments.ENERGY);
        if (energy != null) energy.tick();
        GraceStorage grace = CoreAttachments.peek(entity, CoreAttachments.GRACE);
        if (grace != null) grace.tick();
        SoulStorage soul = CoreAttachments.peek(entity, CoreAttachments.SOUL);
        if (soul != null) soul.tick();
        if (entity.tickCount % CHANGE_CHECK_INTERVAL == 0) CoreSync.sendChanged(entity);
    }

    /** Sends what was marked this tick; once a second raises item attachment for held and worn items. */
    private static void onServerTick(ServerTickEvent.Post event) {
        CoreSync.flush();
        MinecraftServer server = event.getServer();
        if (server == null || server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WorldAttachmentData data = null;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.getItemBySlot(slot);
                if (!ItemAttachment.isTrackable(stack)) continue;
                if (data == null) data = WorldAttachmentData.get(player.serverLevel());
                data.addAttachment(player.getUUID(), ItemAttachment.getItemId(stack), 1);
            }
        }
    }

    /** A loaded or respawned entity gets its race's modifiers back. */
    private static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        RaceHolder race = CoreAttachments.peek(entity, CoreAttachments.RACE);
        if (race != null) race.applyLoaded();
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        RaceHolder holder = CoreAttachments.peek(entity, CoreAttachments.RACE);
        if (holder == null) return;
        SupernaturalRaceInstance inst = holder.getRace().orElse(null);
        if (inst == null) return;
        float before = event.getAmount();
        Changeable<Float> amount = new Changeable<>(before);
        if (!inst.getRace().onHurt(inst, entity, event.getSource(), amount)) {
            event.setCanceled(true);
            return;
        }
        Float after = amount.get();
        if (after != null && after != before) event.setAmount(after);
    }

    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        RaceHolder holder = CoreAttachments.peek(entity, CoreAttachments.RACE);
        if (holder == null) return;
        SupernaturalRaceInstance inst = holder.getRace().orElse(null);
        if (inst == null) return;
        Changeable<MobEffectInstance> effect = new Changeable<>(event.getEffectInstance());
        if (!inst.getRace().onEffectAdded(inst, entity, null, effect)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** A player's stores exist from login on, and the client gets all of them. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RaceAPI.getRaceFrom(player).applyLoaded();
        AbilityAPI.getAbilitiesFrom(player);
        SpellAPI.getSpellsFrom(player);
        KeybindAPI.getDataFrom(player);
        EnergyAPI.getEnergyFrom(player);
        GraceAPI.getGraceFrom(player);
        SoulAPI.getSoulFrom(player);
        CoreSync.sendAllTo(player, player);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CoreSync.sendAllTo(player, player);
    }

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CoreSync.sendAllTo(player, player);
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity target && event.getEntity() instanceof ServerPlayer viewer) {
            CoreSync.sendAllTo(target, viewer);
        }
    }

    /** The new player object keeps everything of the old one (race, abilities, spells, pools, keybinds, wards). */
    private static void onClone(PlayerEvent.Clone event) {
        LivingEntity from = event.getOriginal();
        LivingEntity to = event.getEntity();
        if (from == null || to == null || from == to) return;
        for (String kind : CoreAttachments.BY_KIND.keySet()) {
            EntityData old = CoreAttachments.byKind(from, kind, false);
            if (old == null) continue;
            EntityData now = CoreAttachments.byKind(to, kind, true);
            now.load(old.save());
            now.markDirty();
        }
    }
}
