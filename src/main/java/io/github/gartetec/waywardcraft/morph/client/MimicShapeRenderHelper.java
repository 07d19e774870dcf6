package io.github.gartetec.waywardcraft.morph.client;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.mixin.EntityMimicAccessor;
import io.github.gartetec.waywardcraft.mixin.LivingEntityMimicAccessor;
import io.github.gartetec.waywardcraft.mixin.WalkAnimationStateAccessor;
import io.github.gartetec.waywardcraft.morph.MimicShapeAccess;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Utility para sincronizar a pose do player espelhado no "shape" mob a cada
 * frame de render.
 *
 * <p>A estratégia escolhida é <b>sincronização de estado de pose</b> em vez
 * de tentar replicar manualmente as animações especiais de cada mob. A ideia:
 * copiar tudo que define "como o mob está se movendo agora" do player real
 * para o shape, e deixar o próprio renderer do mob-destino rodar o setup de
 * animação.
 *
 * <p>Estado copiado:
 * <ul>
 *   <li>Posição (incluindo lerp contínuo entre ticks)</li>
 *   <li>Rotação yaw/pitch do corpo e da cabeça</li>
 *   <li>Velocidade de movimento (para animação de pernas/patas)</li>
 *   <li>Equipamento (mãos e armadura)</li>
 *   <li>Pose visual (sneaking, swimming, etc.)</li>
 *   <li>Estado de uso de item</li>
 *   <li>Estado de cama (sleeping pose)</li>
 *   <li>Invisibilidade</li>
 *   <li>Elytra / spin attack</li>
 * </ul>
 */
public final class MimicShapeRenderHelper {

    /** Shape atual sendo renderizado, informado por {@link #beginRender}. */
    @Nullable
    private static LivingEntity renderingShape;

    /** Player dono do shape sendo renderizado. */
    @Nullable
    private static Player renderingOwner;

    private MimicShapeRenderHelper() {}

    /** Marca o shape como o entity sendo renderizado no frame atual. */
    public static void beginRender(Player owner, LivingEntity shape) {
        // One shape at a time is tracked in static fields, so beginRender and endRender must be
        // paired. Otherwise isRenderingShape keeps matching a shape after its render has finished.
        renderingOwner = owner;
        renderingShape = shape;
    }

    /** Limpa o contexto após a renderização do shape. */
    public static void endRender() {
        renderingOwner = null;
        renderingShape = null;
    }

    /** {@code true} se {@code entity} é o shape sendo renderizado agora. */
    public static boolean isRenderingShape(LivingEntity entity) {
        // The null check keeps a null entity from matching while no shape is being rendered.
        return entity != null && entity == renderingShape;
    }

    /** Player dono do shape sendo renderizado, ou {@code null}. */
    @Nullable
    public static Player renderingOwner() {
        return renderingOwner;
    }

    /**
     * Shape atual do player, ou {@code null} se o player não tem shape
     * (ou não expõe {@link MimicShapeAccess}).
     */
    @Nullable
    public static LivingEntity shapeFor(Player player) {
        // Players that don't implement MimicShapeAccess are treated as having no shape.
        if (player instanceof MimicShapeAccess access) {
            return access.waywardcraft$getMimicShape();
        }
        return null;
    }

