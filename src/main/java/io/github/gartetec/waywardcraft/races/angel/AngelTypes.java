/*
 * Runs the server-side gameplay for Rit Zien and Arch Angel players, with state kept in each
 * player's persistent data plus a server-wide seat registry. init must run first, because the two
 * event handlers below receive nothing until the class is on the NeoForge bus. awakenRitZien sets
 * the flags and the skill point and then swaps an angel's race to Rit Zien. Once a second, the
 * tick handler strips the three Rit Zien attribute modifiers, re-applies that swap while the flag
 * is set, and forces the point to match the flag. Right-clicking as an Arch Angel with a glass
 * bottle and a blade in the offhand costs 3 health and yields blood of the player's seated type,
 * and a type is assigned first if the player has none.
 */
package io.github.gartetec.waywardcraft.races.angel;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.item.ArchAngelBloodItem;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Rit Zien and Arch Angel gameplay: awakening, blood crafting, and keeping the
 * Rit Zien flag, race and skill point in sync on the server.
 */
public final class AngelTypes {
    /** Persistent flag - set once a character has awakened as Rit Zien. */
    public static final String KEY_RIT_ZIEN = "waywardcraft:rit_zien";
    /** Set once the Rit Zien roll is over. */
    public static final String KEY_RIT_ZIEN_ROLLED = "waywardcraft:rit_zien_rolled";
    public static final String KEY_RIT_ZIEN_EDGE = "waywardcraft:rit_zien_edge";
    /**
     * Stores an ArchAngelType id string; a missing or unknown value reads as no type in typeOf.
     */
    public static final String KEY_ARCH_TYPE = "waywardcraft:archangel_type";

    private AngelTypes() {
    }

