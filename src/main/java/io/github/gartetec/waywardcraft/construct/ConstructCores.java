package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Returns the cores of destroyed construct bodies to their masters, rewards constructs for kills,
 * and charges karma to players who have constructs.
 *
 * <p>{@link #KARMA_PER_MINUTE} is taken from every online player who has at least one construct in
 * the directory.
 */
public final class ConstructCores {

  /** Karma a player with constructs loses per minute. */
  public static final int KARMA_PER_MINUTE = 1;

  /**
   * Counts server ticks since this class was loaded. Only its remainder modulo 1200 is used.
   */
  private static int clock;

  private ConstructCores() {}

  /** Registers this class's event handlers. */
  public static void init() {
    NeoForge.EVENT_BUS.register(ConstructCores.class);
  }

  /**
   * Hands {@code core} to its master: directly if they are on this server, otherwise it is kept in
   * the {@link ConstructDirectory} until their next login.
   *
   * @param who what the construct calls itself, only for the message
   */
  public static void deliver(MinecraftServer server, UUID owner, ItemStack core, String who) {
    ServerPlayer player = server.getPlayerList().getPlayer(owner);

    if (player != null) {
      give(player, core, who);
    } else {
      // The master is not on this server: keep the core until they log in.
      ConstructDirectory.get(server).keepCore(owner, core.save(server.registryAccess()));
    }
  }

  /** Gives a core to a player who is online, dropping it if the inventory is full. */
  private static void give(ServerPlayer p, ItemStack core, String who) {
    // If only part of the stack fits, the part left in core is what gets dropped at the player's
    // feet.
    if (!p.getInventory().add(core)) {
      p.drop(core, false);
    }

    p.sendSystemMessage(
        Component.literal(who + "'s body is destroyed. Its core finds its way back to you.")
            .withStyle(ChatFormatting.DARK_GREEN));
    p.level()
        .playSound(
            null,
            p.blockPosition(),
            SoundEvents.SOUL_ESCAPE.value(),
            SoundSource.PLAYERS,
            1.0f,
            0.8f);
  }

  // ---------------------------------------------------------------- cores, over time

  /**
   * Hands a player their kept cores when they log in.
   *
   * <p>The cores are taken out of the directory rather than read, so each one is handed out only
   * once.
   */
  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer p)) return;

    for (Tag t : ConstructDirectory.get(p.server).takeCores(p.getUUID())) {
      // A core that no longer parses becomes EMPTY and is skipped. It has already been taken out
      // of the directory, so it is gone.
      ItemStack core = ItemStack.parse(p.registryAccess(), t).orElse(ItemStack.EMPTY);

      if (core.isEmpty()) continue;

      // The name is read from the core's memory. An empty name falls back to "A construct".
      String who = ConstructCoreItem.memory(core).getString("name");
      give(p, core, who.isEmpty() ? "A construct" : who);
    }
  }

  // ---------------------------------------------------------------- skill

  /** Skill experience for a construct that kills something. */
  @SubscribeEvent
  public static void onKill(LivingDeathEvent event) {
    if (!(event.getSource().getEntity() instanceof ConstructEntity c)) return;
    // Credit goes only to a construct that is the source entity of another creature's death.
    if (c == event.getEntity()) return; // no credit for its own death

    ConstructSkillTrees.earn(c, ConstructSkillTrees.KILL_VALUE);
  }

  // ---------------------------------------------------------------- karma

  /**
   * Each player with constructs pays for them, once a minute.
   *
   * <p>See {@link #KARMA_PER_MINUTE}.
   */
  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    // 1200 ticks is one minute at 20 ticks per second, so the first charge comes on the 1200th
    // tick after start.
    if (++clock % 1200 != 0) return;

    ConstructDirectory dir = ConstructDirectory.get(event.getServer());

    for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
      // The charge is the same for one construct or many. Players with no entries pay nothing.
      if (dir.of(p.getUUID()).isEmpty()) continue;

      KarmaAPI.add(p, -KARMA_PER_MINUTE, "constructs walking");
    }
  }
}
