/*
 * Handles the server side of the flesh editor: it opens the editor or the belongings menu, and
 * checks and carries out each edit the client asks for. handle first checks that the block is
 * loaded, holds a FleshBlockEntity and is within reach. Belongings skip the build permission
 * check; every other action needs it. Each action then builds a new part list from a copy of the
 * current one and passes it to FleshStructure.apply. Any result other than OK is reported through
 * FleshPlacement.refuse.
 */
package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.network.S2COpenFleshEditorPayload;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The server end of the flesh editor: opening it, and every edit the
 * client sends.
 * <p>
 * Each packet names one change; the range, the index and the player's
 * permission are checked here, and the result is built here before it
 * is applied to the structure.
 */
public final class FleshEditing {

    private FleshEditing() {}

    /**
     * Action codes sent by the client; handle's switch dispatches on them, and any other value
     * ends in the default branch, which does nothing.
     */
    public static final int SET_POSE = 0;
    public static final int TAKE = 1;
    public static final int ADD = 2;
    public static final int MOVE_ALL = 3;
    public static final int TURN_ALL = 4;
    public static final int BELONGINGS = 5;
    public static final int LAY_OUT = 6;
    public static final int BEND = 7;

    /** largest move along any one axis accepted in a single packet */
    private static final float MAX_STEP = 64f;

    /** Tells the client to open the editor for the structure at {@code master}. */
    public static void open(ServerPlayer player, BlockPos master) {
        PacketDistributor.sendToPlayer(player, new S2COpenFleshEditorPayload(master));
    }

    /**
     * Opens the menu of what the body was carrying, titled with the
     * torso's owner when there is one.
     */
    public static void openBelongings(ServerPlayer player, BlockPos master, FleshBlockEntity be) {
        // If several parts are torsos, the last one's owner names the menu; an empty name gives
        // the untitled key.
        String whose = "";
        for (FleshPart p : be.parts()) if (p.part() == BodyPart.TORSO) {
            whose = p.source().name();
        }
        Component title = whose.isEmpty()
                ? Component.translatable("container.waywardcraft.belongings")
                : Component.translatable("container.waywardcraft.belongings.of", whose);
        player.openMenu(new SimpleMenuProvider(
                (id, inv, viewer) -> new BelongingsMenu(id, inv, be.belongings()), title));
        // The null player means every nearby player hears the sound, the opener included.
        player.level().playSound(null, master, SoundEvents.BUNDLE_DROP_CONTENTS,
                SoundSource.BLOCKS, 0.6f, 0.8f);
    }

    /** refuses an edit that leaves fewer parts attached than before */
    private static boolean loosens(ServerPlayer player, List<FleshPart> before,
                                   List<FleshPart> after) {
        // Only a drop in the attached count refuses the edit; an equal or larger count passes.
        if (FleshLayout.attached(after) < FleshLayout.attached(before)) {
            player.displayClientMessage(Component.translatable(
                    "block.waywardcraft.flesh.too_loose").withStyle(ChatFormatting.GRAY), true);
            return true;
        }
        return false;
    }

    /** checks the request, builds the changed layout and applies it */
    public static void handle(ServerPlayer player, BlockPos master, int action, int index, float[] v) {
        // The squared distance from the block centre must be at most 100, so the player must be
        // within 10 blocks.
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(master)) return;
        if (!(level.getBlockEntity(master) instanceof FleshBlockEntity be)) return;
        if (player.distanceToSqr(Vec3.atCenterOf(master)) > 100) return;
        // Opening belongings comes before the permission check, so a player who may not build can
        // still look inside.
        if (action == BELONGINGS) {
            openBelongings(player, master, be);
            return;
        }
        if (!BlockPermission.mayPlace(level, master, player)) return;

        // The edit works on a copy, so be.parts() still holds the old layout for loosens to
        // compare against until apply runs.
        List<FleshPart> parts = new ArrayList<>(be.parts());
        // MOVE_ALL and TURN_ALL ignore the index; ADD uses it only to choose where the new part
        // goes.
        boolean valid = index >= 0 && index < parts.size();
        FleshStructure.Result r = FleshStructure.Result.OK;

