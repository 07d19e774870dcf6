/*
 * Raises a construct entity from nearby remains. refusal decides whether the remains may rise,
 * raise consumes them and builds the construct, and cast ties these together with an optional
 * construct core held in either hand. canCast runs the same refusal check before casting so the
 * player sees the reason, and cast repeats it on the remains it finds itself. A sneak-cast with no
 * remains in range is sent to the construct command list through alternateUse instead. The price
 * is ten levels and fifty energy, plus karma for a player caster.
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
import io.github.gartetec.supernaturalcore.spell.cost.XpLevelCost;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbEffects;
import io.github.gartetec.waywardcraft.construct.ConstructControl;
import io.github.gartetec.waywardcraft.construct.ConstructCoreItem;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.RemainsTarget;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.races.ghost.RemainsHelper;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Raises a construct from remains: assembled from exactly those parts and bound to the caster,
 * and, if a construct core is held, given the memory it carries. A heavy price in levels,
 * energy, and karma.
 *
 * Remains of a real (non-NPC) death refuse to rise unless they are purgatory remains. The
 * remains must have a head and a torso; the rest may be missing.
 */
public class ReanimationSpell extends Spell {

    /** Karma taken from a player caster for the deed. */
    public static final int KARMA = 20;

    public ReanimationSpell() {
        super(new Properties()
                .category(SpellCategory.RESURRECTION).alignment(SpellAlignment.NEGATIVE)
                .level(6).tags(SpellTags.WITCHCRAFT, SpellTags.DEMONIC)
                .targeting(SpellTargeting.SELF).range(6.0).cooldown(600)
                .costs(ctx -> List.of(new XpLevelCost(10), new EnergyCost(50))));
    }

    /** Why these remains refuse to rise, or null when they will. */
    @Nullable
    public static String refusal(@Nullable RemainsTarget remains) {
        // Checks run in a fixed order, so remains that lack parts are reported for that before any
        // soul claim is tested.
        if (remains == null) {
            return "Speak it over a body laid out, or one you hold.";
        }
        RemainsBody body = FleshItems.bodyOf(remains.parts());
        if (!body.has(BodyPart.HEAD) || !body.has(BodyPart.TORSO)) {
            return "It needs a head and a body to get up.";
        }
        RemainsComponent genuine = remains.death();
        // Remains with no death record, or from an NPC, pass; a real death passes only when its
        // death id marks purgatory remains.
        if (genuine != null && !genuine.isNpc()
                && !RemainsHelper.isPurgatoryRemains(genuine.deathId())) {
            return "A soul still claims these bones.";
        }
        return null;
    }

    /**
     * Raises a construct from the given remains, restoring the memory when one is given. Null
     * when the construct could not be created.
     */
    @Nullable
    public static ConstructEntity raise(LivingEntity caster, ServerLevel level,
            RemainsTarget remains, @Nullable CompoundTag memory) {
        BlockPos pos = remains.where(caster);
        // Remains with a master are raised at the bottom centre of their block. Otherwise the
        // construct appears 1.5 blocks ahead of the caster on the horizontal plane, since the
        // vertical part of the look vector is multiplied by zero.
        Vec3 spot = remains.master() != null
                ? Vec3.atBottomCenterOf(pos)
                : caster.position().add(caster.getLookAngle().multiply(1.5, 0, 1.5));
        ConstructEntity construct = WaywardEntities.CONSTRUCT.get().create(level);
        // Creation is checked before consume, so a failed spawn leaves the remains untouched.
        if (construct == null) {
            return null;
        }
        List<ItemStack> carried = remains.consume(caster, level);
        // Yaw is the caster's plus 180 degrees, so the construct faces back toward the caster.
        construct.moveTo(spot.x, spot.y, spot.z, caster.getYRot() + 180f, 0);
        level.addFreshEntity(construct);
        // Assembly gets the parts list, the caster's UUID and the items the remains carried, and
        // runs after the entity has been added to the level.
        construct.assemble(remains.parts(), caster.getUUID(), carried);
        if (memory != null && !memory.isEmpty()) {
            construct.remember(memory); // it once walked
        }
        // Limb effects are refreshed once the parts are in place.
        LimbEffects.onLimbsChanged(construct);
        level.sendParticles(ParticleTypes.SOUL, spot.x, spot.y + 1.0, spot.z, 40,
                0.4, 0.8, 0.4, 0.03);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, spot.x, spot.y + 1.0, spot.z, 30,
                0.4, 0.8, 0.4, 0.2);
        level.playSound(null, BlockPos.containing(spot), SoundEvents.ZOMBIE_VILLAGER_CURE,
                SoundSource.PLAYERS, 1f, 0.6f);
        // Karma loss and the wake message apply only to server players; other casters raise a
        // construct with neither.
        if (caster instanceof ServerPlayer player) {
            KarmaAPI.add(player, -KARMA, "reanimation");
            player.displayClientMessage(Component.literal(memory != null && !memory.isEmpty()
                    ? construct.getName().getString() + " wakes in its new body, and knows you."
                    : "It gets up, and looks to you.").withStyle(ChatFormatting.DARK_GREEN),
                    false);
        }
        return construct;
    }

    /** Sneak-cast away from remains opens the construct command list instead. */
    @Override
    public boolean alternateUse(LivingEntity caster) {
        // Returns true only for a sneaking server player with no remains in range, after opening
        // the command list. Remains in range return false, so the sneak-cast goes on to raise.
        if (caster instanceof ServerPlayer sp && caster.isShiftKeyDown()) {
            if (RemainsTarget.find(caster, sp.serverLevel(), getRange()) != null) {
                // Near remains, a sneak-cast still raises.
                return false;
            }
            ConstructControl.openList(sp);
            return true;
        }
        return false;
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        // Off a server level no check is made, and null, meaning no objection, is returned.
        if (!(ctx.caster().level() instanceof ServerLevel sl)) {
            return null;
        }
        String why = refusal(RemainsTarget.find(ctx.caster(), sl, getRange()));
        return why == null ? null : Component.literal(why);
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        if (!(caster.level() instanceof ServerLevel level)) {
            return SpellResult.FAILED;
        }
        RemainsTarget remains = RemainsTarget.find(caster, level, getRange());
        if (refusal(remains) != null) {
            return SpellResult.FAILED;
        }
        CompoundTag memory = null;
        ItemStack core = null;
        // Hands are checked main hand first, and the first construct core found supplies the
        // memory.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = caster.getItemInHand(hand);
            if (held.getItem() instanceof ConstructCoreItem) {
                memory = ConstructCoreItem.memory(held);
                core = held;
                break;
            }
        }
        if (raise(caster, level, remains, memory) == null) {
            return SpellResult.FAILED;
        }
        // The core is spent only after a successful raise and never for a player with instabuild;
        // a caster that is not a player always spends it.
        if (core != null && (!(caster instanceof Player p) || !p.getAbilities().instabuild)) {
            core.shrink(1); // the core is used up
        }
        return SpellResult.SUCCESS;
    }
}
