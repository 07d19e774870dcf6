/*
 * Wires Special Child effects into game events: init registers the static handlers on the NeoForge
 * bus and adds a pre-cast hook that stops mental spells aimed at immune entities. Immunity also
 * refuses harmful status effects, and the demonic-control flag both keeps demon mobs from choosing
 * the flagged entity as a target and turns nearby demons on whoever damages it. The player tick
 * drives periodic work: bonuses and passive effects every second, a resync every five seconds
 * offset by half that interval, and natural regeneration. Passive effects are a per-player map of
 * effect id to amplifier that addPassiveEffect and removePassiveEffect edit and the tick
 * reapplies.
 */
package io.github.gartetec.waywardcraft.races.special_child;

import io.github.gartetec.supernaturalcore.event.EventResult;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellEvents;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAttributes;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.spell.WaywardSpellTags;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The Special Child's gifts and leashes. */
public final class SpecialChildSystem {

    /**
     * Blocks added on every side of the victim's bounding box when searching for demons to
     * redirect.
     */
    private static final double CONTROL_RADIUS = 24.0;

    private SpecialChildSystem() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(SpecialChildSystem.class);
        // immune bodies don't feel mind/body tricks
        SpellEvents.PRE_CAST.register(ctx -> {
            LivingEntity target = ctx.target();
            // Passes unless there is a target other than the caster and that target carries the
            // immunity flag.
            if (target == null || target == ctx.caster() || !SpecialChild.isImmune(target))
                return EventResult.pass();
            ResourceLocation spellId = SpellAPI.getSpellRegistry().getId(ctx.spell());
            String id = spellId == null ? "" : spellId.toString();
            // A spell counts as mental if it has either tag or its registry id string is listed in
            // MIND_OR_BODY; an unregistered spell gets an empty id rather than null.
            boolean mental = ctx.spell().hasTag(WaywardSpellTags.TELEKINETIC)
                    || ctx.spell().hasTag(WaywardSpellTags.TELEPATHIC)
                    || WaywardSpellTags.MIND_OR_BODY.contains(id);
            if (!mental) return EventResult.pass();
            ctx.message(Component.literal(target.getName().getString()
                    + " doesn't so much as sway.").withStyle(ChatFormatting.RED));
            // The refusal message is attached before the event is ended with a false result.
            return EventResult.interruptFalse();
        });
    }

    /** Demons, and bodies possessed by a demon. */
    public static boolean isDemonOrHost(LivingEntity entity) {
        // True for a demon-race entity, or for any entity whose possessing player is demon-race.
        if (RaceUtil.isDemonRace(entity)) return true;
        ServerPlayer rider = PossessionAPI.getPossessorOf(entity);
        return rider != null && RaceUtil.isDemonRace(rider);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // demonic control: nearby demons come after whoever starts it
        Entity source = event.getSource().getEntity();
        // Needs a living attacker other than the victim, a victim with the demonic-control flag,
        // and a server level to search.
        if (source instanceof LivingEntity attacker && attacker != victim
                && SpecialChild.hasFlag(victim, SpecialChild.KEY_DEMONIC_CONTROL)
                && victim.level() instanceof ServerLevel level) {
            // Every living demon-race mob within the inflated box, except the attacker itself, is
            // pointed at the attacker; other mobs are untouched.
            for (Mob demon : level.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(CONTROL_RADIUS),
                    m -> m != attacker && m.isAlive() && RaceUtil.isDemonRace(m))) {
                demon.setTarget(attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        // Client side and non-immune entities follow the normal rules.
        if (entity.level().isClientSide() || !SpecialChild.isImmune(entity)) return;
        MobEffectInstance effect = event.getEffectInstance();
        // Only HARMFUL-category effects are refused; beneficial and neutral effects still apply to
        // immune entities.
        if (effect != null && effect.getEffect().value().getCategory()
                == MobEffectCategory.HARMFUL)
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // Only server-side mobs acquiring a non-null target are considered, so clearing a target
        // is never blocked.
        if (target == null || !(event.getEntity() instanceof Mob mob) || mob.level().isClientSide())
            return;
        // A demon mob cannot select a flagged entity, which pairs with the redirect in
        // onIncomingDamage.
        if (SpecialChild.hasFlag(target, SpecialChild.KEY_DEMONIC_CONTROL)
                && RaceUtil.isDemonRace(mob))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login brings currencies and attribute bonuses in line with stored data right away.
        if (event.getEntity() instanceof ServerPlayer player) SpecialChild.resync(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Every 20 ticks, one second at the normal tick rate, bonuses and passive effects are
        // refreshed.
        if (player.tickCount % 20 == 0) {
            SpecialChild.applyBonuses(player);
            applyPassiveEffects(player);
        }
        // Every 100 ticks at offset 50, so the resync never lands on the same tick as the
        // regeneration check.
        if (player.tickCount % 100 == 50) SpecialChild.resync(player);
        // natural regen, paused while UNHEALABLE
        if (player.tickCount % 100 == 0) {
            AttributeInstance regen = player.getAttribute(WaywardAttributes.NATURAL_REGEN);
            // Heals the attribute's value once every 100 ticks, only when it is positive, health
            // is below max and UNHEALABLE is absent. A value of 2 restores 2 health, one heart,
            // every five seconds.
            if (regen != null && regen.getValue() > 0
                    && player.getHealth() < player.getMaxHealth()
                    && !player.hasEffect(WaywardEffects.UNHEALABLE)) {
                player.heal((float) regen.getValue());
            }
        }
    }

    /** Effect id → amplifier, kept on the player and refreshed every second. */
    public static final String KEY_PASSIVE_EFFECTS = "waywardcraft:passive_effects";

    private static void applyPassiveEffects(ServerPlayer player) {
        // Keys that don't parse as ids or name no registered effect are skipped but stay stored.
        CompoundTag tag = player.getPersistentData().getCompound(KEY_PASSIVE_EFFECTS);
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) continue;
            var holder = BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
            if (holder == null) continue;
            int amp = tag.getInt(key);
            MobEffectInstance have = player.getEffect(holder);
            // Reapplies for 600 ticks when the effect is missing, weaker than stored, or under 300
            // ticks left, so with the one-second refresh it normally stays between 300 and 600
            // ticks. The flags make it ambient, with no particles and no icon.
            if (have == null || have.getAmplifier() < amp || have.getDuration() < 300)
                player.addEffect(new MobEffectInstance(holder, 600, amp, true, false, false));
        }
    }

    public static void addPassiveEffect(ServerPlayer player, ResourceLocation effect,
                                        int amplifier) {
        CompoundTag tag = player.getPersistentData().getCompound(KEY_PASSIVE_EFFECTS);
        String key = effect.toString();
        // Keeps the higher amplifier: an absent key compares against -1, so amplifier 0 is stored;
        // adding 1 then 0 leaves 1.
        tag.putInt(key, Math.max(amplifier, tag.contains(key) ? tag.getInt(key) : -1));
        player.getPersistentData().put(KEY_PASSIVE_EFFECTS, tag);
    }

    public static void removePassiveEffect(ServerPlayer player, ResourceLocation effect,
                                           int amplifier) {
        CompoundTag tag = player.getPersistentData().getCompound(KEY_PASSIVE_EFFECTS);
        String key = effect.toString();
        // Removes only when the stored amplifier matches exactly, so removing 0 after 1 was stored
        // does nothing.
        if (!tag.contains(key) || tag.getInt(key) != amplifier) return;
        tag.remove(key);
        player.getPersistentData().put(KEY_PASSIVE_EFFECTS, tag);
        var holder = BuiltInRegistries.MOB_EFFECT.getHolder(effect).orElse(null);
        // The live effect is removed by id, whatever its amplifier or where it came from.
        if (holder != null) player.removeEffect(holder);
    }

    /** Whether a mob is under Servitude to this master. */
    public static boolean serves(Mob mob, UUID master) {
        // All three must hold: the SERVITUDE effect, a stored master UUID, and that UUID equal to
        // master.
        return mob.hasEffect(WaywardEffects.SERVITUDE)
                && mob.getPersistentData().hasUUID("waywardcraft:servant_master")
                && mob.getPersistentData().getUUID("waywardcraft:servant_master").equals(master);
    }

    static boolean isPlayer(Entity e) {
        return e instanceof Player;
    }
}
