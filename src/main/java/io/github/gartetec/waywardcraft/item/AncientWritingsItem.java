package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Ancient writings. Each piece belongs to a {@link MagicSchool}; reading one
 * shows a page of that school, marks the player as having read the writings
 * and uses up the piece (outside creative).
 */
public class AncientWritingsItem extends Item {

    /** Marker on a player for having read the writings. */
    public static final String READ_KEY = "waywardcraft:read_writings";
    /** The school this piece belongs to. */
    private static final String SCHOOL_TAG = "waywardcraft:school";
    /** Older tag; a piece carrying it without a school counts as the human school. */
    private static final String OLD_SPELL_TAG = "waywardcraft:spell";

    public AncientWritingsItem(Properties properties) {
        // One piece per stack, so the school set by a roll in use or inventoryTick belongs to a
        // single piece.
        super(properties.stacksTo(1));
    }

    public static boolean hasRead(Player player) {
        // A player who never read has no such key, and getBoolean reads a missing key as false.
        return player.getPersistentData().getBoolean(READ_KEY);
    }

    /** The per-spell read marker id. */
    public static ResourceLocation readCurrency(ResourceLocation spell) {
        // Only the path of the spell is kept, so waywardcraft:fireball gives
        // waywardcraft:read_fireball. Two spells that share a path under different namespaces
        // share one marker.
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", "read_" + spell.getPath());
    }

    /** Which school this piece belongs to, or null if none is set. */
    @Nullable
    public static MagicSchool schoolOf(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        // copyTag gives a copy, so reading here never changes the stack's data.
        CompoundTag tag = cd.copyTag();
        // If both tags are present, the school tag wins over the old spell tag.
        if (tag.contains(SCHOOL_TAG)) {
            return MagicSchool.byId(tag.getString(SCHOOL_TAG));
        }
        if (tag.contains(OLD_SPELL_TAG)) {
            // old tag without a school tag → treat as human arcana
            return MagicSchool.HUMAN;
        }
        return null;
    }

    public static void setSchool(ItemStack stack, MagicSchool school) {
        CustomData cd = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // update returns a new CustomData, which must be set back on the stack. Removing the old
        // tag leaves the school tag as the only source from here on.
        stack.set(DataComponents.CUSTOM_DATA, cd.update(tag -> {
            tag.remove(OLD_SPELL_TAG);
            tag.putString(SCHOOL_TAG, school.id());
        }));
    }

    public static MagicSchool randomSchool(RandomSource random) {
        // human 40%, enochian, demonic and fairy 20% each
        int r = random.nextInt(10);
        if (r < 4) return MagicSchool.HUMAN;
        if (r < 6) return MagicSchool.ENOCHIAN;
        if (r < 8) return MagicSchool.DEMONIC;
        return MagicSchool.FAIRY;
    }

    /**
     * A non-null school is always used as given; null rolls one.
     */
    public static ItemStack withRandomSchool(RandomSource random, @Nullable MagicSchool only) {
        ItemStack stack = new ItemStack(WaywardItems.ANCIENT_WRITINGS.get());
        setSchool(stack, only != null ? only : randomSchool(random));
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Rolls only on the server, so the client never picks a school of its own.
        if (level.isClientSide()) return;
        // Writings without a school tag get one now.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // This tests the school tag itself, not schoolOf. A piece with only the old tag is
        // rewritten to an explicit human school, and the old tag is dropped.
        if (cd == null || !cd.contains(SCHOOL_TAG)) {
            setSchool(stack, schoolOf(stack) != null ? schoolOf(stack) : randomSchool(level.getRandom()));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success. The roll, the marker and the consumption happen on the
        // server.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        MagicSchool school = schoolOf(stack);
        if (school == null) {
            // no school yet; roll one
            school = randomSchool(level.getRandom());
            // Stored before reading. In creative the piece is kept, so later reads show the same
            // school.
            setSchool(stack, school);
        }

        // Set on every read, including repeat reads.
        sp.getPersistentData().putBoolean(READ_KEY, true);
        level.playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.9F);
        sp.sendSystemMessage(school.readPage(sp));

        if (!sp.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(stack, false);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        MagicSchool school = schoolOf(stack);
        if (school != null) {
            tooltip.add(Component.literal(school.title()).withStyle(school.color()));
            tooltip.add(Component.literal("Eight pieces open the school.").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.literal("Faded: the words haven't settled yet.").withStyle(ChatFormatting.GRAY));
        }
    }
}
