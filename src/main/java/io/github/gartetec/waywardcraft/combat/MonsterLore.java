package io.github.gartetec.waywardcraft.combat;

import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Which monster kinds a player has learned to recognise. A player with the lore flag
 * can learn a monster's kind by hitting it.
 */
public final class MonsterLore {

    public static final String FLAG_LORE = "waywardcraft:monster_lore";
    public static final String FLAG_INSTINCT = "waywardcraft:hunters_instinct";
    /** The list of known monster kind ids in the player's persistent data. */
    public static final String KEY_KNOWN = "waywardcraft:known_monsters";

    private MonsterLore() {
    }

    /** Subscribes the hit hook on {@code NeoForge.EVENT_BUS}. */
    public static void init() {
        NeoForge.EVENT_BUS.register(MonsterLore.class);
    }

    public static boolean knows(Player player, MonsterKind kind) {
        // getList gives an empty list when the key is absent or holds another tag type, so a new
        // player knows no kinds.
        ListTag list = player.getPersistentData().getList(KEY_KNOWN, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(kind.id())) return true;
        }
        return false;
    }

    public static void learn(Player player, MonsterKind kind) {
        if (knows(player, kind)) return;
        // The list is put back because an absent key yields a fresh list that is not yet stored in
        // the data.
        ListTag list = player.getPersistentData().getList(KEY_KNOWN, Tag.TAG_STRING);
        list.add(StringTag.valueOf(kind.id()));
        player.getPersistentData().put(KEY_KNOWN, list);
    }

    /** A player with the lore flag who hits a monster of an unknown kind has a one in
     *  twenty chance to learn that kind. The damage itself is left untouched. */
    @SubscribeEvent
    public static void onHit(LivingIncomingDamageEvent event) {
        // Only the direct entity counts, so a projectile hit teaches nothing.
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().getBoolean(FLAG_LORE)) return;
        MonsterRace race = MonsterUtil.monsterRace(event.getEntity());
        if (race == null || knows(player, race.getKind())) return;
        // Rolled after the knows check, so an already known kind never rolls. nextInt(20) is 0 one
        // time in twenty.
        if (player.getRandom().nextInt(20) != 0) return;
        learn(player, race.getKind());
        player.sendSystemMessage(Component.literal(
                        "This isn't working, but it seems this creature is a \"" + race.getKind().displayName()
                                + "\". I need to retreat and figure out how to kill them.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }

}
