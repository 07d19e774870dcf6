package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * How players interact with flesh structures: using items on parts,
 * cutting them off, turning them, breaking and picking them.
 */
public final class FleshInteraction {

    private FleshInteraction() {}

    /**
     * A blade on a part cuts it off, a nose goes back onto a head that
     * lost one, and a loose part joins a body at its free joint.
     */
    public static ItemInteractionResult useItemOn(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockPos m = FleshStructure.master(level, pos);
        if (m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be) {
            // Negative when the player is not aiming at any part.
            int i = be.aimedAt(player);
            if (FleshItems.isBlade(stack) && i >= 0) {
                // The cut runs on the server only; the client still returns success so the hand
                // swings.
                if (!level.isClientSide()) cut(level, m, be, i, player);
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }
            // a nose only goes back onto a head that has lost one
            if (FleshItems.isNose(stack) && i >= 0) {
                FleshPart head = be.parts().get(i);
                // A head keeps at most one nose: it must be noseless and its source must be one
                // that has a nose.
                if (head.part() == BodyPart.HEAD && head.noseless()
                        && FleshItems.hasNose(head.source())) {
                    if (!level.isClientSide()) {
                        List<FleshPart> next = new java.util.ArrayList<>(be.parts());
                        next.set(i, head.withNoseless(false));
                        FleshStructure.Result r = FleshStructure.apply(level, m, next, player);
                        if (r == FleshStructure.Result.OK) {
                            if (!player.getAbilities().instabuild) stack.shrink(1);
                            level.playSound(null, pos, SoundEvents.SLIME_BLOCK_PLACE,
                                    SoundSource.BLOCKS, 0.6f, 1.4f);
                        } else {
                            FleshPlacement.refuse(player, r);
                        }
                    }
                    return ItemInteractionResult.sidedSuccess(level.isClientSide());
                }
            }
            FleshItems.Loose loose = FleshItems.partOf(stack);
            // Only a whole body takes a joined part, never a second torso, and never a second part
            // of a kind it already has.
            if (loose != null && be.isBody() && loose.part() != BodyPart.TORSO
                    && !has(be.parts(), loose.part())) {
                FleshPart joined = FleshLayout.onJoint(be.parts(),
                        loose.part(), loose.source(), loose.death(), loose.noseless());
                // A null result means no free joint fits, and the use falls through to the default
                // interaction.
                if (joined != null) {
                    if (!level.isClientSide()) {
                        List<FleshPart> next = new java.util.ArrayList<>(be.parts());
                        next.add(joined);
                        FleshStructure.Result r = FleshStructure.apply(level, m, next, player);
                        // a part reaching below the body may not fit;
                        // lift everything by the difference and try again
                        double below = FleshLayout.bounds(be.parts()).minY
                                - FleshLayout.bounds(next).minY;
                        // Retried only on NO_ROOM and only for a real overhang; 0.001 absorbs
                        // float noise.
                        if (r == FleshStructure.Result.NO_ROOM && below > 0.001) {
                            r = FleshStructure.apply(level, m,
                                    FleshLayout.moved(next, 0, (float) below, 0), player);
                        }
                        if (r == FleshStructure.Result.OK) {
                            if (!player.getAbilities().instabuild) stack.shrink(1);
                            level.playSound(null, pos, SoundEvents.SLIME_BLOCK_PLACE,
                                    SoundSource.BLOCKS, 0.8f, 0.7f);
                        } else {
                            FleshPlacement.refuse(player, r);
                        }
                    }
                    return ItemInteractionResult.sidedSuccess(level.isClientSide());
                }
            }
            // The block's own use handling runs when nothing here applied.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static boolean has(List<FleshPart> parts, BodyPart part) {
        for (FleshPart p : parts) if (p.part() == part) return true;
        return false;
    }

    /**
     * Takes part {@code i} off the structure and gives it to the player,
     * dropping it when the inventory is full.
     * <p>
     * The torso only comes off once no breakable limbs are left on it,
     * and a head that still has its nose gives up the nose first.
     */
    public static void cut(Level level, BlockPos master, FleshBlockEntity be, int i, Player player) {
        FleshPart p = be.parts().get(i);
        if (p.part() == BodyPart.TORSO) {
            // Any breakable part still present stops the torso; the loop returns at the first one
            // found.
            for (FleshPart other : be.parts()) if (other.part().breaks()) {
                player.displayClientMessage(Component
                        .translatable("block.waywardcraft.flesh.limbs_first")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
        }
        List<FleshPart> next = new java.util.ArrayList<>(be.parts());
        ItemStack taken;
        // A head with its nose gives the nose first; the next cut then takes the head.
        if (p.part() == BodyPart.HEAD && !p.noseless()
                && FleshItems.hasNose(p.source())) {
            // the nose comes off, not the head
            next.set(i, p.withNoseless(true));
            taken = FleshItems.nose(p.source());
        } else {
            next.remove(i);
            taken = FleshItems.itemFor(p);
        }
        FleshStructure.Result r = FleshStructure.apply(level, master, next, player);
        // EMPTY counts as success: cutting the last part leaves an empty structure.
        if (r != FleshStructure.Result.OK && r != FleshStructure.Result.EMPTY) {
            FleshPlacement.refuse(player, r);
            return;
        }
        // The item is handed over only after the change was applied, so a refused cut gives
        // nothing.
        if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
        level.playSound(null, master, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.BLOCKS, 0.9f, 0.8f);
        level.playSound(null, master, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5f, 1.2f);
        level.gameEvent(player, net.minecraft.world.level.gameevent.GameEvent.BLOCK_CHANGE, master);
    }

    /**
     * With nothing in hand: sneaking opens the editor, a whole body tells
     * whose it is, and any other part looked at turns an eighth of a turn
     * about the vertical.
     */
    public static InteractionResult useWithoutItem(Level level, BlockPos pos, Player player) {
        // only an empty main hand does anything here
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        BlockPos m = FleshStructure.master(level, pos);
        if (m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be) {
            // The editor is opened from the server side only; the client still reports success.
            if (player.isSecondaryUseActive()) {
                if (player instanceof ServerPlayer sp) FleshEditing.open(sp, m);
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            if (be.isBody()) {
                // a whole body is not turned, it only tells whose it was
                if (!level.isClientSide()) {
                    LimbSource whose = null;
                    for (FleshPart p : be.parts()) if (p.part() == BodyPart.TORSO) {
                        whose = p.source();
                    }
                    // With no torso, or a torso with an empty name, the message says "someone".
                    String name = whose == null || whose.name().isEmpty() ? "someone" : whose.name();
                    player.displayClientMessage(Component
                            .translatable("block.waywardcraft.flesh.whose", name)
                            .withStyle(ChatFormatting.GRAY), true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            int i = be.aimedAt(player);
            if (i < 0) return InteractionResult.PASS;
            if (!level.isClientSide()) {
                FleshPart p = be.parts().get(i);
                Vector3f centre = p.centre();
                // -π/4 is 45 degrees about the part's own centre, so it turns in place; eight uses
                // bring it back round.
                FleshPart turned = p.rotatedAbout(centre, new Quaternionf().rotationY((float) (-Math.PI / 4)));
                List<FleshPart> next = new java.util.ArrayList<>(be.parts());
                next.set(i, turned);
                FleshStructure.Result r = FleshStructure.apply(level, m, next, player);
                if (r != FleshStructure.Result.OK) FleshPlacement.refuse(player, r);
                else level.playSound(null, pos, SoundEvents.SLIME_BLOCK_HIT,
                        SoundSource.BLOCKS, 0.5f, 0.9f);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return InteractionResult.PASS;
    }

    /**
     * Breaking takes the part looked at, or the last part when none is;
     * a whole body comes off all at once.
     */
    public static void broken(BlockState state, Level level, BlockPos pos, Player player) {
        BlockPos m = FleshStructure.master(level, pos);
        if (m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be) {
            // 2001: block break particles and sound
            if (level.isClientSide()) {
                // The breaking player's client plays the effect itself; on the server, levelEvent
                // with that player sends it only to the other players.
                level.levelEvent(player, 2001, pos, Block.getId(state));
                return;
            }
            level.levelEvent(player, 2001, pos, Block.getId(state));
            boolean creative = player.getAbilities().instabuild;
            if (be.isBody()) {
                // Drops are made only outside creative.
                FleshStructure.breakAll(level, m, !creative);
            } else {
                int i = be.aimedAt(player);
                // When nothing is aimed at, the most recently added part is taken.
                if (i < 0) i = be.parts().size() - 1;
                FleshPart p = be.parts().get(i);
                List<FleshPart> next = new java.util.ArrayList<>(be.parts());
                next.remove(i);
                // Removing the last part clears the structure and ejects its belongings.
                if (next.isEmpty()) {
                    // the last part takes the belongings with it
                    List<ItemStack> things = be.takeBelongings();
                    FleshStructure.clear(level, m);
                    // In creative the belongings are still taken from the block but not dropped.
                    if (!creative) for (ItemStack s : things) {
                        net.minecraft.world.level.block.Block.popResource(level, pos, s);
                    }
                } else {
                    // applied without a player
                    FleshStructure.apply(level, m, next, null);
                }
                if (!creative) {
                    Block.popResource(level, pos, FleshItems.itemFor(p));
                }
            }
            level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos,
                    net.minecraft.world.level.gameevent.GameEvent.Context.of(player, state));
        }
    }

    /**
     * A whole body picks as its remains; anything else picks the part
     * looked at, or the first part when none is.
     */
    public static ItemStack picked(net.minecraft.world.level.LevelReader level, BlockPos pos,
                                   Player player, net.minecraft.world.phys.HitResult target) {
        FleshBlockEntity be = FleshStructure.at(level, pos);
        // An empty structure picks nothing.
        if (be == null || be.parts().isEmpty()) return ItemStack.EMPTY;
        if (be.isBody()) {
            return FleshItems.remains(be.parts(), java.util.List.of());
        }
        Vec3 eye = player.getEyePosition();
        // Moves the point 0.05 past the hit along the view ray so it lies inside the part and not
        // on its surface.
        Vec3 to = target.getLocation().add(target.getLocation().subtract(eye).normalize().scale(0.05));
        int i = be.aimedAt(eye, to);
        // When no part is hit, the first part is picked.
        return FleshItems.itemFor(be.parts().get(i < 0 ? 0 : i));
    }
}
