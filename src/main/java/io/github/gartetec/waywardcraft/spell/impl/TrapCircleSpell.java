/*
 * Either carves devil's or angel's traps into the arrows held in the offhand, or draws the chosen
 * trap block on the ground at the looked-at position. The constructor derives the spell's tags and
 * costs from the trap type, and `cast` uses the same type to pick the arrow item or the block. On
 * the ground, `place` is tried with radius 1 and then radius 0. Each attempt makes three passes
 * over its cells: terrain checks, then permission checks, then placement, so a failed attempt
 * leaves the world unchanged.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.supernaturalcore.spell.cost.HealthCost;
import io.github.gartetec.supernaturalcore.spell.cost.ItemCost;
import io.github.gartetec.supernaturalcore.spell.cost.SpellCost;
import io.github.gartetec.waywardcraft.magic.CircleType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

/**
 * Draws a trap circle on the ground the caster looks at: 3×3 if there is room,
 * otherwise a single block. With arrows in the offhand, devil's and angel's traps
 * are carved into up to 8 arrows instead.
 */
public class TrapCircleSpell extends Spell {
    /**
     * Fixed per instance; selects the tag, the item cost, the arrow item and the block drawn.
     */
    private final CircleType type;

    public TrapCircleSpell(CircleType type) {
        // The Celtic trap pays 20 energy plus 3 health. Every other type pays 20 energy plus one
        // item: glowstone dust for the angel's trap, an iron nugget for the fairy trap, and
        // redstone for any other type. Only the angel's trap is tagged Enochian; the rest are
        // tagged Latin.
        super(new Properties()
                .category(SpellCategory.BINDING)
                .alignment(SpellAlignment.NEGATIVE)
                .level(4)
                .tags(SpellTags.SIGIL,
                        SpellTags.NEUTRAL,
                        type == CircleType.ANGELS_TRAP ? SpellTags.ENOCHIAN : SpellTags.LATIN)
                .targeting(SpellTargeting.LOOK_POSITION)
                .range(8)
                .cooldown(60)
                .costs(type == CircleType.CELTIC_TRAP
                        ? new SpellCost[]{new EnergyCost(20), new HealthCost(3)}
                        : new SpellCost[]{new EnergyCost(20),
                                ItemCost.of(type == CircleType.ANGELS_TRAP ? Items.GLOWSTONE_DUST
                                        : type == CircleType.FAIRY_TRAP ? Items.IRON_NUGGET
                                                : Items.REDSTONE, 1)}));
        this.type = type;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        var caster = ctx.caster();
        // Null for a caster that is not a player; such casts skip the arrow branch and always draw
        // on the ground.
        var casterPlayer = ctx.casterPlayer();

        // Arrows in the offhand take the trap instead of the ground.
        // Celtic and fairy traps have no arrow form.
        if (casterPlayer != null) {
            var offhand = caster.getOffhandItem();
            if (offhand.is(Items.ARROW) && type != CircleType.CELTIC_TRAP && type != CircleType.FAIRY_TRAP) {
                // Carves at most 8 from the offhand stack, which is shrunk in place: 20 arrows
                // leave 12 and give 8 carved arrows, while 5 arrows are all carved and empty the
                // hand.
                int carved = Math.min(8, offhand.getCount());
                offhand.shrink(carved);
                var arrows = new net.minecraft.world.item.ItemStack(
                        type == CircleType.ANGELS_TRAP
                                ? io.github.gartetec.waywardcraft.registry.WaywardItems.ANGEL_TRAPPED_ARROW.get()
                                : io.github.gartetec.waywardcraft.registry.WaywardItems.TRAPPED_ARROW.get(),
                        carved);
                // When the inventory doesn't accept the new stack, it is dropped into the world
                // rather than discarded.
                if (!casterPlayer.getInventory().add(arrows)) {
                    casterPlayer.drop(arrows, false);
                }
                ctx.message(Component.literal("You carve the trap into " + carved + " arrow(s)."));
                return SpellResult.SUCCESS;
            }
        }

        var level = ctx.level();
        // Floors the continuous look position to the block that contains it.
        var center = net.minecraft.core.BlockPos.containing(ctx.targetPos());
        // Any type not named here falls through to the devil's trap block.
        var circle = (type == CircleType.ANGELS_TRAP ? io.github.gartetec.waywardcraft.registry.WaywardBlocks.ANGELS_TRAP
                : type == CircleType.CELTIC_TRAP ? io.github.gartetec.waywardcraft.registry.WaywardBlocks.CELTIC_TRAP
                : type == CircleType.FAIRY_TRAP ? io.github.gartetec.waywardcraft.registry.WaywardBlocks.FAIRY_TRAP
                : io.github.gartetec.waywardcraft.registry.WaywardBlocks.DEVILS_TRAP)
                .get().defaultBlockState();

        // Try a 3×3 circle first, then a single block. Every block needs replaceable
        // space on solid ground, and the caster must be allowed to build there.
        if (!place(level, center, circle, 1, ctx.caster())
                && !place(level, center, circle, 0, ctx.caster())) {
            // Reached only when both radius 1 (nine cells) and radius 0 (the centre alone) failed.
            // Because `place` changes nothing on failure, the single-block attempt starts from an
            // untouched world.
            ctx.message(Component.literal("There is no clear ground to draw on."));
            return SpellResult.FAILED;
        }
        ctx.message(Component.literal("The sigil is drawn."));
        return SpellResult.SUCCESS;
    }

    /** All-or-nothing check-then-place; false (and nothing placed) if any cell fails either test. */
    private static boolean place(net.minecraft.server.level.ServerLevel level,
                                 net.minecraft.core.BlockPos center,
                                 net.minecraft.world.level.block.state.BlockState state, int radius,
                                 net.minecraft.world.entity.Entity caster) {
        // Terrain pass: each cell must be replaceable, and the block under it must have a sturdy
        // top face. With radius 1, dx and dz each run from -1 to 1, giving 9 cells.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                var pos = center.offset(dx, 0, dz);
                if (!level.getBlockState(pos).canBeReplaced()
                        || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(),
                                net.minecraft.core.Direction.UP)) {
                    return false;
                }
            }
        }
        // Runs only after every cell has passed the terrain checks, so a single denied cell ends
        // the attempt before anything is placed.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!io.github.gartetec.waywardcraft.world.BlockPermission.mayPlace(level,
                        center.offset(dx, 0, dz), caster)) {
                    return false;
                }
            }
        }
        // Reached only when every cell passed both passes. Placement goes through
        // `BlockPermission.place` for each cell, not through a direct level write.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                io.github.gartetec.waywardcraft.world.BlockPermission.place(level,
                        center.offset(dx, 0, dz), state, caster);
            }
        }
        return true;
    }
}