        switch (action) {
            case SET_POSE -> {
                if (!valid) return;
                parts.set(index, parts.get(index).posedTo(v[0], v[1], v[2]));
                if (loosens(player, be.parts(), parts)) return;
                r = FleshStructure.apply(level, master, parts, player);
            }
            case TAKE -> {
                if (!valid) return;
                // a whole corpse wants a blade; a scattering of loose
                // parts does not
                if (be.isBody() && !FleshItems.isBlade(player.getMainHandItem())) {
                    player.displayClientMessage(Component.translatable(
                            "block.waywardcraft.flesh.needs_blade")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                // cut checks the torso and reports its own refusals, so this branch returns and
                // skips the shared refuse call below.
                FleshInteraction.cut(level, master, be, index, player);
                return;
            }
            case ADD -> {
                ItemStack hand = player.getMainHandItem();
                FleshItems.Loose loose = FleshItems.partOf(hand);
                if (loose == null) {
                    player.displayClientMessage(Component.translatable(
                            "block.waywardcraft.flesh.hold_a_part")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                FleshPart added;
                if (valid) {
                    // beside the part picked in the editor, turned the same way
                    FleshPart on = parts.get(index);
                    org.joml.Quaternionf turn = on.modelToWorld();
                    boolean left = on.part() == BodyPart.LEFT_ARM
                            || on.part() == BodyPart.LEFT_LEG;
                    // The offset is 4 units along the picked part's own x axis: plus for left
                    // limbs, minus otherwise. For example, an unturned left arm at (2, 10, 8)
                    // places the new part at (6, 10, 8).
                    Vector3f side = turn.transform(new Vector3f(left ? 4 : -4, 0, 0));
                    added = FleshPart.oriented(loose.part(), loose.source(),
                            new Vector3f(on.x(), on.y(), on.z()).add(side),
                            turn, loose.death(), loose.noseless());
                } else {
                    AABB b = FleshLayout.bounds(parts);
                    // With no parts, bounds is null and the part goes to (8, 0, 8); otherwise it
                    // goes to the centre of the top face of the current bounds.
                    Vector3f at = b == null ? new Vector3f(8, 0, 8)
                            : new Vector3f((float) b.getCenter().x, (float) b.maxY,
                                          (float) b.getCenter().z);
                    // on top of whatever is already there
                    added = loose.at(at, FleshLayout.basis(new Vector3f(0, 0, 1),
                            new Vector3f(0, -1, 0)));
                    // lift it so its bottom sits at that height
                    net.minecraft.world.phys.AABB ab = added.box();
                    // If the anchor height is 12 and the new box's bottom is at 10.5, the part is
                    // raised by 1.5.
                    added = added.moved(0, (float) (at.y - ab.minY), 0);
                }
                parts.add(added);
                r = FleshStructure.apply(level, master, parts, player);
                // The held part is used up only when the structure accepted it and the player is
                // not in creative mode.
                if (r == FleshStructure.Result.OK && !player.getAbilities().instabuild) {
                    hand.shrink(1);
                }
            }
            case MOVE_ALL -> {
                // If any axis exceeds 64, the whole move is refused rather than clamped.
                if (Math.abs(v[0]) > MAX_STEP || Math.abs(v[1]) > MAX_STEP
                        || Math.abs(v[2]) > MAX_STEP) return;
                r = FleshStructure.apply(level, master,
                        FleshLayout.moved(parts, v[0], v[1], v[2]), player);
            }
            case TURN_ALL -> {
                AABB b = FleshLayout.bounds(parts);
                if (b == null) return;
                // Turning about the centre of the bounds keeps the structure roughly in place
                // instead of swinging it about the block origin.
                Vector3f centre = new Vector3f((float) b.getCenter().x, (float) b.getCenter().y,
                        (float) b.getCenter().z);
                // v holds degrees: v[1] is the turn about Y, v[0] about X and v[2] about Z,
                // applied in YXZ order.
                org.joml.Quaternionf q = new org.joml.Quaternionf().rotationYXZ(
                        (float) Math.toRadians(v[1]), (float) Math.toRadians(v[0]),
                        (float) Math.toRadians(v[2]));
                List<FleshPart> turned = new ArrayList<>(parts.size());
                for (FleshPart p : parts) turned.add(p.rotatedAbout(centre, q));
                r = FleshStructure.apply(level, master, turned, player);
            }
            case LAY_OUT -> {
                // Laying out rebuilds a whole body, so a loose scattering of parts is ignored.
                if (!be.isBody()) return;
                java.util.Map<BodyPart, FleshPart> firsts = BodyShape.mains(parts);
                // When the parts give no heading, the body is laid facing north.
                Direction direction = FleshLayout.heading(parts);
                List<FleshPart> laid = FleshLayout.lying(FleshItems.bodyOf(parts),
                        direction == null ? Direction.NORTH : direction,
                        FleshItems.deathOf(parts),
                        firsts.containsKey(BodyPart.HEAD)
                                && firsts.get(BodyPart.HEAD).noseless());
                r = FleshStructure.apply(level, master, BodyShape.of(parts).placedOn(laid), player);
            }
            case BEND -> {
                // The angle is limited to 90 degrees either way. v[0] is rounded to pick the axis:
                // 0 is X, 1 is Y, and any other value is Z. For example, 0.6 rounds to 1 and bends
                // about Y.
                if (!valid || Math.abs(v[1]) > 90) return;
                int axis = Math.round(v[0]);
                float rad = (float) Math.toRadians(v[1]);
                org.joml.Quaternionf bend = switch (axis) {
                    case 0 -> new Quaternionf().rotationX(rad);
                    case 1 -> new Quaternionf().rotationY(rad);
                    default -> new Quaternionf().rotationZ(rad);
                };
                parts.set(index, parts.get(index).bentBy(bend));
                // The check runs against the untouched be.parts(), since only the copy was bent.
                if (loosens(player, be.parts(), parts)) return;
                r = FleshStructure.apply(level, master, parts, player);
            }
            default -> { return; }
        }
        // Early returns send no message here; only a result from apply that is not OK is shown to
        // the player.
        if (r != FleshStructure.Result.OK) FleshPlacement.refuse(player, r);
    }
}