    /** Skill currency of the Rit Zien. */
    public static final ResourceLocation CUR_RIT_ZIEN =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "rit_zien");

    /**
     * Ids of the three attribute modifiers that the tick handler looks up and removes by id.
     */
    private static final ResourceLocation RZ_GRACE =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "rit_zien_grace");
    private static final ResourceLocation RZ_ATTACK =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "rit_zien_attack");
    private static final ResourceLocation RZ_HEALTH =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "rit_zien_health");

    public static void init() {
        NeoForge.EVENT_BUS.register(AngelTypes.class);
    }

    /**
     * The flag alone is enough, so this stays true even if the race was later changed; a player
     * with no race and no flag gives false through orElse.
     */
    public static boolean isRitZien(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(KEY_RIT_ZIEN)
                || RaceAPI.getRaceFrom(entity).getRace()
                        .map(i -> i.getRace() == WaywardRaces.RIT_ZIEN.get())
                        .orElse(false);
    }

    /**
     * The flag is written before the race swap, so a player who is not currently an angel is still
     * turned into a Rit Zien later by the tick handler.
     */
    public static void awakenRitZien(ServerPlayer player) {
        // The once-ever roll is over - this path can only produce a Rit Zien.
        player.getPersistentData().putBoolean(KEY_RIT_ZIEN_ROLLED, true);
        player.getPersistentData().putBoolean(KEY_RIT_ZIEN, true);
        // Grants the single point now rather than waiting up to a second for onPlayerTick to
        // enforce it.
        SpecialChild.setCurrency(player, CUR_RIT_ZIEN, 1);
        WaywardAdvancements.award(player, "rit_zien");
        WaywardDebug.log(WaywardDebug.SPECIES, "{} awakened as a Rit Zien", player.getName().getString());
        becomeRitZien(player);
    }

    /** Swaps the base angel race for Rit Zien (no-op if already present). */
    private static void becomeRitZien(ServerPlayer player) {
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace().map(i -> i.getRace()).orElse(null);
        // Only an exact ANGEL race is replaced; any other race, or none (null), is left unchanged.
        if (race == WaywardRaces.ANGEL.get()) {
            RaceAPI.getRaceFrom(player).setRace(WaywardRaces.RIT_ZIEN.get(), false);
        }
    }

    // ---- Arch Angels: four fixed types, each seated by at most one angel ----

    /** This entity's Arch Angel type, or null if it has none. */
    @Nullable
    public static ArchAngelType typeOf(LivingEntity entity) {
        // getString returns an empty string for a missing key, which maps to null here.
        String id = entity.getPersistentData().getString(KEY_ARCH_TYPE);
        return id.isEmpty() ? null : ArchAngelType.byId(id);
    }

    /** Gives this player an Arch Angel type if they have none yet. */
    public static void onBecameArchAngel(ServerPlayer player) {
        // Keeps an existing type, so the naming message is sent only on the first assignment.
        if (typeOf(player) != null) {
            return;
        }
        // The registry returns the seat this UUID already holds, or a random free one; if all four
        // are taken, it returns a random type that is shared without being re-seated. Example:
        // with PRIDEFUL and WISDOM held, nextInt(2) picks from THE_SWORD and THE_TRICKSTER.
        ArchAngelType type = ArchAngelRegistry.get(player.server)
                .assign(player.getUUID(), player.getRandom());
        // Storing the id on the player lets later typeOf calls answer without touching the
        // registry.
        player.getPersistentData().putString(KEY_ARCH_TYPE, type.id());
        player.sendSystemMessage(Component.literal(
                "Heaven names you. You are " + type.title() + ".").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        WaywardDebug.log(WaywardDebug.SPECIES, "{} seated as arch angel {}",
                player.getName().getString(), type);
    }

    public static ItemStack bloodFor(ArchAngelType type) {
        // The switch covers all four constants, and each call builds a new stack of one item.
        return new ItemStack(switch (type) {
            case PRIDEFUL -> WaywardItems.ARCHANGEL_BLOOD_PRIDEFUL.get();
            case THE_SWORD -> WaywardItems.ARCHANGEL_BLOOD_THE_SWORD.get();
            case THE_TRICKSTER -> WaywardItems.ARCHANGEL_BLOOD_THE_TRICKSTER.get();
            case WISDOM -> WaywardItems.ARCHANGEL_BLOOD_WISDOM.get();
        });
    }

    /** Blade + glass bottle + 3 HP = a fresh blood of that angel's type. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Client-side events and off-hand events pass through untouched, and the main-hand stack
        // must be a glass bottle.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !event.getItemStack().is(Items.GLASS_BOTTLE)) {
            return;
        }
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A null race (no race set) also fails this check.
        if (race != WaywardRaces.ARCH_ANGEL.get()) {
            return;
        }
        ItemStack off = player.getOffhandItem();
        // instanceof also accepts subclasses of these three item classes.
        if (!(off.getItem() instanceof SwordItem) && !(off.getItem() instanceof AxeItem)
                && !(off.getItem() instanceof TridentItem)) {
            return;
        }
        ArchAngelType type = typeOf(player);
        if (type == null) {
            // Arch Angels without a type get one here, and the value is read back afterwards; if
            // it is still null, the click ends with no health or bottle spent.
            onBecameArchAngel(player);
            type = typeOf(player);
            if (type == null) {
                return;
            }
        }
        // The 3.0F damage (one and a half hearts) is taken before the bottle is consumed and the
        // blood is handed out.
        player.hurt(player.damageSources().generic(), 3.0F);
        event.getItemStack().shrink(1);
        ItemStack blood = bloodFor(type);
        // If the stack does not fit in the inventory, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(blood)) {
            player.drop(blood, false);
        }
        // Cancelling with SUCCESS keeps the bottle's normal use from also running on this click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Removes the Rit Zien attribute bonuses and keeps race and point in sync (server side). */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Running every 20th tick means once a second at the normal tick rate, on the server only.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        // With on set to false, toggle only removes a modifier that is present, so any leftover
        // Rit Zien bonus is gone within a second and the amounts are not used.
        toggle(player, SupernaturalAttributes.MAX_GRACE, RZ_GRACE, 50D, false);
        toggle(player, Attributes.ATTACK_DAMAGE, RZ_ATTACK, 2D, false);
        toggle(player, Attributes.MAX_HEALTH, RZ_HEALTH, 4D, false);
        // Re-assert Rit Zien if the race was set back to angel.
        if (player.getPersistentData().getBoolean(KEY_RIT_ZIEN)) {
            becomeRitZien(player);
        }
        // The Rit Zien owns exactly one point when flagged, none otherwise.
        int want = player.getPersistentData().getBoolean(KEY_RIT_ZIEN) ? 1 : 0;
        // Writes only on a mismatch. Example: a flagged player at 0 points is set to 1, and an
        // unflagged player holding 1 is set back to 0.
        if (SkillAPI.getPoints(player, CUR_RIT_ZIEN) != want) {
            SpecialChild.setCurrency(player, CUR_RIT_ZIEN, want);
        }
    }

    /**
     * Adds a transient ADD_VALUE modifier when on is true and it is absent, and removes it when on
     * is false and it is present. An entity without the attribute is skipped.
     */
    private static void toggle(LivingEntity entity, Holder<Attribute> attr,
                               ResourceLocation id, double amount, boolean on) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) {
            return;
        }
        if (on && !inst.hasModifier(id)) {
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else if (!on && inst.hasModifier(id)) {
            inst.removeModifier(id);
        }
    }
}
