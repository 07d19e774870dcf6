package io.github.gartetec.waywardcraft.races.magic;

import io.github.gartetec.akosevilskilltree.XpMath;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.network.S2CTattooPickPayload;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Anti-Demon Tattoo: costs XP levels and black dye, lets the player pick a body part (not the
 *  heart) to ink, and marks them as tattooed. Hunters can also be given one free tattoo at a
 *  random spot ({@link #ensureHunterTattoo}). */
public class AntiDemonTattooAbility extends SupernaturalAbility {

    /**
     * The flag read by isTattooed. Clearing it lets the ability be used again.
     */
    public static final String TAG_KEY = "waywardcraft:anti_demon_tattoo";
    /**
     * This holds the BodyPart ordinal, so reordering BodyPart moves existing tattoos onto a
     * different part.
     */
    public static final String PART_KEY = "waywardcraft:anti_demon_tattoo_part";

    /** Set on a hunter once they've been given their one tattoo. */
    private static final String HUNTER_KEY = "waywardcraft:hunter_tattoo_given";

    /** XP levels spent on the tattoo. */
    private static final int LEVEL_COST = 30;

    /** Black dye consumed per tattoo. */
    private static final int DYE_COST = 5;

    @Override
    public Category getCategory() {
        return Category.SPECIAL;
    }

    @Override
    public int getModes(SupernaturalAbilityInstance instance) {
        return 1;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        // There is only one tattoo per entity, so once tattooed the ability stays unusable until
        // ruin() clears it.
        return !isTattooed(user) && !instance.isOnCooldown(0);
    }

    @Override
    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players qualify, because the pick screen goes out by packet and the costs
        // come from a player's inventory.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        if (isTattooed(player)) return;
        // These checks only fail early. Nothing is spent here; choose() spends the costs.
        if (!XpMath.canAfford(player, LEVEL_COST)) {
            player.sendSystemMessage(Component.literal(
                    "You need " + XpMath.describe(LEVEL_COST) + " for the Anti-Demon Tattoo."));
            return;
        }
        if (countDye(player) < DYE_COST) {
            player.sendSystemMessage(Component.literal(
                    "You need " + DYE_COST + " black dye for the Anti-Demon Tattoo."));
            return;
        }
        // Ask where to ink it; the pick packet applies it (and spends the costs) in choose().
        PacketDistributor.sendToPlayer(player, new S2CTattooPickPayload());
        // The cooldown starts when the screen is sent, not when the ink is applied, so repeated
        // presses can't flood screens.
        instance.setCooldown(mode, 20);
    }

    /** Server-side: {@code player} picked {@code part} from the ink-spot screen. {@code null}
     *  means they refused — nothing is spent. Re-checks the costs before applying. */
    public static void choose(ServerPlayer player, @Nullable BodyPart part) {
        if (part == null || part == BodyPart.HEART) return;   // refused, or a heart (not tattooable)
        // choose() is reached from a client packet, so every check from onPressed is repeated
        // here.
        if (isTattooed(player)) return;
        // Refuse if the ability isn't granted.
        if (AbilityAPI.getAbilitiesFrom(player).getAbility(WaywardAbilities.ANTI_DEMON_TATTOO.get()).isEmpty()) return;
        // A destroyed part can't carry the tattoo. The true flag shows this message on the action
        // bar.
        if (BodyParts.destroyed(player, part)) {
            player.displayClientMessage(Component
                    .literal("There's nothing left there to ink.").withStyle(ChatFormatting.RED), true);
            return;
        }
        // XP or dye may have changed while the screen was open.
        if (!XpMath.canAfford(player, LEVEL_COST) || countDye(player) < DYE_COST) {
            player.sendSystemMessage(Component.literal(
                    "You need " + XpMath.describe(LEVEL_COST) + " and " + DYE_COST + " black dye for the Anti-Demon Tattoo."));
            return;
        }
        // Costs are taken only after every check passes, so a refusal never spends anything.
        XpMath.take(player, LEVEL_COST);
        consumeDye(player, DYE_COST);
        apply(player, part);
        player.sendSystemMessage(Component.literal(
                "You brand your " + part.displayName().toLowerCase() + " with the Anti-Demon Tattoo. Demons cannot possess you."));
    }

    /** Marks {@code entity} as tattooed on {@code part} and resyncs its body parts. */
    public static void apply(LivingEntity entity, BodyPart part) {
        entity.getPersistentData().putBoolean(TAG_KEY, true);
        entity.getPersistentData().putInt(PART_KEY, part.ordinal());
        BodyParts.resync(entity);
    }

    /** Removes the tattoo and tells a player that it is ruined. */
    public static void ruin(LivingEntity entity) {
        // HUNTER_KEY is left in place, so ensureHunterTattoo won't re-ink a hunter whose tattoo
        // was ruined.
        entity.getPersistentData().remove(TAG_KEY);
        entity.getPersistentData().remove(PART_KEY);
        if (entity instanceof ServerPlayer p) {
            p.displayClientMessage(Component.literal("Your Anti-Demon Tattoo is ruined.")
                    .withStyle(ChatFormatting.DARK_RED), false);
        }
        BodyParts.resync(entity);
    }

    /** The body part this entity is tattooed on (torso if unknown), or {@code null} if not tattooed. */
    @Nullable
    public static BodyPart tattooPart(LivingEntity entity) {
        if (!isTattooed(entity)) return null;
        CompoundTag pd = entity.getPersistentData();
        // If PART_KEY is missing or byOrdinal yields null, the tattoo counts as being on the
        // torso.
        BodyPart p = pd.contains(PART_KEY) ? BodyPart.byOrdinal(pd.getInt(PART_KEY)) : null;
        return p == null ? BodyPart.TORSO : p;
    }

    /** Spots a hunter's tattoo can land on; the torso is twice as likely as any limb. */
    private static final BodyPart[] HUNTER_SPOTS = {
            BodyPart.TORSO, BodyPart.TORSO, BodyPart.RIGHT_ARM, BodyPart.LEFT_ARM,
            BodyPart.RIGHT_LEG, BodyPart.LEFT_LEG,
    };

    /** If {@code hunter} hasn't been inked yet, ink them once at a random spot. */
    public static void ensureHunterTattoo(LivingEntity hunter) {
        CompoundTag pd = hunter.getPersistentData();
        // The flag is set before apply and only checked here, so each hunter gets at most one free
        // tattoo.
        if (pd.getBoolean(HUNTER_KEY)) return;
        pd.putBoolean(HUNTER_KEY, true);
        // The torso has a 2-in-6 chance and each limb 1 in 6. The heart is never chosen.
        apply(hunter, HUNTER_SPOTS[hunter.getRandom().nextInt(HUNTER_SPOTS.length)]);
    }

    public static boolean isTattooed(LivingEntity entity) {
        // Accepts null, and an entity without the key reads as false.
        return entity != null && entity.getPersistentData().getBoolean(TAG_KEY);
    }

    // --- dye bookkeeping ---

    private static int countDye(ServerPlayer player) {
        int count = 0;
        // Only the main inventory is counted; armour and offhand slots are not. consumeDye walks
        // the same list.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(Items.BLACK_DYE)) count += stack.getCount();
        }
        return count;
    }

    private static void consumeDye(ServerPlayer player, int amount) {
        // This takes dye from the earliest slots first. Callers check countDye first, so amount
        // reaches zero before the loop ends.
        for (int i = 0; i < player.getInventory().items.size() && amount > 0; i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (!stack.is(Items.BLACK_DYE)) continue;
            int take = Math.min(amount, stack.getCount());
            stack.shrink(take);
            amount -= take;
        }
    }
}
