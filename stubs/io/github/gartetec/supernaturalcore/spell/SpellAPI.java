// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.registry.SupernaturalRegistry;
import io.github.gartetec.supernaturalcore.spell.cost.SpellCost;
import io.github.gartetec.supernaturalcore.spell.impl.SpellStorage;
import io.github.gartetec.supernaturalcore.spell.warding.WardEntry;
import io.github.gartetec.supernaturalcore.spell.warding.WardingAPI;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Spells: the registry, what an entity knows, and the cast pipeline. */
public final class SpellAPI {
    private SpellAPI() {}

    private static final SupernaturalRegistry<Spell> REGISTRY = new SupernaturalRegistry<>("spell");
    private static final List<SpellLevelModifier> LEVEL_MODIFIERS = new CopyOnWriteArrayList<>();
    /** Players within this distance hear an incantation. */
    private static final double INCANTATION_RADIUS = 16.0;

    public static SupernaturalRegistry<Spell> getSpellRegistry() {
        return REGISTRY;
    }

    public static Spell getSpell(ResourceLocation id) {
        return REGISTRY.get(id);
    }

    public static SpellStorage getSpellsFrom(LivingEntity entity) {
        if (entity == null) return null;
        return CoreAttachments.get(entity, CoreAttachments.SPELLS);
    }

    /** Adds the spell to the known set (its ability is granted separately). */
    public static void learn(LivingEntity entity, Spell spell) {
        getSpellsFrom(entity).learn(REGISTRY.getId(spell));
    }

    public static boolean knows(Player player, Spell spell) {
        return getSpellsFrom(player).knows(REGISTRY.getId(spell));
    }

    public static void registerLevelModifier(SpellLevelModifier modifier) {
        LEVEL_MODIFIERS.add(modifier);
    }

    /** The spell's level for this cast: its base level plus every modifier's delta. */
    public static int computeLevel(Spell spell, SpellCastContext ctx) {
        int level = spell.getBaseLevel(ctx);
        for (SpellLevelModifier m : LEVEL_MODIFIERS) {
            SpellLevelModifier.Delta d = m.apply(spell, ctx);
            if (d != null) level += d.levels();
        }
        return level;
    }

    /**
     * Casts on the server: resolves the target, computes the level, refuses on cooldown, canCast,
     * unpayable costs, a PRE_CAST listener or a ward on the target (telling the caster why), pays the
     * costs, runs the spell, sets the cooldown on success and fires POST_CAST.
     */
    public static SpellResult cast(LivingEntity caster, Spell spell, LivingEntity target, Vec3 targetPos, List<String> args) {
        if (caster == null || spell == null || !(caster.level() instanceof ServerLevel level)) return SpellResult.FAILED;
        SpellCastContext ctx = new SpellCastContext(caster, level, spell, target, targetPos, args);

        if (caster instanceof ServerPlayer p && !p.isCreative() && !p.hasPermissions(2) && !knows(p, spell)) {
            return refuse(ctx, Component.literal("You don't know ").append(spell.getName()).append("."));
        }

        resolveTarget(ctx);
        ctx.setSpellLevel(computeLevel(spell, ctx));

        SpellStorage storage = getSpellsFrom(caster);
        int cooldown = storage.getCooldown(spell);
        if (cooldown > 0) {
            return refuse(ctx, spell.getName().copy().append(" is on cooldown (" + ((cooldown + 19) / 20) + "s)."));
        }

        Component why = spell.canCast(ctx);
        if (why != null) return refuse(ctx, why);

        List<SpellCost> costs = spell.getCosts(ctx);
        for (SpellCost cost : costs) {
            if (!cost.canPay(ctx)) return refuse(ctx, cost.failureMessage(ctx));
        }

        if (!SpellEvents.PRE_CAST.post(new SpellEvents.PreCastEvent(ctx))) {
            return refuse(ctx, Component.literal("Your spell is stopped."));
        }

        LivingEntity t = ctx.target();
        if (t != null && t != caster) {
            WardEntry ward = WardingAPI.findBlockingWard(t, spell, ctx.spellLevel());
            if (ward != null) {
                return refuse(ctx, Component.literal(t.getName().getString() + " is warded against ").append(spell.getName()).append("."));
            }
        }

        if (spell.isIncantation()) announceIncantation(ctx);
        for (SpellCost cost : costs) cost.pay(ctx);

        SpellResult result = spell.cast(ctx);
        if (result == null) result = SpellResult.FAILED;
        if (result.succeeded() && spell.getCooldown() > 0) storage.setCooldown(spell, spell.getCooldown());
        SpellEvents.POST_CAST.post(new SpellEvents.PostCastEvent(ctx, result));
        return result;
    }

    private static SpellResult refuse(SpellCastContext ctx, Component reason) {
        ctx.message(reason.copy().withStyle(ChatFormatting.RED));
        return SpellResult.FAILED;
    }

    private static void resolveTarget(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        Spell spell = ctx.spell();
        switch (spell.getTargeting()) {
            case SELF -> ctx.setTarget(caster);
            case LOOK_ENTITY, LOOK_ENTITY_OR_SELF -> {
                if (ctx.target() == null) ctx.setTarget(findLookTarget(caster, spell.getRange()));
            }
            case LOOK_POSITION -> {
                if (ctx.targetPos() == null) ctx.setTargetPos(findLookPosition(caster, spell.getRange()));
            }
            case NAMED_PLAYER -> {
                if (ctx.target() == null && !ctx.args().isEmpty() && ctx.level().getServer() != null) {
                    ctx.setTarget(ctx.level().getServer().getPlayerList().getPlayerByName(ctx.args().get(0)));
                }
            }
            case NONE -> { }
        }
    }

    private static void announceIncantation(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        Component line = Component.literal(caster.getName().getString() + " speaks the incantation of ")
                .append(ctx.spell().getName()).append(".").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        AABB around = caster.getBoundingBox().inflate(INCANTATION_RADIUS);
        for (Player p : ctx.level().getEntitiesOfClass(Player.class, around)) {
            if (p instanceof ServerPlayer sp) sp.sendSystemMessage(line);
        }
    }

    /** Where the user's look first hits a block within range, or the end of the ray. */
    public static Vec3 findLookPosition(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(user.getViewVector(1.0F).scale(range));
        BlockHitResult hit = user.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /**
     * The nearest living entity (not the user) on the user's line of sight within range and in
     * front of the first block hit; null if none. A mob uses its current target when in range.
     */
    public static LivingEntity findLookTarget(LivingEntity user, double range) {
        if (user instanceof Mob mob) {
            LivingEntity t = mob.getTarget();
            if (t != null && t.isAlive() && t.distanceTo(user) <= range) return t;
        }
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = user.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        double limit = block.getType() == HitResult.Type.MISS ? range : eye.distanceTo(block.getLocation());
        AABB search = user.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class, search, e -> e != user && e.isAlive())) {
            AABB box = e.getBoundingBox().inflate(0.3);
            double d;
            if (box.contains(eye)) d = 0;
            else {
                Vec3 hit = box.clip(eye, end).orElse(null);
                if (hit == null) continue;
                d = eye.distanceTo(hit);
            }
            if (d <= limit && d < bestDist) {
                best = e;
                bestDist = d;
            }
        }
        return best;
    }
}
