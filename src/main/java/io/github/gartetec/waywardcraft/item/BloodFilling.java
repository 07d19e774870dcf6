/*
 * Hooks into combat through the NeoForge event bus once init has registered the class. After a hit
 * lands, onDamaged checks that a server player struck directly with a bottle in the main hand.
 * bloodOf then sorts the victim into a blood kind. A glass bottle goes through give, which swaps
 * one glass for a new filled bottle. A blood bottle of the right kind goes through top, which
 * raises its fill by one step. Fill is kept the way BloodBottleItem keeps it, in the stack's
 * damage value.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChildSystem;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Fills bottles with blood by hitting someone while holding a glass bottle or
 * a matching blood bottle in the main hand. Ordinary bodies give plain blood;
 * a demon or host gives Demon Blood (glass bottles only); a monster gives
 * Monster Blood of its kind. Astral bodies and the undead give nothing.
 */
public final class BloodFilling {

    /**
     * Only static members; never instantiated.
     */
    private BloodFilling() {}

    public static void init() {
        // Registering the class rather than an instance subscribes its static @SubscribeEvent
        // methods; without this call no hit ever fills a bottle.
        NeoForge.EVENT_BUS.register(BloodFilling.class);
    }

    /** What a body yields to a hit. */
    private enum Blood { NONE, PLAIN, DEMON, MONSTER }

    private static Blood bloodOf(LivingEntity victim) {
        // The order of checks matters: astral bodies give nothing even if they are demons. Demon
        // or host wins over monster. The undead test comes after the monster test, so an undead
        // monster still gives monster blood.
        if (AstralAPI.isAstral(victim)) return Blood.NONE;
        if (SpecialChildSystem.isDemonOrHost(victim)) return Blood.DEMON;
        if (MonsterUtil.monsterRace(victim) != null) return Blood.MONSTER;
        if (victim.getType().is(EntityTypeTags.UNDEAD)) return Blood.NONE;
        return Blood.PLAIN;
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // The Post event sees damage after reductions; a hit fully absorbed to zero fills nothing.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) return;
        // Direct entity only, so a hit from a projectile, whose direct entity is the projectile,
        // fills nothing.
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer attacker)) return;
        ItemStack held = attacker.getMainHandItem();
        boolean glass = held.is(Items.GLASS_BOTTLE);
        // Any other held item stops here, before the victim is classified.
        if (!glass && !held.is(WaywardItems.BLOOD_BOTTLE.get())
                && !held.is(WaywardItems.MONSTER_BLOOD.get())) return;

        Blood blood = bloodOf(victim);
        switch (blood) {
            case PLAIN -> {
                // A glass bottle becomes a blood bottle already at fill 1, the same as one top
                // step.
                if (glass) {
                    ItemStack bottle = new ItemStack(WaywardItems.BLOOD_BOTTLE.get());
                    BloodBottleItem.setFill(bottle, 1);
                    give(attacker, held, bottle);
                } else if (held.is(WaywardItems.BLOOD_BOTTLE.get())) {
                    // A monster-blood bottle falls through here untouched, so plain blood is never
                    // mixed into it.
                    top(attacker, held);
                }
            }
            case DEMON -> {
                // Demon blood fills only glass; a held blood or monster-blood bottle stays as it
                // is.
                if (!glass) return;
                give(attacker, held, new ItemStack(WaywardItems.DEMON_BLOOD.get()));
                // The true flag shows the message above the hotbar rather than in chat.
                attacker.displayClientMessage(Component.literal(SpecialChild.isSpecial(attacker)
                        ? "The bottle fills, black and warm."
                        : "The bottle fills with something black that smells of sulphur.")
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
            case MONSTER -> {
                MonsterRace race = MonsterUtil.monsterRace(victim);
                MonsterKind kind = race == null ? null : race.getKind();
                // A monster race without a kind gives nothing.
                if (kind == null) return;
                if (glass) {
                    give(attacker, held, MonsterBloodItem.of(kind, 1));
                } else if (held.is(WaywardItems.MONSTER_BLOOD.get())
                        && MonsterBloodItem.kindOf(held) == kind) {
                    top(attacker, held);
                }
            }
            case NONE -> {}
        }
    }

    /** A bottle of the right blood already in hand: add one step, never past full. */
    private static void top(ServerPlayer attacker, ItemStack held) {
        // Uses the damage-based fill helpers for whichever bottle is held: fill 9 becomes 10 with
        // a sound, while fill 10 returns silently.
        int f = BloodBottleItem.fill(held);
        if (f >= BloodBottleItem.MAX_FILL) return;
        BloodBottleItem.setFill(held, f + 1);
        attacker.level().playSound(null, attacker.blockPosition(), SoundEvents.BOTTLE_FILL,
                SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /** Consume one glass bottle from the held stack (unless in creative) and seat the
     *  filled bottle, reusing the slot if the stack empties. */
    private static void give(ServerPlayer attacker, ItemStack glass, ItemStack filled) {
        // In creative the glass is kept, so the stack never empties and the filled bottle always
        // goes to the inventory.
        if (!attacker.getAbilities().instabuild) {
            glass.shrink(1);
        }
        // The last glass bottle is replaced in the main hand by the filled one, so the player
        // keeps the bottle in hand for the next hit.
        if (glass.isEmpty()) {
            attacker.setItemInHand(InteractionHand.MAIN_HAND, filled);
        } else if (!attacker.getInventory().add(filled)) {
            // A full inventory drops the filled bottle at the attacker's feet instead of losing
            // it.
            attacker.drop(filled, false);
        }
        // A louder, lower sound than top, marking a new bottle rather than one more step.
        attacker.level().playSound(null, attacker.blockPosition(), SoundEvents.BOTTLE_FILL,
                SoundSource.PLAYERS, 0.8F, 1.2F);
    }
}
