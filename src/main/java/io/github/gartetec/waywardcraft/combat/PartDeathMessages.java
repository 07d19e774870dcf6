package io.github.gartetec.waywardcraft.combat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Death messages for a body that came to pieces.
 */
public final class PartDeathMessages {

    private PartDeathMessages() {
    }

    /**
     * The part-aware death message, or {@code null} to leave the original one alone.
     *
     * <p>If a destroyed part was fatal, the message names that part (and the killer, if
     * any). Otherwise, if a part was struck in the last tick, the part is appended to the
     * original message.
     */
    public static @Nullable Component withPart(LivingEntity dead, Component original) {
        BodyHealth h = BodyParts.peek(dead);
        if (h == null) return null;

        // A destroyed fatal part takes precedence over a recent hit.
        BodyPart fatal = BodyPart.byOrdinal(h.fatalPart);
        if (fatal != null) {
            Component part = Component.translatable(fatal.translationKey());
            // The kill credit can be the dead entity itself. That case uses the message with no
            // killer.
            LivingEntity killer = dead.getKillCredit();
            // Killed by another: name both, the way vanilla names both.
            return killer != null && killer != dead
                    ? Component.translatable("death.waywardcraft.part_destroyed.by", dead.getDisplayName(), part, killer.getDisplayName())
                    : Component.translatable("death.waywardcraft.part_destroyed", dead.getDisplayName(), part);
        }

        BodyPart last = BodyPart.byOrdinal(h.lastPart);
        // Only a hit this tick or the one before counts. At game time 100, hits at 99 or 100 add
        // the part.
        if (last != null && h.lastStruck && h.lastHitTick >= dead.level().getGameTime() - 1) {
            return Component.translatable("death.waywardcraft.to_part", original, Component.translatable(last.translationKey()));
        }
        return null;
    }
}
