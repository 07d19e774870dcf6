package io.github.gartetec.waywardcraft.flesh;

import com.mojang.authlib.GameProfile;

import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBodyInteraction;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Reading and building the flesh-forms: the {@code waywardcraft:skull} (a one-part flesh-form),
 * the nose item, and the collapsed {@code waywardcraft:remains_item}.
 * <p>
 * Pose is stored as a list of {@link FleshPart}s, one per part, while the
 * {@link RemainsComponent} rides on the head part.
 */
public final class FleshItems {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private FleshItems() {
    }

    /**
     * The entity types whose heads carry a nose.
     */
    public static final TagKey<EntityType<?>> HAS_NOSE = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "has_nose"));

    /**
     * One part as read off an item: its slot, its source, the death mask it carries and the
     * nose flag.
     */
    public record Loose(BodyPart part, LimbSource source, @Nullable RemainsComponent death, boolean noseless) {
        /**
         * The flesh part placed at the given world-space joint with the given world orientation;
         * only a head keeps {@link #death}.
         */
        public FleshPart at(Vector3f joint, Quaternionf turn) {
            // Only a head carries the death mask; every other part is placed with none, even if
            // the item had one.
            return FleshPart.oriented(part, source, joint, turn,
                    part == BodyPart.HEAD ? death : null, noseless);
        }

        /**
         * The death mask read off the item, if any.
         */
        @Nullable
        public RemainsComponent death() {
            return death;
        }
    }

    /**
     * The item a part is carried as: a skull for the head, a bare limb item otherwise.
     */
    public static ItemStack itemFor(FleshPart p) {
        // Only the head keeps its death mask and nose flag, because only a skull stores them; a
        // bare limb item keeps just slot and source.
        return p.part() == BodyPart.HEAD
                ? skull(p.source(), p.death(), p.noseless())
                : LimbItem.of(p.part(), p.source());
    }

    /**
     * The head part as a skull: the head {@link LimbComponent}, the {@link RemainsComponent}
     * when it names someone, and the {@link WaywardComponents#NOSELESS} flag.
     */
    public static ItemStack skull(LimbSource src, @Nullable RemainsComponent death, boolean noseless) {
        ItemStack stack = new ItemStack(WaywardItems.SKULL.get());
        stack.set(WaywardComponents.LIMB.get(), new LimbComponent(BodyPart.HEAD, src));
        // A mask that names no one is left off, so the skull carries no REMAINS component at all.
        if (death != null && death.isSomeone()) {
            stack.set(WaywardComponents.REMAINS.get(), death);
        }
        // The flag is written only when true; partOf reads a missing flag as false, so both cases
        // round-trip.
        if (noseless) {
            stack.set(WaywardComponents.NOSELESS.get(), true);
        }
        return stack;
    }

    /**
     * The nose item ({@link WaywardItems#VILLAGER_NOSE}), carrying its donor.
     */
    public static ItemStack nose(LimbSource src) {
        ItemStack stack = new ItemStack(WaywardItems.VILLAGER_NOSE.get());
        stack.set(WaywardComponents.LIMB.get(), new LimbComponent(BodyPart.HEAD, src));
        return stack;
    }

    /**
     * True for the nose item.
     */
    public static boolean isNose(ItemStack stack) {
        return stack.is(WaywardItems.VILLAGER_NOSE.get());
    }

    /**
     * Whether the source's entity type is tagged {@link #HAS_NOSE}.
     */
    public static boolean hasNose(LimbSource src) {
        EntityType<?> type = src.type();
        return type != null && type.is(HAS_NOSE);
    }

    /**
     * Resolve a held stack into the part it carries; null for anything that isn't part of a Flesh.
     * A heart is read as the torso.
     */
    @Nullable
    public static Loose partOf(ItemStack stack) {
        // The nose item also carries a HEAD limb component, so it must be turned away here or it
        // would read as a head.
        if (stack.isEmpty() || isNose(stack)) {
            return null;
        }
        LimbComponent carried = LimbItem.limb(stack);
        if (carried != null) {
            // A heart fills the torso slot.
            BodyPart part = carried.part() == BodyPart.HEART ? BodyPart.TORSO : carried.part();
            return new Loose(part, carried.source(),
                    stack.get(WaywardComponents.REMAINS.get()),
                    Boolean.TRUE.equals(stack.get(WaywardComponents.NOSELESS.get())));
        }
        // A stack with no limb component can still be a head by other means; it then carries no
        // death mask and keeps its nose.
        LimbSource head = RemainsBodyInteraction.fromHead(stack);
        return head == null ? null : new Loose(BodyPart.HEAD, head, null, false);
    }

    /**
     * Bind the parts (normalized) and the non-empty belongings into a {@code remains_item}.
     */
    public static ItemStack remains(List<FleshPart> parts, List<ItemStack> belongings) {
        ItemStack stack = new ItemStack(WaywardItems.REMAINS_ITEM.get());
        stack.set(WaywardComponents.ARRANGEMENT.get(), normalized(parts));
        // Empty stacks are dropped; with nothing left, no container component is written at all.
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack s : belongings) {
            if (!s.isEmpty()) {
                kept.add(s);
            }
        }
        if (!kept.isEmpty()) {
            stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(kept));
        }
        return stack;
    }

    /**
     * Parts turned so the body heads north, then moved so their bounds are centred on the
     * origin in x and z with the bottom at y = 0.
     */
    public static List<FleshPart> normalized(List<FleshPart> parts) {
        // An empty list is returned as is, because bounds would be null below.
        if (parts.isEmpty()) {
            return parts;
        }
        Direction heading = FleshLayout.heading(parts);
        AABB b = FleshLayout.bounds(parts);
        // The turn pivots on the bounds' x/z centre at floor height, so the body turns in place.
        Vector3f centre = new Vector3f((float) b.getCenter().x, (float) b.minY, (float) b.getCenter().z);
        List<FleshPart> out = heading == null ? parts
                : FleshLayout.turned(parts, centre,
                Math.floorMod(Direction.NORTH.get2DDataValue() - heading.get2DDataValue(), 4));
        // Bounds are taken again after the turn so the shift uses the turned extents; afterwards
        // minY is 0 and the x/z centre is 0.
        AABB nb = FleshLayout.bounds(out);
        return FleshLayout.moved(out, (float) -nb.getCenter().x, (float) -nb.minY, (float) -nb.getCenter().z);
    }

    /**
     * The saved arrangement: {@link WaywardComponents#ARRANGEMENT} if present, else a lying body
     * built from {@link WaywardComponents#REMAINS_BODY}, else a whole body of the
     * {@link RemainsComponent}'s owner, else an empty list.
     */
    public static List<FleshPart> arrangement(ItemStack stack) {
        // A stored but empty arrangement falls through to the older components.
        List<FleshPart> parts = stack.get(WaywardComponents.ARRANGEMENT.get());
        if (parts != null && !parts.isEmpty()) {
            return parts;
        }
        RemainsBody body = stack.getOrDefault(WaywardComponents.REMAINS_BODY.get(),
                RemainsBody.EMPTY);
        // The REMAINS component also supplies the head's death mask when a stored body is used.
        RemainsComponent legacy = stack.get(WaywardComponents.REMAINS.get());
        if (body.isEmpty()) {
            if (legacy == null || !legacy.isSomeone()) {
                return List.of();
            }
            // No body stored: its owner's whole body, lying with the head north.
            return normalized(FleshLayout.lying(
                    RemainsBody.whole(LimbSource.ofProfile(new GameProfile(legacy.ownerUuid(), ""),
                            Optional.empty())), Direction.NORTH, legacy, false));
        }
        return normalized(FleshLayout.lying(body, Direction.NORTH, legacy, false));
    }

    /**
     * The non-empty items held in the stack's container component.
     */
    public static List<ItemStack> belongings(ItemStack stack) {
        ItemContainerContents c = stack.get(DataComponents.CONTAINER);
        if (c == null) {
            return List.of();
        }
        List<ItemStack> out = new ArrayList<>();
        // Empty slots are left out.
        c.nonEmptyItemsCopy().forEach(out::add);
        return out;
    }

    // --- derived legacy shapes -----------------------------------------------------------

    /**
     * The parts flattened to one source per slot, the first part of each slot winning.
     */
    public static RemainsBody bodyOf(List<FleshPart> parts) {
        RemainsBody body = RemainsBody.EMPTY;
        for (FleshPart p : parts) {
            // A later part in a slot that is already filled is ignored.
            if (!body.has(p.part())) {
                body = body.with(p.part(), p.source());
            }
        }
        return body;
    }

    /**
     * The head's death mask in a part list, if any.
     */
    @Nullable
    public static RemainsComponent deathOf(List<FleshPart> parts) {
        for (FleshPart p : parts) {
            // The first head with a mask naming someone wins; masks that name no one are skipped.
            if (p.part() == BodyPart.HEAD && p.death() != null && p.death().isSomeone()) {
                return p.death();
            }
        }
        return null;
    }

    /**
     * The death of a corpse: a skull's own remains, else a {@code remains_item}'s head; null for anything else.
     */
    @Nullable
    public static RemainsComponent deathOf(ItemStack stack) {
        // As with skull(), a mask that names no one counts as none.
        if (stack.is(WaywardItems.SKULL.get())) {
            RemainsComponent c = stack.get(WaywardComponents.REMAINS.get());
            return c != null && c.isSomeone() ? c : null;
        }
        if (stack.is(WaywardItems.REMAINS_ITEM.get())) {
            // Goes through arrangement, so the REMAINS_BODY and REMAINS fallbacks also apply.
            return deathOf(arrangement(stack));
        }
        return null;
    }

    // --- blade reading -------------------------------------------------------------------

    /**
     * True for swords and axes, or any item whose id or name reads like a blade.
     */
    public static boolean isBlade(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)) {
            return true;
        }
        // Both the registry path and the shown name are checked, so a renamed item can count as a
        // blade.
        return bladeName(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())
                || bladeName(stack.getHoverName().getString());
    }

    private static boolean bladeName(String s) {
        // Locale.ROOT keeps the match independent of the default locale.
        String n = s.toLowerCase(Locale.ROOT);
        // "pickaxe" contains "axe", so it is excluded; e.g. "stone_axe" matches but
        // "diamond_pickaxe" does not, unless it also contains "sword" or "blade".
        return n.contains("sword") || n.contains("blade") || (n.contains("axe") && !n.contains("pickaxe"));
    }
}
