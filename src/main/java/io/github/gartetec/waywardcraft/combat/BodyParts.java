package io.github.gartetec.waywardcraft.combat;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.entity.human.NpcRemains;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.mixin.LivingEntityMimicAccessor;
import io.github.gartetec.waywardcraft.network.S2CBodyPartsPayload;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.races.magic.AntiDemonTattooAbility;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Per-body-part health, tracked separately from entity health: a part whose damage reaches
 * its pool is destroyed (or broken), severable parts can be taken off, and losing the head
 * or heart kills those that depend on them.
 * <p>
 * Which entities are tracked is {@link #hasBody}. Aimed blows land where {@link AimSystem}
 * says; other caused blows fall back to a weighted random roll over the body.
 */
public final class BodyParts {
    private BodyParts() {}

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "waywardcraft");

    public static final Supplier<AttachmentType<BodyHealth>> HEALTH = ATTACHMENTS.register("body_health",
            () -> AttachmentType.serializable(BodyHealth::new).build());

    // ---------- tunables ----------

    /** Entity types other than players whose limbs can come off. */
    public static final TagKey<EntityType<?>> LIMB_DONORS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "limb_donors"));

    /** Fraction of its pool a destroyed part must have back before it works again. */
    private static final float MENDED = 0.25f;
    /** Multiple of the pool a severable part's damage may reach; at that point it comes off. */
    public static final float REMOVED_AT = 3f;

    /** Mending per second, as a fraction of the pool. */
    private static final float REGEN = 0.01f;
    /** The head mends at half that rate. */
    private static final float HEAD_REGEN = 0.005f;

    /** Extra mending per second while bandaged. */
    private static final float BANDAGE_REGEN = 0.03f;
    /** How long a bandage holds, in ticks. */
    public static final int BANDAGE_TICKS = 2_400;

    /** Damage multipliers while the torso / the heart is destroyed. */
    private static final float TORSO_MULT = 1.5f;
    private static final float HEART_MULT = 2f;
    private static final double LEG_PENALTY = -0.4;

    /** Scale applied to the covering armour's values when a hit lands on a part. */
    private static final float PART_ARMOR_SCALE = 2.5f;

    private static final ResourceLocation RIGHT_LEG_MOD = rl("broken_right_leg");
    private static final ResourceLocation LEFT_LEG_MOD = rl("broken_left_leg");

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        NeoForge.EVENT_BUS.register(BodyParts.class);
    }

    // ---------- access ----------

    /** The entity's body health, or {@code null} if it isn't tracked yet. Treat null as
     *  "nothing injured". */
    @Nullable
    public static BodyHealth peek(LivingEntity e) {
        // Looks without creating the data; getData would attach a fresh BodyHealth.
        return e.hasData(HEALTH) ? e.getData(HEALTH) : null;
    }

    /** A part's damage pool — scaled to the entity's max health, floored at 1. */
    public static float pool(LivingEntity e, BodyPart part) {
        // The floor keeps the pool positive for entities with tiny or zero max health, so dividing
        // by it in fraction() stays finite.
        return Math.max(1f, e.getMaxHealth()) * part.poolScale();
    }

    /** A part's remaining fraction 0..1 (1 = healthy). */
    public static float fraction(LivingEntity e, BodyPart part) {
        BodyHealth h = peek(e);
        if (h == null) return 1f;
        if (h.removed(part)) return 0f;
        return Math.max(0f, 1f - h.damage(part) / pool(e, part));
    }

    public static boolean destroyed(LivingEntity e, BodyPart part) {
        BodyHealth h = peek(e);
        return h != null && h.destroyed(part);
    }

    /** True once a part has been taken off the body. */
    public static boolean removed(LivingEntity e, BodyPart part) {
        BodyHealth h = peek(e);
        return h != null && h.removed(part);
    }

    public static boolean outOfUse(LivingEntity e, BodyPart part) {
        BodyHealth h = peek(e);
        return h != null && h.outOfUse(part);
    }

    // ---------- statuses ----------

    /** The race behind an entity, or null if it has none. */
    @Nullable
    private static SupernaturalRace raceOf(LivingEntity e) {
        return RaceAPI.getRaceFrom(e).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
    }

    /** A spirit: astral form, any ghost race, or a bodyless player. */
    public static boolean isSpirit(LivingEntity e) {
        if (AstralAPI.isAstral(e)) return true;
        SupernaturalRace race = raceOf(e);
        if (RaceUtil.isGhostRace(race)) return true;
        return e instanceof ServerPlayer p && BodylessHelper.isBodyless(p);
    }

    /** Resend the player's body state after a respawn or a dimension change. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) resync(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) resync(p);
    }

    /**
     * Does this entity have a body that can be wounded? Astral forms, ghost races,
     * creative/spectator players and bodyless players do not.
     */
    public static boolean hasBody(LivingEntity e) {
        if (AstralAPI.isAstral(e)) return false;
        SupernaturalRace race = raceOf(e);
        if (RaceUtil.isGhostRace(race)) return false;
        if (e instanceof ServerPlayer p) {
            // Creative/spectator players have no real body to wound.
            if (p.isCreative() || p.isSpectator()) return false;
            if (BodylessHelper.isBodyless(p)) return false;
        }
        return true;
    }

    /** True only for entity types that may lose their limbs: players, and the listed NPCs. */
    public static boolean canLoseLimbs(LivingEntity e) {
        return e instanceof Player || e.getType().is(LIMB_DONORS);
    }

    /** Entity types whose arms cannot come off. */
    public static final TagKey<EntityType<?>> FOLDED_ARMS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "folded_arms"));

    /** {@link #canLoseLimbs} narrowed to one part: only limbs, and no arms on {@link #FOLDED_ARMS} types. */
    public static boolean canLoseLimb(LivingEntity e, BodyPart part) {
        return part.isLimb() && canLoseLimbs(e)
                && !(part.isArm() && e.getType().is(FOLDED_ARMS));
    }

    /** Monsters and Frankensteins knit broken parts without a splint and bandage. */
    public static boolean knitsItself(LivingEntity e) {
        SupernaturalRace race = raceOf(e);
        return race instanceof MonsterRace || race == WaywardRaces.FRANKENSTEIN.get();
    }

    private static boolean possessed(LivingEntity e) {
        return PossessionAPI.getPossessorOf(e) != null;
    }

    /** Whether losing the head kills: always for the possessed; never for angelic, demon,
     *  ghost or fairy monster races. */
    private static boolean headKills(LivingEntity e) {
        if (possessed(e)) return true;
        SupernaturalRace race = raceOf(e);
        if (RaceUtil.isAngelicRace(race) || RaceUtil.isDemonRace(race)
                || RaceUtil.isGhostRace(race)) return false;
        return !(race instanceof MonsterRace m && m.getKind().fairy());
    }

    /** Whether losing the heart kills: human players and NPCs, the undead, and some monster kinds. */
    private static boolean needsHeart(LivingEntity e) {
        SupernaturalRace race = raceOf(e);
        // With no race or the human race, only players and HumanEntity die of a lost heart.
        if (race == null || race == WaywardRaces.HUMAN.get()) return e instanceof Player || e instanceof HumanEntity;
        if (race instanceof UndeadRace) return true;
        if (race instanceof MonsterRace m) {
            MonsterKind k = m.getKind();
            return k == MonsterKind.RUGARU || k == MonsterKind.WEREWOLF
                    || k == MonsterKind.KITSUNE || k == MonsterKind.SKINWALKER
                    || k == MonsterKind.AMAZON || k == MonsterKind.VAMPIRE;
        }
        return false;
    }

    // ---------- taking hits ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !victim.isAlive() || !hasBody(victim)) return;

        float amount = event.getAmount();
        if (amount <= 0) return;

        // While invulnerable, a hit only counts by how much it beats the last one.
        if (victim.invulnerableTime > 10) {
            float last = ((LivingEntityMimicAccessor) victim).waywardcraft$getLastHurt();
            if (amount <= last) return;
            amount -= last;
        }

        DamageSource source = event.getSource();
        if (source.is(DamageTypeTags.IS_FALL)) {
            // Falls land on the legs, split between them; with one leg gone the other takes
            // it all, and with both gone the torso does.
            BodyHealth legs = peek(victim);
            boolean hasRight = legs == null || !legs.removed(BodyPart.RIGHT_LEG);
            boolean hasLeft = legs == null || !legs.removed(BodyPart.LEFT_LEG);
            if (hasRight && hasLeft) {
                // Falls skip Chopping, Limb Protection and part armour altogether. A 6-damage fall
                // puts 3 on each leg.
                wound(victim, BodyPart.RIGHT_LEG, amount * 0.5f, source);
                wound(victim, BodyPart.LEFT_LEG, amount * 0.5f, source);
            } else if (hasRight || hasLeft) {
                wound(victim, hasRight ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG, amount, source);
            } else {
                wound(victim, BodyPart.TORSO, amount, source);
            }
            return;
        }
        BodyPart part = locate(victim, source);
        if (part == null) return;  // suffocation, void, etc. — body-level
        // With the torso gone there is no heart left to hit.
        if (part == BodyPart.HEART && removed(victim, BodyPart.TORSO)) return;
        // A blow at a part that is already off lands on the torso instead.
        if (removed(victim, part)) part = BodyPart.TORSO;
        // Reached only when the torso itself is gone, so the blow lands nowhere.
        if (removed(victim, part)) return;

        float chop = chopping(source, part);
        // Chopping raises the event's damage as well as the part's share, so the entity's own
        // health takes the extra too.
        if (chop > 0) { event.setAmount(event.getAmount() + chop); amount += chop; }
        float kept = 1f - limbProtection(victim, part);
        // Limb Protection scales the whole event, not just the part's wound. Three levels keep 0.7
        // of the blow.
        if (kept < 1f) { event.setAmount(event.getAmount() * kept); amount *= kept; }

        // Part armour only reduces what the part takes. The event amount is left for vanilla
        // armour to handle.
        wound(victim, part, armoured(victim, part, source, amount), source);
    }

    /** Extra damage from the Chopping enchantment on the attacker's main-hand item, for a
     *  direct melee blow on a limb. */
    private static float chopping(DamageSource source, BodyPart part) {
        if (!part.isLimb() || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker) return 0f;
        int level = WaywardEnchantments.level(attacker.getMainHandItem(), attacker.level().registryAccess(),
                WaywardEnchantments.CHOPPING);
        return 2.5f * level;
    }

    /** Share of a hit on this part blocked by Limb Protection: 10% per level summed over the
     *  covering pieces, capped at 60%. */
    public static float limbProtection(LivingEntity victim, BodyPart part) {
        int levels = 0;
        for (EquipmentSlot slot : cover(part)) {
            levels += WaywardEnchantments.level(victim.getItemBySlot(slot), victim.level().registryAccess(),
                    WaywardEnchantments.LIMB_PROTECTION);
        }
        // Levels are summed over every covering piece. With leggings at 4 and boots at 3, 70% is
        // capped to 60% for a leg.
        return Math.min(0.6f, 0.1f * levels);
    }

    /**
     * Where a hit lands. A blow with a living attacker or a direct entity is placed by
     * {@link AimSystem} when it was aimed, is a decapitation, or comes from a projectile;
     * otherwise it lands by a weighted random roll. Uncaused fire and explosions hit the
     * torso; other uncaused damage hits no part.
     */
    @Nullable
    private static BodyPart locate(LivingEntity victim, DamageSource source) {
        Entity direct = source.getDirectEntity();
        boolean caused = source.getEntity() instanceof LivingEntity || direct != null;
        if (caused) {
            if (!AimSystem.aimed(source) && !source.is(SupernaturalDamageTypes.DECAPITATION)
                    && !(direct instanceof Projectile))
                return body(victim);
            return AimSystem.partOf(victim, source);
        }
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION))
            return BodyPart.TORSO;
        return null;
    }

    /** A random part, weighted: torso 40%, each arm 14%, each leg 12%, head 6%, heart 2%. */
    private static BodyPart body(LivingEntity victim) {
        // Cumulative bounds: 0-39 torso, 40-53 and 54-67 arms, 68-79 and 80-91 legs, 92-97 head,
        // 98-99 heart.
        int roll = victim.getRandom().nextInt(100);
        if (roll < 40) return BodyPart.TORSO;
        if (roll < 54) return BodyPart.RIGHT_ARM;
        if (roll < 68) return BodyPart.LEFT_ARM;
        if (roll < 80) return BodyPart.RIGHT_LEG;
        if (roll < 92) return BodyPart.LEFT_LEG;
        if (roll < 98) return BodyPart.HEAD;
        return BodyPart.HEART;
    }

    // The armour slots covering each part: the head its own, the torso, heart and arms the
    // chest, the legs their leg and foot pieces.
    private static EquipmentSlot[] cover(BodyPart part) {
        return switch (part) {
            case HEAD -> new EquipmentSlot[]{EquipmentSlot.HEAD};
            case TORSO, HEART, RIGHT_ARM, LEFT_ARM -> new EquipmentSlot[]{EquipmentSlot.CHEST};
            case RIGHT_LEG, LEFT_LEG -> new EquipmentSlot[]{EquipmentSlot.LEGS, EquipmentSlot.FEET};
        };
    }

    /**
     * What the armour covering this part leaves of a blow: {@link CombatRules#getDamageAfterAbsorb}
     * against the summed flat armour and toughness of the covering pieces, scaled by
     * {@link #PART_ARMOR_SCALE}.
     */
    public static float armoured(LivingEntity victim, BodyPart part, DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = 0, toughness = 0;
        for (EquipmentSlot slot : cover(part)) {
            ItemStack worn = victim.getItemBySlot(slot);
            if (worn.isEmpty()) continue;
            float[] sum = {0, 0};
            worn.forEachModifier(slot, (attr, mod) -> {
                // Only flat ADD_VALUE modifiers count; percentage modifiers on the piece are
                // ignored here.
                if (mod.operation() != AttributeModifier.Operation.ADD_VALUE) return;
                if (attr.is(Attributes.ARMOR)) sum[0] += (float) mod.amount();
                else if (attr.is(Attributes.ARMOR_TOUGHNESS)) sum[1] += (float) mod.amount();
            });
            armor += sum[0];
            toughness += sum[1];
        }
        if (armor <= 0 && toughness <= 0) return amount;
        // A chestplate giving 8 flat armour counts as 20 against a hit on the torso, heart or an
        // arm.
        return CombatRules.getDamageAfterAbsorb(victim, amount, source,
                armor * PART_ARMOR_SCALE, toughness * PART_ARMOR_SCALE);
    }

    /**
     * Adds {@code amount} of damage to a part, destroying it at its pool and severing it at
     * {@link #REMOVED_AT} times the pool where it can be lost. Records the part and time of
     * the hit for {@link #onDeath}.
     */
    private static void wound(LivingEntity victim, BodyPart part, float amount, DamageSource source) {
        // getData attaches a fresh BodyHealth on first hit; from then on the body is tracked.
        BodyHealth h = victim.getData(HEALTH);
        if (h.removed(part)) return;
        // Stored as an ordinal; onDeath turns it back with BodyPart.values().
        h.lastPart = part.ordinal();
        h.lastHitTick = victim.level().getGameTime();
        // Struck means the source has an attacker or a direct entity.
        h.lastStruck = source.getEntity() != null || source.getDirectEntity() != null;
        float pool = pool(victim, part);
        // A construct's extra limbs and heads take double damage and are lost once their
        // pool is spent, without harming the main body's part.
        if (victim instanceof ConstructEntity c
                && (part.isLimb() || part == BodyPart.HEAD)
                && c.shape().count(part) > 0) {
            amount *= 2f;
            // The extra part's damage resets and the part is lost; the main body's part is left
            // untouched.
            if (h.damage(part) + amount >= pool) {
                h.setDamage(part, 0f);
                c.loseExtra(part, source);
                sync(victim, h);
                return;
            }
        }
        // Severable parts can take damage past their pool, up to the sever point.
        boolean severable = canLoseLimb(victim, part);
        // If poolScale were 0.5 on a 20-health body, the pool would be 10. A severable part could
        // then collect up to 30 damage before coming off, while any other part stops at 10.
        float cap = severable ? pool * REMOVED_AT : pool;
        h.setDamage(part, Math.min(cap, h.damage(part) + amount));
        // Destroy comes before sever, so a part that goes straight past its pool to the sever
        // point still gets the destroyed message and effects. The small tolerance lets float sums
        // count as reaching the cap.
        if (!h.destroyed(part) && h.damage(part) >= pool) destroy(victim, h, part, source);
        if (severable && h.damage(part) >= cap - 0.001f) sever(victim, h, part, source);
        sync(victim, h);
    }

    private static void destroy(LivingEntity victim, BodyHealth h, BodyPart part, DamageSource source) {
        h.setDestroyed(part, true);

        if (victim instanceof ServerPlayer p) {
            p.displayClientMessage(Component.literal("Your " + part.lowerName() + " is "
                    + (part.breaks() ? "broken." : "destroyed.")).withStyle(ChatFormatting.DARK_RED), true);
        }
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != victim) {
            attacker.displayClientMessage(Component.literal(victim.getName().getString() + "'s "
                    + part.lowerName() + " is " + (part.breaks() ? "broken." : "destroyed."))
                    .withStyle(ChatFormatting.RED), true);
        }

        // A tattoo on a destroyed part is ruined.
        if (AntiDemonTattooAbility.tattooPart(victim) == part) AntiDemonTattooAbility.ruin(victim);

        // Deaths are queued and carried out on the next server tick.
        if (part == BodyPart.HEAD && headKills(victim)) {
            PENDING.add(new PendingKill(victim,
                    victim.damageSources().source(SupernaturalDamageTypes.DECAPITATION, source.getEntity()), part));
        } else if (part == BodyPart.HEART && needsHeart(victim)) {
            PENDING.add(new PendingKill(victim, source, part));
        }
        applyEffects(victim, h);
    }

    /** Clear a part to its severed state: removed, with every wound, splint, bandage, graft
     *  and rot gone with it. */
    private static void takeOff(BodyHealth h, BodyPart part) {
        h.setRemoved(part, true);
        h.setDestroyed(part, false);
        h.setDamage(part, 0f);
        h.setSplinted(part, false);
        h.setBandage(part, 0);
        h.setGraft(part, null);
        h.setRot(part, 0f);
    }

    /**
     * Takes a part off the body and drops it. A graft drops as the graft's flesh, anything
     * else as the victim's own. Losing the torso takes the remaining limbs with it, and the
     * whole set drops as one remains item.
     */
    private static void sever(LivingEntity victim, BodyHealth h, BodyPart part, DamageSource source) {
        LimbSource own = LimbSource.of(victim);
        // The graft is read before takeOff clears it, so the dropped piece shows the flesh it was
        // really made of.
        LimbSource graft = h.graft(part);
        LimbSource piece = graft != null ? graft : own;
        RemainsBody fallen = RemainsBody.EMPTY.with(part, piece);

        takeOff(h, part);
        if (part == BodyPart.TORSO) {
            for (BodyPart child : BodyPart.LIMBS) {
                if (!child.breaks() || h.removed(child)
                        || (child.isArm() && victim.getType().is(FOLDED_ARMS))) continue;
                // As above, each child's graft is read before its own takeOff wipes it.
                fallen = fallen.with(child, h.graft(child) != null ? h.graft(child) : own);
                takeOff(h, child);
            }
        }
        // The torso drops as one remains item only if at least one limb went with it. A lone torso
        // drops as a plain limb item.
        boolean wholeSet = part == BodyPart.TORSO && fallen.parts().size() > 1;

        if (victim.level() instanceof ServerLevel level) {
            // The item drops at arm height for arms, mid-body for the torso and low for legs.
            double y = victim.getY() + victim.getBbHeight() * (part.isArm() ? 0.65 : part == BodyPart.TORSO ? 0.45 : 0.25);
            ItemStack falls = wholeSet ? FleshItems.remains(FleshLayout.lying(fallen, Direction.NORTH, null, false), List.of())
                    : LimbItem.of(part, piece);
            ItemEntity drop = new ItemEntity(level, victim.getX(), y, victim.getZ(), falls);
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
        if (victim instanceof ServerPlayer p) p.displayClientMessage(Component.literal(wholeSet
                ? "Your body falls away from your head."
                : "Your " + part.lowerName() + " is gone.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != victim) attacker.displayClientMessage(
                Component.literal("You take " + victim.getName().getString() + "'s "
                        + part.lowerName() + " off.").withStyle(ChatFormatting.RED), true);

        LimbEffects.onLimbsChanged(victim);
        applyEffects(victim, h);
    }

    // ---------- damage multipliers and queued deaths ----------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent.Pre event) {
        BodyHealth h = peek(event.getEntity());
        if (h == null) return;
        float mult = 1f;
        // Both destroyed stack to triple damage.
        if (h.destroyed(BodyPart.TORSO)) mult *= TORSO_MULT;
        if (h.destroyed(BodyPart.HEART)) mult *= HEART_MULT;
        if (mult != 1f) event.setNewDamage(event.getNewDamage() * mult);
    }

    private record PendingKill(LivingEntity victim, DamageSource source, BodyPart part) {}
    private static final List<PendingKill> PENDING = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        // Work on a copy and clear the queue first: die() can set off further hits that destroy a
        // head or heart and queue new kills, which would otherwise change the list mid-loop.
        // Anything queued during this pass waits for the next tick.
        List<PendingKill> now = new ArrayList<>(PENDING);
        PENDING.clear();
        for (PendingKill k : now) {
            LivingEntity v = k.victim();
            // The victim may have died some other way or been unloaded since it was queued.
            if (!v.isAlive() || v.isRemoved()) continue;
            // Record which part was fatal before the death.
            BodyHealth fatal = peek(v);
            // Set before die() so that death handlers can tell which part was fatal.
            if (fatal != null) fatal.fatalPart = k.part().ordinal();
            v.setHealth(0f);
            v.die(k.source());
        }
    }

    // ---------- healing ----------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity e = event.getEntity();
        BodyHealth h = peek(e);
        if (h == null || event.getAmount() <= 0 || e.level().isClientSide()) return;
        // Healing is shared out to every part as the same fraction of its pool; the head gets half.
        float share = event.getAmount() / Math.max(1f, e.getMaxHealth());
        for (BodyPart part : BodyPart.values()) mend(e, h, part, share * (part == BodyPart.HEAD ? 0.5f : 1f));
        applyEffects(e, h);
        sync(e, h);
    }

    /** May this part's damage be reduced right now? Never when removed or fully rotted; a
     *  broken part only when splinted and bandaged, unless the body knits itself. */
    public static boolean canMend(LivingEntity e, BodyHealth h, BodyPart part) {
        if (h.removed(part)) return false;
        if (h.rot(part) >= 1f) return false;
        // A broken limb on a body that doesn't knit needs both a splint and a live bandage before
        // it can mend at all.
        if (part.breaks() && h.destroyed(part) && !knitsItself(e)) return h.splinted(part) && h.bandaged(part);
        return true;
    }

    /** Reduce the part's damage by {@code share} of its pool, and bring a destroyed part back
     *  into use once enough of it has mended. */
    private static void mend(LivingEntity e, BodyHealth h, BodyPart part, float share) {
        // Undamaged parts are skipped, so a whole part is never pushed further.
        if (h.damage(part) <= 0f || !canMend(e, h, part)) return;
        float pool = pool(e, part);
        h.setDamage(part, h.damage(part) - pool * share);
        // With a pool of 10, a destroyed part works again once its damage falls to 7.5 or less.
        if (h.destroyed(part) && h.damage(part) <= pool * (1f - MENDED)) {
            h.setDestroyed(part, false);
            h.setSplinted(part, false);   // the splint comes off
            if (e instanceof ServerPlayer p) p.displayClientMessage(
                    Component.literal("Your " + part.lowerName() + " works again.").withStyle(ChatFormatting.GREEN), true);
        }
    }

    // ---------- breathlessness: a missing torso means you can't breathe ----------

    /**
     * With the torso gone there's nothing to breathe with: air drains out of water too, and
     * once it runs out the entity takes drowning damage. Spirits and creative/spectator
     * players are exempt.
     */
    @SubscribeEvent
    public static void onBreathless(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e) || e.level().isClientSide()
                || !e.isAlive() || !e.hasData(HEALTH)) return;

        BodyHealth h = e.getData(HEALTH);
        if (!h.removed(BodyPart.TORSO) || isSpirit(e)) return;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return;

        // Underwater, vanilla already drains the air; elsewhere drain it here.
        int air = e.getAirSupply() - (e.isEyeInFluid(FluidTags.WATER) ? 0 : 5);
        // As in vanilla drowning, damage comes at -20 air and the counter resets to 0, so with no
        // torso the hits repeat for as long as the torso stays gone.
        if (air <= -20) {
            air = 0;
            e.hurt(e.damageSources().drown(), 2f);
        }
        e.setAirSupply(air);
    }

    // ---------- rot ----------

    /** Rot a Frankenstein's part gains per second (0 = never); the torso rots at half speed. */
    private static float rotPerSecond(BodyPart part) {
        float minutes = (float) WaywardConfig.frankensteinRotMinutes();
        // With a setting of 10 minutes a limb gains 1/600 per second. It rots through at 10
        // minutes and falls off at 20; the torso takes 20 and 40.
        float perSecond = minutes <= 0 ? 0f : 1f / (minutes * 60f);
        return part == BodyPart.TORSO ? perSecond / 2f : perSecond;
    }

    /**
     * A Frankenstein's limbs rot over time: at 1 a part is rotted through and destroyed, at 2
     * a part that can be lost falls away. Constructs and creative/spectator players are skipped.
     */
    private static void rot(LivingEntity e) {
        if (raceOf(e) != WaywardRaces.FRANKENSTEIN.get()
                || e instanceof ConstructEntity) return;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        BodyHealth h = e.getData(HEALTH);
        for (BodyPart part : BodyPart.LIMBS) {
            if (h.removed(part)) continue;
            float before = h.rot(part);
            float after = before + rotPerSecond(part);
            h.setRot(part, after);
            // Only the crossing of 1 raises the message and destroys the part, so it happens once
            // per rot.
            if (before < 1f && after >= 1f) {
                h.setDestroyed(part, true);
                // Damage is raised to at least the pool so the destroyed flag and the health
                // fraction agree.
                h.setDamage(part, Math.max(h.damage(part), pool(e, part)));
                if (e instanceof ServerPlayer p) p.displayClientMessage(Component.literal(
                        "Your " + part.lowerName() + " has rotted through.")
                        .withStyle(ChatFormatting.DARK_GREEN), false);
            }
            // Parts that can't be lost keep rotting but stay on, destroyed.
            if (after >= 2f && canLoseLimb(e, part)) {
                if (e instanceof ServerPlayer p) p.displayClientMessage(Component.literal(
                        "Your rotten " + part.lowerName() + " falls away.")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD), false);
                sever(e, h, part, e.damageSources().generic());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e) || e.level().isClientSide()) return;
        // Runs once a second, which is why REGEN, HEAD_REGEN, BANDAGE_REGEN and rot are given per
        // second.
        if (e.tickCount % 20 != 0) return;

        // Rot runs before peek because rot() uses getData, which creates the data for a
        // Frankenstein that had none.
        if (e.isAlive()) { rot(e); }

        BodyHealth h = peek(e);
        if (h == null || !e.isAlive()) return;
        for (BodyPart part : BodyPart.values()) {
            float share = part == BodyPart.HEAD ? HEAD_REGEN : REGEN;
            if (h.bandaged(part)) {
                share += BANDAGE_REGEN;
                // One second's worth of bandage time. BANDAGE_TICKS of 2400 lasts 120 of these
                // steps, two minutes.
                h.setBandage(part, h.bandage(part) - 20);
            }
            mend(e, h, part, share);
        }
        applyEffects(e, h);
        // Once the body has fully mended, drop its data entirely.
        if (h.whole()) {
            clearLegs(e);
            // Forced dirty so the final all-healthy state reaches clients before the data goes
            // away.
            h.dirty = true;
            sync(e, h);
            e.removeData(HEALTH);
        } else {
            sync(e, h);
        }
    }

    /**
     * Why a part can't be tended with a splint or a bandage, or null if it can. A splint
     * needs a broken arm or leg not yet splinted; a bandage needs a damaged or destroyed part
     * not yet bandaged.
     */
    @Nullable
    public static String careRefusal(LivingEntity target, BodyPart part, boolean splint) {
        if (!hasBody(target)) return "There is no body there to tend.";
        BodyHealth h = peek(target);
        if (h != null && h.removed(part)) return "The " + part.lowerName() + " is gone. A bandage won't bring it back.";
        if (splint) {
            if (!part.breaks()) return "A splint is for an arm or a leg.";
            if (h == null || !h.destroyed(part)) return "The " + part.lowerName() + " isn't broken.";
            if (h.splinted(part)) return "The " + part.lowerName() + " is already splinted.";
        } else {
            // A bandage needs some damage or a destroyed part.
            if (h == null || (h.damage(part) <= 0 && !h.destroyed(part))) return "The " + part.lowerName() + " is whole.";
            if (h.bandaged(part)) return "The " + part.lowerName() + " is already bandaged.";
        }
        return null;
    }

    /** Apply a splint or a fresh bandage to a part; {@link #careRefusal} is checked by the caller. */
    public static void applyCare(LivingEntity target, BodyPart part, boolean splint) {
        BodyHealth h = target.getData(HEALTH);
        if (splint) h.setSplinted(part, true); else h.setBandage(part, BANDAGE_TICKS);
        h.dirty = true;
        sync(target, h);
    }

    /** Bring a removed part back, clean: no damage, no rot. Returns false if it wasn't removed. */
    public static boolean regrow(LivingEntity e, BodyPart part) {
        BodyHealth h = peek(e);
        if (h == null || !h.removed(part)) return false;
        h.setRemoved(part, false);
        h.setDamage(part, 0f);
        h.setDestroyed(part, false);
        h.setRot(part, 0f);
        LimbEffects.onLimbsChanged(e);
        applyEffects(e, h);
        sync(e, h);
        return true;
    }

    /**
     * Clears all rot and restores every part that isn't a graft; grafts keep their state.
     * Returns the count of removed non-grafted limbs regrown.
     */
    public static int restoreFully(LivingEntity e) {
        BodyHealth h = peek(e);
        if (h == null) return 0;
        int regrown = 0;
        // Counted before the loop below, which clears the removed flags this relies on.
        for (BodyPart part : BodyPart.LIMBS) if (h.removed(part) && h.graft(part) == null) regrown++;
        for (BodyPart part : BodyPart.values()) {
            h.setRot(part, 0f);
            // Grafted parts keep their wounds, splint and removal state; only their rot is
            // cleared.
            if (h.graft(part) == null) {
                h.setRemoved(part, false);
                h.setDestroyed(part, false);
                h.setDamage(part, 0f);
                h.setSplinted(part, false);
            }
        }
        LimbEffects.onLimbsChanged(e);
        applyEffects(e, h);
        sync(e, h);
        return regrown;
    }

    /** Sever a part instantly, dropping it. A no-op where {@link #canLoseLimb} refuses. */
    public static void sever(LivingEntity e, BodyPart part) {
        if (!canLoseLimb(e, part)) return;
        BodyHealth h = e.getData(HEALTH);
        // Already gone: nothing to drop.
        if (h.removed(part)) return;
        sever(e, h, part, e.damageSources().generic());
        sync(e, h);
    }

    /** Remove any part outright, with nothing dropped. */
    public static void removeLimb(LivingEntity e, BodyPart part) {
        BodyHealth h = e.getData(HEALTH);
        h.setRot(part, 0f);
        h.setRemoved(part, true);
        h.setDestroyed(part, false);
        h.setDamage(part, 0f);
        h.setSplinted(part, false);
        h.setBandage(part, 0);
        h.setGraft(part, null);
        LimbEffects.onLimbsChanged(e);
        applyEffects(e, h);
        sync(e, h);
    }

    /** Fit a limb from another source: the part is healthy again, wearing that flesh. */
    public static void graft(LivingEntity e, BodyPart part, LimbSource source) {
        BodyHealth h = e.getData(HEALTH);
        h.setRot(part, 0f);
        h.setRemoved(part, false);
        h.setDestroyed(part, false);
        h.setDamage(part, 0f);
        h.setSplinted(part, false);
        h.setGraft(part, source);
        LimbEffects.onLimbsChanged(e);
        applyEffects(e, h);
        sync(e, h);
    }

    // ---------- body exchange ----------

    /** The body's saved state; an empty tag if it isn't tracked. */
    public static CompoundTag snapshot(LivingEntity e) {
        BodyHealth h = peek(e);
        return h == null ? new CompoundTag() : h.serializeNBT(e.registryAccess());
    }

    /** Load a state saved by {@link #snapshot}; an empty tag means a whole body. */
    public static void restore(LivingEntity e, CompoundTag tag) {
        // An empty tag is what snapshot gives for an untracked body, so restoring it means a whole
        // body.
        if (tag.isEmpty()) {
            if (e.hasData(HEALTH)) e.removeData(HEALTH);
            clearLegs(e);
            resync(e);
            LimbEffects.onLimbsChanged(e);
            // The main arm is worked out afresh, since the restored arms may differ.
            if (e instanceof ServerPlayer p) p.setMainArm(mainArmFor(p));
            return;
        }
        BodyHealth h = e.getData(HEALTH);
        h.deserializeNBT(e.registryAccess(), tag);
        applyEffects(e, h);
        sync(e, h);
        LimbEffects.onLimbsChanged(e);
        if (e instanceof ServerPlayer p) p.setMainArm(mainArmFor(p));
    }

    private static void applyEffects(LivingEntity e, BodyHealth h) {
        // Legs out of use slow the entity down.
        setLeg(e, RIGHT_LEG_MOD, h.outOfUse(BodyPart.RIGHT_LEG));
        setLeg(e, LEFT_LEG_MOD, h.outOfUse(BodyPart.LEFT_LEG));

        // Players only: the main hand moves to the left when the right arm is out of use and
        // the left one isn't.
        if (e instanceof ServerPlayer p) {
            boolean rightOut = h.outOfUse(BodyPart.RIGHT_ARM);
            boolean left = rightOut && !h.outOfUse(BodyPart.LEFT_ARM);
            // Only a real change marks the data dirty, so this runs every second without
            // resending.
            if (h.savedMainArm != (left ? 1 : 0)) { h.savedMainArm = left ? 1 : 0; h.dirty = true; }
            HumanoidArm want = left ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            if (p.getMainArm() != want) p.setMainArm(want);
        }
    }

    /** The player's effective main arm: LEFT when the right arm is out of use and the left
     *  one isn't, otherwise RIGHT. */
    public static HumanoidArm mainArmFor(Player p) {
        BodyHealth h = peek(p);
        return h != null && h.outOfUse(BodyPart.RIGHT_ARM) && !h.outOfUse(BodyPart.LEFT_ARM)
                ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    private static void setLeg(LivingEntity e, ResourceLocation id, boolean broken) {
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // The presence check keeps exactly one modifier per leg; the attribute refuses a second
        // modifier with the same id.
        boolean has = speed.getModifier(id) != null;
        if (broken && !has) {
            // ADD_MULTIPLIED_TOTAL at -0.4 leaves 60% of speed. Two broken legs multiply to 36%.
            speed.addPermanentModifier(new AttributeModifier(id, LEG_PENALTY,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!broken && has) {
            speed.removeModifier(id);
        }
    }

    private static void clearLegs(LivingEntity e) {
        setLeg(e, RIGHT_LEG_MOD, false);
        setLeg(e, LEFT_LEG_MOD, false);
    }

    /** Which arm an interaction hand maps to for this player (main/off relative to {@link Player#getMainArm}). */
    public static BodyPart armFor(Player p, InteractionHand hand) {
        // The off hand is taken as the side opposite the main arm.
        HumanoidArm side = hand == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
        return BodyPart.arm(side);
    }

    /**
     * Players only: a missing leg makes the player crawl (see {@link Crawling}), and a hand
     * whose arm is gone lets go of what it holds. Spirits are exempt.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player p = event.getEntity();
        if (p.level().isClientSide()) return;

        BodyHealth h = isSpirit(p) ? null : peek(p);
        // Losing either leg is enough to crawl.
        boolean legless = h != null && (h.removed(BodyPart.RIGHT_LEG) || h.removed(BodyPart.LEFT_LEG));
        Crawling.update(p, legless);

        if (h == null || (!h.removed(BodyPart.RIGHT_ARM) && !h.removed(BodyPart.LEFT_ARM))) return;
        // A hand with no arm can hold nothing: the item goes to the inventory, or to the floor.
        for (InteractionHand hand : InteractionHand.values()) {
            if (h.removed(armFor(p, hand))) {
                ItemStack held = p.getItemInHand(hand);
                if (held.isEmpty()) continue;
                // The free slot is found while the hand still holds the item, so it is never
                // the slot just emptied.
                int free = p.getInventory().getFreeSlot();
                p.setItemInHand(hand, ItemStack.EMPTY);
                // If the inventory is full, the item is thrown to the floor.
                if (free >= 0) p.getInventory().setItem(free, held);
                else p.drop(held, true, false);
                p.displayClientMessage(Component.literal("There is no hand there to hold it.")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    // ---------- use prevention ----------

    /** Both arms out of use (server side, not a spirit). */
    private static boolean armless(Player p) {
        return !p.level().isClientSide() && !isSpirit(p)
                && outOfUse(p, BodyPart.RIGHT_ARM) && outOfUse(p, BodyPart.LEFT_ARM);
    }

    private static void refuse(Player p) {
        p.displayClientMessage(Component.literal("Neither arm will answer you.").withStyle(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (armless(event.getEntity())) { event.setCanceled(true); refuse(event.getEntity()); }
    }

    /** Using a held item on a block is denied; the block itself may still be used. */
    @SubscribeEvent
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        Player p = event.getEntity();
        // With an empty hand the block can still be used normally.
        if (!armless(p) || event.getItemStack().isEmpty()) return;
        event.setUseItem(TriState.FALSE);
        refuse(p);
    }

    @SubscribeEvent
    public static void onUseOnEntity(PlayerInteractEvent.EntityInteract event) {
        if (armless(event.getEntity()) && !event.getItemStack().isEmpty()) {
            event.setCanceled(true); refuse(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onStartUsing(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player p && armless(p)) event.setCanceled(true);
    }

    /** Attacking with something held is denied; an empty-handed attack still goes through. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player p = event.getEntity();
        if (armless(p) && !p.getMainHandItem().isEmpty()) {
            event.setCanceled(true); refuse(p);
        }
    }

    /**
     * On death, a severable part struck in the last tick comes off. Players have their body
     * recorded for their remains; a beheading by a living attacker drops the head of a
     * player, or of an entity that can lose limbs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // Only a hit struck this tick or the one before counts as the killing blow's part.
        BodyHealth h = peek(dead);
        // A hit counts as the killing blow's part only if it was struck this tick or the tick
        // before. An older wound says nothing about how the entity died.
        BodyPart struck = h != null && h.lastStruck && h.lastHitTick >= level.getGameTime() - 1
                ? BodyPart.values()[h.lastPart] : null;
        boolean head = event.getSource().is(SupernaturalDamageTypes.DECAPITATION) || struck == BodyPart.HEAD;
        boolean beheaded = head && event.getSource().getEntity() instanceof LivingEntity;

        // struck is non-null only when h is, so h is safe to use here.
        if (struck != null && struck.breaks() && canLoseLimb(dead, struck) && !h.removed(struck)) {
            sever(dead, h, struck, event.getSource());
            sync(dead, h);
        }

        if (dead instanceof ServerPlayer p) {
            // Saved on the player so their remains can be built after death.
            p.getPersistentData().put("waywardcraft:death_body", RemainsBody.of(p, beheaded).save());

            if (beheaded) {
                // The empty string is passed as the fallback death id.
                String deathId = GhostConversion.deathIdAtDeath(p, "");
                dropHead(level, p, FleshItems.skull(
                        LimbSource.of(p),
                        new RemainsComponent(
                                p.getUUID(), deathId), false));
            }
            return;
        }
        if (beheaded && canLoseLimbs(dead)) {
            RemainsComponent death = dead instanceof HumanEntity person
                    ? NpcRemains.record(person) : null;
            dead.getPersistentData().putBoolean("waywardcraft:died_headless", true);
            ItemStack skull = FleshItems.skull(LimbSource.of(dead), death, false);
            dropHead(level, dead, skull);
        }
    }

    private static void dropHead(ServerLevel level, LivingEntity dead, ItemStack skull) {
        ItemEntity drop = new ItemEntity(level, dead.getX(), dead.getY() + dead.getBbHeight() * 0.8, dead.getZ(), skull);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    // ---------- body exchange ----------

    /**
     * Reset the entity's body to the given remains: every wound cleared, parts missing from
     * {@code body} removed (except the torso), and parts from another source fitted as grafts.
     */
    public static void becomeBody(LivingEntity e, RemainsBody body) {
        LimbSource own = LimbSource.of(e);
        BodyHealth h = e.getData(HEALTH);
        for (BodyPart part : BodyPart.values()) {
            h.setDestroyed(part, false);
            h.setDamage(part, 0f);
            h.setSplinted(part, false);
            h.setBandage(part, 0);
            h.setRemoved(part, false);
            h.setGraft(part, null);
            h.setRot(part, 0f);
        }
        for (BodyPart part : BodyPart.LIMBS) {
            LimbSource src = body.get(part);
            // The torso is never marked removed, even if the remains lack it.
            if (src == null) { if (part != BodyPart.TORSO) h.setRemoved(part, true); }
            else if (!src.sameAs(own)) h.setGraft(part, src);
        }
        h.dirty = true;
        LimbEffects.onLimbsChanged(e);
        applyEffects(e, h);
        sync(e, h);
    }

    // ---------- respawn continuity ----------

    /** Grafts carry over to the new player copy; the main arm resets to RIGHT. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BodyHealth old = peek(event.getOriginal());
        // Only grafts carry over. Wounds, removed parts and rot start fresh on the new copy.
        if (old != null && !old.grafts().isEmpty()) {
            BodyHealth now = p.getData(HEALTH);
            old.grafts().forEach(now::setGraft);
            LimbEffects.onLimbsChanged(p);
        }
        p.setMainArm(HumanoidArm.RIGHT);
    }

    // ---------- sync ----------

    private static void sync(LivingEntity e, BodyHealth h) {
        // Sends only when something was marked changed; the flag is cleared first.
        if (!h.dirty) return;
        h.dirty = false;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, payload(e, h));
    }

    /** Part health as percentages 0..100 (100 = untouched), plus masks, tattoo, grafts and rot. */
    public static S2CBodyPartsPayload payload(LivingEntity e, @Nullable BodyHealth h) {
        byte[] frac = new byte[BodyPart.values().length];
        for (BodyPart part : BodyPart.values()) {
            // Percentages 0..100 fit in a byte. Removed parts read 0 and untracked bodies read
            // 100.
            frac[part.ordinal()] = (byte) (h == null ? 100
                    : h.removed(part) ? 0 : Math.round(100f * Math.max(0f, 1f - h.damage(part) / pool(e, part))));
        }
        BodyPart tattoo = AntiDemonTattooAbility.tattooPart(e);
        CompoundTag grafts = new CompoundTag();
        if (h != null) h.grafts().forEach((p, src) -> grafts.put(p.id(), src.save()));
        byte[] rot = new byte[BodyPart.values().length];
        // Rot of 1.0, rotted through, is sent as 100.
        if (h != null) for (BodyPart p : BodyPart.values()) rot[p.ordinal()] = (byte) Math.round(h.rot(p) * 100f);
        // -1 stands for no tattoo.
        return new S2CBodyPartsPayload(e.getId(), frac, h == null ? 0 : h.destroyedMask(),
                h == null ? 0 : h.removedMask(), h == null ? 0 : h.splintedMask(), h == null ? 0 : h.bandagedMask(),
                tattoo == null ? -1 : tattoo.ordinal(), grafts, rot);
    }

    /** Send the entity's full body state to everyone tracking it, and to itself. */
    public static void resync(LivingEntity e) {
        if (e.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, payload(e, peek(e)));
    }

    /** Send the entity's body state to a single viewer. */
    public static void sendTo(ServerPlayer viewer, LivingEntity e) {
        PacketDistributor.sendToPlayer(viewer, payload(e, peek(e)));
    }

    /** Only entities with tracked body health or a tattoo need their state sent. */
    private static boolean worthSending(LivingEntity e) {
        return peek(e) != null || AntiDemonTattooAbility.tattooPart(e) != null;
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity e
                && event.getEntity() instanceof ServerPlayer viewer && worthSending(e)) {
            PacketDistributor.sendToPlayer(viewer, payload(e, peek(e)));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // No BodyHealth means a whole body: the main arm goes back to RIGHT.
            BodyHealth h = peek(p);
            if (h != null) applyEffects(p, h);
            else p.setMainArm(HumanoidArm.RIGHT);
            LimbEffects.onLimbsChanged(p);
            // A login sends only to the player themself; others get the state when they start
            // tracking.
            if (worthSending(p)) PacketDistributor.sendToPlayer(p, payload(p, h));
        }
    }
}