    /**
     * Sincroniza pose do player no shape.
     *
     * @param player jogador sendo renderizado.
     * @param shape entity que recebe o estado do player.
     */
    public static void syncShapeForRender(AbstractClientPlayer player, LivingEntity shape) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);

        // --- Posição (lerp contínuo entre ticks) ---
        shape.setPos(
                Mth.lerp(partialTick, player.xOld, player.getX()),
                Mth.lerp(partialTick, player.yOld, player.getY()),
                Mth.lerp(partialTick, player.zOld, player.getZ())
        );
        // The current position is already interpolated, but the old position is the player's
        // previous tick. With partialTick 0.5, xOld 10 and x 12, the shape gets x 11 and xo 10.
        shape.xo = player.xOld;
        shape.yo = player.yOld;
        shape.zo = player.zOld;

        // --- Movimento (necessário para animação de pernas e movimento de patas) ---
        shape.setDeltaMovement(player.getDeltaMovement());
        shape.setOnGround(player.onGround());
        // The shape only mirrors the player, so it is flagged to move without collision.
        shape.noPhysics = true;

        // --- Rotação (pitch/yaw/head/body) ---
        shape.setXRot(player.getXRot());
        shape.xRotO = player.xRotO;
        shape.setYRot(player.getYRot());
        shape.yRotO = player.yRotO;
        shape.setYHeadRot(player.getYHeadRot());
        shape.yHeadRotO = player.yHeadRotO;
        shape.yBodyRot = player.yBodyRot;
        shape.yBodyRotO = player.yBodyRotO;
        // Reseta hurtTime: o shape nunca pisca vermelho ao receber dano.
        shape.hurtTime = 0;

        // --- Equipamento (itens em mão, armadura) ---
        shape.setItemSlot(EquipmentSlot.MAINHAND, player.getItemBySlot(EquipmentSlot.MAINHAND));
        shape.setItemSlot(EquipmentSlot.OFFHAND, player.getItemBySlot(EquipmentSlot.OFFHAND));
        shape.setItemSlot(EquipmentSlot.HEAD, player.getItemBySlot(EquipmentSlot.HEAD));
        shape.setItemSlot(EquipmentSlot.CHEST, player.getItemBySlot(EquipmentSlot.CHEST));
        shape.setItemSlot(EquipmentSlot.LEGS, player.getItemBySlot(EquipmentSlot.LEGS));
        shape.setItemSlot(EquipmentSlot.FEET, player.getItemBySlot(EquipmentSlot.FEET));

        // --- Pose (normal, sneaking, swimming, gliding, etc.) ---
        shape.setPose(player.getPose());

        // --- Andar (necessário em muitos mobs para animar pernas/patas) ---
        // walkAnimation armazena (speedOld, speed, position); copiar evita que
        // o setupAnim do shape leia valores próprios desatualizados.
        float ps = player.walkAnimation.speed(partialTick);
        WalkAnimationStateAccessor walk = (WalkAnimationStateAccessor) shape.walkAnimation;
        // speedOld and speed both get the already interpolated value. Any partialTick the shape's
        // renderer lerps with then yields that same speed.
        walk.waywardcraft$setSpeedOld(ps);
        walk.waywardcraft$setSpeed(ps);
        walk.waywardcraft$setPosition(player.walkAnimation.position(partialTick));

        // --- Animação de ataque/swing ---
        shape.attackAnim = player.attackAnim;
        shape.oAttackAnim = player.oAttackAnim;
        shape.swingTime = player.swingTime;
        shape.swinging = player.swinging;
        shape.swingingArm = player.swingingArm;

        // --- Estado via accessor (LivingEntity flags) ---
        // swimming amount, fall flying (elytra), auto-spin (riptide),
        // using item em livingEntityFlags.
        var shapeAcc = (LivingEntityMimicAccessor) shape;
        var playerAcc = (LivingEntityMimicAccessor) player;

        shapeAcc.waywardcraft$setSwimAmount(playerAcc.waywardcraft$getSwimAmount());
        shapeAcc.waywardcraft$setSwimAmountO(playerAcc.waywardcraft$getSwimAmountO());
        shapeAcc.waywardcraft$setFallFlyTicks(playerAcc.waywardcraft$getFallFlyTicks());
        ((EntityMimicAccessor) shape).waywardcraft$setSharedFlag(7, player.isFallFlying()); // ELYTRA flag
        shapeAcc.waywardcraft$setLivingEntityFlag(4, player.isAutoSpinAttack()); // riptide flag

        // --- Uso de item (shape reflete estado do player) ---
        if (player.isUsingItem()) {
            InteractionHand hand = player.getUsedItemHand();
            // startUsingItem only runs when use starts or the hand changes, not on every frame.
            // The remaining count is then overwritten each frame so it follows the player's.
            if (!shape.isUsingItem() || shape.getUsedItemHand() != hand) {
                shape.startUsingItem(hand);
                shapeAcc.waywardcraft$setLivingEntityFlag(1, true); // IS_USING_ITEM
                shapeAcc.waywardcraft$setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND);
            }
            // Encaminha a duração restante do uso
            shapeAcc.waywardcraft$setUseItemRemaining(playerAcc.waywardcraft$getUseItemRemaining());
        } else if (shape.isUsingItem()) {
            // Flag 1 is cleared here together with stopUsingItem, mirroring how it is set when use
            // starts.
            shape.stopUsingItem();
            shapeAcc.waywardcraft$setLivingEntityFlag(1, false);
        }

        // --- Pose de cama (sleeping) ---
        Optional<BlockPos> bed = player.getSleepingPos();
        if (bed.isPresent()) {
            shape.setSleepingPos(bed.get());
        } else if (shape.getSleepingPos().isPresent()) {
            shape.clearSleepingPos();
        }

        // --- Montaria ---
        // Sincroniza o vehicle do player no shape quando ele é um HumanEntity.
        if (shape instanceof HumanEntity human) {
            human.setMimicVehicle(player.getVehicle());
        }

        // Pitch is set again after the item, sleeping and vehicle sync. It ends as the player's
        // value whatever those calls changed.
        shape.setXRot(player.getXRot());
        shape.xRotO = player.xRotO;

        // --- Invisibilidade ---
        // Atualiza com base no estado real do player visto pelo jogador local
        if (mc.player != null) {
            shape.setInvisible(player.isInvisibleTo(mc.player));
        }
    }
}
