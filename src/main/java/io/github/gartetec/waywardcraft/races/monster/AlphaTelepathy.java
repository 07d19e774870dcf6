/*
 * Lets an alpha monster player broadcast a line to its kind, delivering it live to online members
 * and storing it as JSON text for absent ones. A saved record in the overworld maps each player's
 * UUID to the kind id they had at their last login or logout, and a second map holds each player's
 * pending lines. send reads the kind map to pick who to queue for. The login handler drains and
 * deletes that player's queue, and both login and logout refresh the kind map. init must run
 * before any of this receives events.
 */
package io.github.gartetec.waywardcraft.races.monster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Alpha telepathy: one channel per kind. An alpha's message reaches every
 * online member of its kind and is queued for known offline members, who
 * receive it when they log in.
 */
public final class AlphaTelepathy {
    private AlphaTelepathy() {}

    public static void init() {
        // Registering the class rather than an instance binds only the static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(AlphaTelepathy.class);
    }

    /** The alpha channel: every online member of its kind hears it; kin who
        are offline get it queued and read it at login. */
    public static int send(ServerPlayer alpha, String message) {
        MonsterRace race = MonsterUtil.monsterRace(alpha);
        if (race == null || !race.isAlpha()) {
            alpha.sendSystemMessage(Component.literal(
                    "Only an alpha can reach its kind like that.").withStyle(ChatFormatting.RED));
            return 0;
        }
        MonsterKind kind = race.getKind();
        Component line = Component.literal("[" + kind.id() + " telepathy] ")
                .withStyle(ChatFormatting.DARK_PURPLE)
                .append(Component.literal(alpha.getName().getString() + ": ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(message).withStyle(ChatFormatting.WHITE));
        Data data = Data.get(alpha.server);
        int delivered = 0;
        for (ServerPlayer p : alpha.server.getPlayerList().getPlayers()) {
            if (MonsterUtil.isKind(p, kind)) {
                p.sendSystemMessage(line);
                delivered++;
            }
        }
        // Offline recipients come from the kind map, which changes only at login and logout. A
        // player is therefore queued by the kind recorded then, and one never seen by those
        // handlers gets nothing.
        for (Map.Entry<UUID, String> e : data.kinds.entrySet()) {
            if (e.getValue().equals(kind.id())
                    && alpha.server.getPlayerList().getPlayer(e.getKey()) == null) {
                // The line is serialized with the alpha's registry access so it can live in NBT
                // and be rebuilt with the recipient's access at login.
                data.queue.computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                        .add(Component.Serializer.toJson(line, alpha.registryAccess()));
            }
        }
        data.setDirty();
        alpha.sendSystemMessage(Component.literal("Your voice reaches " + delivered
                + " of your kind now; the rest will hear it when they wake.")
                .withStyle(ChatFormatting.GRAY));
        // Returns 1 on success and 0 when the sender is not an alpha; the delivered count is only
        // reported to the sender, not returned.
        return 1;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Data data = Data.get(p.server);
        // remove both fetches and clears the queue, so each queued line is shown at most once even
        // if delivery fails.
        List<String> queued = data.queue.remove(p.getUUID());
        if (queued != null) {
            for (String json : queued) {
                Component c = Component.Serializer.fromJson(json, p.registryAccess());
                // Lines that fail to parse back into a component come back null and are dropped.
                if (c != null) p.sendSystemMessage(c);
            }
            data.setDirty();
        }
        // Refreshing after draining records the player's current kind for future queuing.
        remember(p, data);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) remember(p, Data.get(p.server));
    }

    private static void remember(ServerPlayer p, Data data) {
        MonsterRace race = MonsterUtil.monsterRace(p);
        if (race == null) {
            // A player with no monster race is dropped from the map so no further lines queue for
            // them.
            data.kinds.remove(p.getUUID());
        } else {
            data.kinds.put(p.getUUID(), race.getKind().id());
        }
        data.setDirty();
    }

    public static class Data extends SavedData {
        private static final SavedData.Factory<Data> FACTORY =
                new SavedData.Factory<>(Data::new, Data::load);

        /**
         * kinds maps a player UUID to a kind id string; queue maps a player UUID to that player's
         * JSON lines in send order.
         */
        final Map<UUID, String> kinds = new HashMap<>();
        final Map<UUID, List<String>> queue = new HashMap<>();

        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(FACTORY, "waywardcraft_telepathy");
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            CompoundTag k = tag.getCompound("Kinds");
            // UUID.fromString throws on a malformed key, so one corrupted entry aborts the whole
            // load.
            for (String key : k.getAllKeys()) d.kinds.put(UUID.fromString(key), k.getString(key));
            CompoundTag q = tag.getCompound("Queue");
            for (String key : q.getAllKeys()) {
                List<String> list = new ArrayList<>();
                for (Tag t : q.getList(key, Tag.TAG_STRING)) list.add(t.getAsString());
                d.queue.put(UUID.fromString(key), list);
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag k = new CompoundTag();
            kinds.forEach((id, kind) -> k.putString(id.toString(), kind));
            tag.put("Kinds", k);
            CompoundTag q = new CompoundTag();
            queue.forEach((id, list) -> {
                ListTag l = new ListTag();
                for (String s : list) l.add(StringTag.valueOf(s));
                q.put(id.toString(), l);
            });
            tag.put("Queue", q);
            return tag;
        }
    }
}
