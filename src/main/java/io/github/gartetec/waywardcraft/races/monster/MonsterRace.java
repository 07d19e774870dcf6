/*
 * Defines a monster species from a kind, a tier and a grace flag. The constructor registers fixed
 * attack, health, attack-speed and movement modifiers scaled from the tier and kind, and derives
 * the ids of every transient modifier from the species id. The server-side slow tick (onTick) adds
 * or removes the grace and werewolf wolf-form bonuses, and applies regeneration, night vision,
 * vampire sun burn, powers and mob hunger. The fast tick toggles the claws and the sneaking
 * modifiers, and removeAttributeModifiers strips them all. onHurt first multiplies incoming damage
 * for weaknesses, then caps it for vampire fire or undying kinds.
 */
package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A monster species: one {@link MonsterKind} at one {@link MonsterTier},
 * optionally graced.
 */
public class MonsterRace extends SupernaturalRace {
    /** Grace-enhancement marker; the species instance stores it as its variant. */
    public static final String VARIANT_GRACE = "grace";

    /** Wolf-form marker in a {@link MonsterKind#WEREWOLF}'s race tag. */
    public static final String TAG_WOLF_FORM = "wolf_form";

    public static final String TAG_BITES_HUMAN = "bites_human";
    public static final String TAG_CONVERTED_PLAYERS = "converted_players";
    public static final String TAG_CONVERTED_MOBS = "converted_mobs";

    // Mob-thrall state: its master, the stay flag and a hunger gauge.
    public static final String TAG_HUNGER = "mob_hunger";
    public static final String TAG_MASTER = "master";
    public static final String TAG_STAY = "stay";

    /**
     * Attack and health are flat additions, while speed and attack speed are fractions of the
     * total; for example a multiplier of 2 gives +6 attack, +20 health and +60% movement speed.
     */
    private static final double BASE_ATTACK = 3.0;
    private static final double BASE_HEALTH = 10.0;
    private static final double BASE_SPEED = 0.3;
    
    private static final double BASE_ATTACK_SPEED = 0.2;
    /**
     * Grace adds this fraction of each base value, scaled further by the tier and the configured
     * multiplier in onTick.
     */
    private static final double GRACE_BONUS = 0.3;
    /** The wolf form's bonus on attack, health and speed. */
    private static final double WOLF_FORM_BONUS = 0.3;
    /** Bonus attack damage of the claws on bare hands. */
    private static final double CLAW_DAMAGE = 5.0;

    /**
     * Each species derives its modifier ids from its own id, so the modifiers of two species never
     * collide on an entity.
     */
    private final MonsterKind kind;
    private final MonsterTier tier;
    private final boolean graced;
    private final String id;
    private final net.minecraft.resources.ResourceLocation graceAttack;
    private final net.minecraft.resources.ResourceLocation graceHealth;
    private final net.minecraft.resources.ResourceLocation graceSpeed;
    private final net.minecraft.resources.ResourceLocation graceAttackSpeed;
    private final net.minecraft.resources.ResourceLocation wolfAttack;
    private final net.minecraft.resources.ResourceLocation wolfHealth;
    private final net.minecraft.resources.ResourceLocation wolfSpeed;
    private final net.minecraft.resources.ResourceLocation wolfScale;
    private final net.minecraft.resources.ResourceLocation clawId;
    private final net.minecraft.resources.ResourceLocation sneakSpeedId;
    private final net.minecraft.resources.ResourceLocation sneakJumpId;

    public MonsterRace(MonsterKind kind, MonsterTier tier) {
        this(kind, tier, false);
    }

    /**
     * Difficulty follows the tier: ALPHA is EXTREME, ELITE is HARD, and every other tier is
     * INTERMEDIATE.
     */
    public MonsterRace(MonsterKind kind, MonsterTier tier, boolean graced) {
        super(tier == MonsterTier.ALPHA ? Difficulty.EXTREME
                : tier == MonsterTier.ELITE ? Difficulty.HARD : Difficulty.INTERMEDIATE);
        this.kind = kind;
        this.tier = tier;
        this.graced = graced;
        // A graced race with tier prefix "x" and kind id "y" gets the id "graced_x_y"; an empty
        // prefix drops both itself and its underscore.
        this.id = (graced ? "graced_" : "") + (tier.prefix().isEmpty() ? "" : tier.prefix() + "_") + kind.id();

        // A multiplier of 1.5 with a stat scale of 2 gives m = 3, which means +9 attack, +30
        // health and +60% attack speed; a zero or negative m adds none of the three.
        double m = tier.multiplier() * kind.statScale();
        if (m > 0) {
            addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    rl(id + "_attack"), BASE_ATTACK * m, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.MAX_HEALTH,
                    rl(id + "_health"), BASE_HEALTH * m, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.ATTACK_SPEED,
                    rl(id + "_attack_speed"), BASE_ATTACK_SPEED * m, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        // Movement speed uses the kind's speed scale, but a kind whose stat scale is not positive
        // gets no speed bonus; a multiplier of 2 and a speed scale of 0.5 give +30% movement
        // speed.
        double speed = tier.multiplier() * (kind.statScale() > 0 ? 1 : 0) * kind.speedScale();
        if (speed > 0) {
            addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    rl(id + "_speed"), BASE_SPEED * speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        // Tinks are shrunk and hit weaker.
        if (kind == MonsterKind.TINK) {
            // The -0.75 total multiplier leaves a tink at a quarter of its size, and the -4 attack
            // stacks with the tier's attack bonus.
            addAttributeModifier(Attributes.SCALE,
                    rl(id + "_scale"), -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    rl(id + "_tink_attack"), -4.0, AttributeModifier.Operation.ADD_VALUE);
        }
        // These ids get their modifiers only from the tick methods, as transient modifiers, and
        // removeAttributeModifiers clears every one of them.
        this.graceAttack = rl(id + "_grace_attack");
        this.graceHealth = rl(id + "_grace_health");
        this.graceSpeed = rl(id + "_grace_speed");
        this.graceAttackSpeed = rl(id + "_grace_attack_speed");
        this.wolfAttack = rl(id + "_wolf_attack");
        this.wolfHealth = rl(id + "_wolf_health");
        this.wolfSpeed = rl(id + "_wolf_speed");
        this.wolfScale = rl(id + "_wolf_scale");
        this.clawId = rl(id + "_claws");
        this.sneakSpeedId = rl(id + "_sneak_speed");
        this.sneakJumpId = rl(id + "_sneak_jump");
    }

    /**
     * Every id this class creates lives under the "waywardcraft" namespace.
     */
    private static net.minecraft.resources.ResourceLocation rl(String path) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    public MonsterKind getKind() {
        return kind;
    }

    public MonsterTier getTier() {
        return tier;
    }

    public String getId() {
        return id;
    }

    public boolean isAlpha() {
        return tier == MonsterTier.ALPHA;
    }

    public boolean isGraced() {
        return graced;
    }

    /** Graced races and the grace variant both count as grace-enhanced. */
    public static boolean isGraceEnhanced(SupernaturalRaceInstance instance) {
        // An ungraced race still counts as enhanced for one instance whose variant is "grace";
        // calling equals on the constant also copes with a null variant.
        return (instance.getRace() instanceof MonsterRace m && m.graced)
                || VARIANT_GRACE.equals(instance.getVariant());
    }

    public boolean isPoisonImmune(SupernaturalRaceInstance instance) {
        // onHurt uses this to waive the silver multiplier for alphas and grace-enhanced monsters.
        return isAlpha() || isGraceEnhanced(instance);
    }

    /** The kinds that carry natural weapons on bare hands. */
    public boolean hasClaws() {
        // An alpha of any kind has claws.
        return kind == MonsterKind.WEREWOLF || kind == MonsterKind.KITSUNE || isAlpha();
    }

    /** A werewolf in its full-moon wolf form. */
    public boolean isWolfForm(SupernaturalRaceInstance instance) {
        // A missing tag counts as human form; onTick writes the flag.
        return kind == MonsterKind.WEREWOLF && instance.getTag() != null
                && instance.getTag().getBoolean(TAG_WOLF_FORM);
    }

    // ───────────────────────── intrinsic ability ─────────────────────────────

    @Override
    public List<SupernaturalAbility> getIntrinsicAbilities(SupernaturalRaceInstance instance, LivingEntity entity) {
        List<SupernaturalAbility> list = new ArrayList<>();
        // A thrall of a kind other than vampire gets an empty list.
        if (tier == MonsterTier.THRALL) {
            // Thralls get nothing but the vampire's bite.
            if (kind == MonsterKind.VAMPIRE) list.add(WaywardAbilities.BITE.get());
            return list;
        }
        switch (kind) {
            case VAMPIRE -> {
                list.add(WaywardAbilities.BITE.get());
                list.add(WaywardAbilities.SNIFF.get());
            }
            case WEREWOLF -> list.add(WaywardAbilities.SNIFF.get());
            case SHAPESHIFTER -> list.add(WaywardAbilities.SHAPESHIFT.get());
            // Kinds without a case here take their abilities from MonsterPowers.
            default -> list.addAll(MonsterPowers.intrinsic(kind));
        }
        return list;
    }

    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        // A monster can never carry Smite.
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);
        // Only a server-side player is embodied and made visible; mobs and the client skip this
        // step.
        if (!living.level().isClientSide() && living instanceof ServerPlayer sp) {
            // Back into its own body, and visible again.
            io.github.gartetec.waywardcraft.possession.PossessionAPI.embody(sp);
            sp.setInvisible(false);
        }
    }

    /** Also strips the grace, wolf-form, claw and sneaking modifiers. */
    @Override
    public void removeAttributeModifiers(SupernaturalRaceInstance instance, LivingEntity entity) {
        // The super call removes the constructor's modifiers, and the calls after it cover all
        // eleven ids that the ticks may have added.
        super.removeAttributeModifiers(instance, entity);
        remove(entity, Attributes.ATTACK_DAMAGE, graceAttack, wolfAttack, clawId);
        remove(entity, Attributes.MAX_HEALTH, graceHealth, wolfHealth);
        remove(entity, Attributes.MOVEMENT_SPEED, graceSpeed, wolfSpeed);
        remove(entity, Attributes.ATTACK_SPEED, graceAttackSpeed);
        remove(entity, Attributes.SCALE, wolfScale);
        remove(entity, Attributes.SNEAKING_SPEED, sneakSpeedId);
        remove(entity, Attributes.JUMP_STRENGTH, sneakJumpId);
        // Clamp health to the lowered maximum.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
        // The silent sneaking goes with the species.
        if (kind == MonsterKind.VAMPIRE || kind == MonsterKind.VETALA) entity.setSilent(false);
    }

    private static void remove(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                               net.minecraft.resources.ResourceLocation... ids) {
        AttributeInstance inst = entity.getAttribute(attr);
        // An entity without this attribute is skipped.
        if (inst == null) return;
        for (net.minecraft.resources.ResourceLocation id : ids) inst.removeModifier(id);
    }

    /** Slow tick: grace and wolf bonuses, regen, sun burn, powers. */
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return true;
    }

    /** Server-side fast tick for the claw and sneaking toggles. */
    public boolean canFastTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide();
    }

    public void onFastTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // Claw damage only while the main hand is empty.
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // The claw modifier goes on once while a claw-bearing monster has an empty main hand,
            // and comes off as soon as it holds an item.
            boolean claws = hasClaws() && entity.getMainHandItem().isEmpty();
            if (claws && !attack.hasModifier(clawId)) {
                attack.addTransientModifier(new AttributeModifier(clawId, CLAW_DAMAGE, AttributeModifier.Operation.ADD_VALUE));
            } else if (!claws && attack.hasModifier(clawId)) {
                attack.removeModifier(clawId);
            }
        }
        // Vampire and vetala players sneak silently, faster and with a higher jump.
        if ((kind == MonsterKind.VAMPIRE || kind == MonsterKind.VETALA)
                && entity instanceof Player player) {
            // Silence and both bonuses follow the sneak key on each fast tick, so they all end
            // when the player stops sneaking.
            boolean sneaking = player.isShiftKeyDown();
            entity.setSilent(sneaking);
            toggleModifier(entity, Attributes.SNEAKING_SPEED, sneakSpeedId, 0.3, sneaking);
            toggleModifier(entity, Attributes.JUMP_STRENGTH, sneakJumpId, 0.2, sneaking);
        }
    }

    public void onTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // All the attribute, tag and effect changes below happen on the server only.
        if (entity.level().isClientSide()) return;
        boolean grace = isGraceEnhanced(instance);

        // Bonuses scale with the tier and the configured monster stat multiplier.
        double m = tier.multiplier() * WaywardConfig.monsterStatMultiplier();

        // With a tier multiplier of 2 and a config multiplier of 1.5, m = 3 and graceMult = 0.9,
        // giving +2.7 attack, +9 health, +27% speed and +18% attack speed; unlike the
        // constructor's bonuses, these follow the config.
        double graceMult = grace ? GRACE_BONUS * m : 0;
        toggleModifier(entity, Attributes.ATTACK_DAMAGE, graceAttack, BASE_ATTACK * graceMult, grace);
        toggleModifier(entity, Attributes.MAX_HEALTH, graceHealth, BASE_HEALTH * graceMult, grace);
        toggleMultiplier(entity, Attributes.MOVEMENT_SPEED, graceSpeed, BASE_SPEED * graceMult, grace);
        toggleMultiplier(entity, Attributes.ATTACK_SPEED, graceAttackSpeed, BASE_ATTACK_SPEED * graceMult, grace);

        // Werewolf: the wolf form, at night under the full moon.
        if (kind == MonsterKind.WEREWOLF) {
            Level level = entity.level();
            // Moon phase 0 is the full moon. The tag is written and marked dirty only when the
            // form changes, while the modifiers below are re-checked on every tick.
            boolean fullMoonNight = level.getMoonPhase() == 0 && level.isNight();
            boolean was = isWolfForm(instance);
            if (fullMoonNight != was) {
                instance.getOrCreateTag().putBoolean(TAG_WOLF_FORM, fullMoonNight);
                instance.markDirty();
                WaywardDebug.log(WaywardDebug.SPECIES, "{} wolf form -> {}", entity.getName().getString(), fullMoonNight);
            }
            // The wolf bonuses scale like grace, and the scale grows by a flat 0.2.
            double wolfMult = fullMoonNight ? WOLF_FORM_BONUS * m : 0;
            toggleModifier(entity, Attributes.ATTACK_DAMAGE, wolfAttack, BASE_ATTACK * wolfMult, fullMoonNight);
            toggleModifier(entity, Attributes.MAX_HEALTH, wolfHealth, BASE_HEALTH * wolfMult, fullMoonNight);
            toggleMultiplier(entity, Attributes.MOVEMENT_SPEED, wolfSpeed, BASE_SPEED * wolfMult, fullMoonNight);
            // And larger than a person.
            toggleModifier(entity, Attributes.SCALE, wolfScale, 0.2, fullMoonNight);
        }

        // Regeneration; a player needs food for it.
        boolean fed = !(entity instanceof Player p) || p.getFoodData().getFoodLevel() > 0;
        if (fed && entity.getHealth() < entity.getMaxHealth()
                && !entity.hasEffect(WaywardEffects.UNHEALABLE)) {
            // For example, a regeneration rate of 1 with a kind scale of 0.5 heals 0.5 per slow
            // tick, or 1.0 when grace-enhanced.
            double regen = tier.regenPerSec() * kind.regenScale();
            if (grace) regen *= 2.0;
            entity.heal((float) regen);
        }

        // Players keep night vision.
        if (entity instanceof Player) {
            net.minecraft.world.effect.MobEffectInstance sight =
                    entity.getEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
            // Once the effect falls below 300 ticks it is topped back up to 600, as an ambient
            // effect with no particles and no icon.
            if (sight == null || sight.getDuration() < 300) {
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.NIGHT_VISION, 600, 0, true, false, false));
            }
        }

        // An ungraced vampire under the open sky on a clear day burns and weakens.
        if (kind == MonsterKind.VAMPIRE && !isGraceEnhanced(instance)) {
            Level level = entity.level();
            // The sky check uses the block at eye level, and rain blocks the burn.
            BlockPos eye = BlockPos.containing(entity.getEyePosition());
            if (level.isDay() && !level.isRaining() && level.canSeeSky(eye)) {
                // Fire is only set when the vampire is not already burning, so each tick does not
                // restart it.
                if (!entity.isOnFire()) {
                    entity.setRemainingFireTicks(40);
                }
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.WEAKNESS, 60, 0, false, false, false));
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, false, false));
            }
        }

        MonsterPowers.tick(this, instance, entity);

        // A non-player monster's hunger drains over time.
        if (!(entity instanceof Player)) {
            CompoundTag tag = instance.getOrCreateTag();
            // A missing value starts at 100; it drops by one per tick and stops at zero, and the
            // tag is not marked dirty here.
            int hunger = tag.contains(TAG_HUNGER) ? tag.getInt(TAG_HUNGER) : 100;
            if (hunger > 0) tag.putInt(TAG_HUNGER, hunger - 1);
        }
    }

    private static void toggleModifier(LivingEntity entity,
                                       net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                       net.minecraft.resources.ResourceLocation id, double amount, boolean on) {
        // An entity without this attribute is skipped.
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        if (on) {
            // Re-add when the amount changes too, not just when absent.
            AttributeModifier existing = inst.getModifier(id);
            // The attribute instance rejects a second modifier with the same id, so the old one is
            // removed first; comparing the amount lets a changed config or tier value take effect
            // on the next tick.
            if (existing == null || existing.amount() != amount) {
                inst.removeModifier(id);
                inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
            }
        } else if (inst.hasModifier(id)) {
            inst.removeModifier(id);
        }
    }

    /**
     * Works like toggleModifier, but the amount is a fraction of the total value.
     */
    private static void toggleMultiplier(LivingEntity entity,
                                         net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                         net.minecraft.resources.ResourceLocation id, double amount, boolean on) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        if (on) {
            AttributeModifier existing = inst.getModifier(id);
            if (existing == null || existing.amount() != amount) {
                inst.removeModifier(id);
                inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else if (inst.hasModifier(id)) {
            inst.removeModifier(id);
        }
    }

    /** Vampire: no blindness, no poison. */
    public boolean onEffectAdded(SupernaturalRaceInstance instance, LivingEntity entity, Entity source,
                                 Changeable<MobEffectInstance> effect) {
        // Only vampires filter effects; returning false rejects blindness and poison, and a null
        // effect passes.
        if (kind == MonsterKind.VAMPIRE && effect.get() != null) {
            Holder<MobEffect> e = effect.get().getEffect();
            if (e == MobEffects.BLINDNESS || e == MobEffects.POISON) return false;
        }
        return true;
    }

    /**
     * The weakness multipliers stack by product; a rakshasa hit by brass on an aimed weak part
     * takes 10 × 1.5 × 2 = 30.
     */
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner, DamageSource source,
                          Changeable<Float> amount) {
        if (owner.level().isClientSide()) return true;
        // A null amount is treated as zero damage.
        float dmg = amount.get() == null ? 0 : amount.get();
        float hp = owner.getHealth();
        boolean poisonImmune = isPoisonImmune(instance);
        List<Weakness> weak = Weakness.of(kind);
        // The body part hit feeds both the aimed-hit doubling and the undying weakness check.
        io.github.gartetec.waywardcraft.combat.BodyPart hit = io.github.gartetec.waywardcraft.combat.AimSystem.partOf(owner, source);

        // Material weaknesses multiply the damage.
        if (source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.SILVER)
                && (kind == MonsterKind.VAMPIRE || weak.stream().anyMatch(w -> w.material() == io.github.gartetec.supernaturalcore.material.Material.SILVER))
                && !poisonImmune) {
            // Silver affects vampires and kinds with a silver weakness, except alphas and
            // grace-enhanced monsters.
            dmg *= 1.4f;
        }
        if (source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.IRIDIUM) && kind == MonsterKind.SHAPESHIFTER) {
            dmg *= 1.6f;
        }
        if (kind == MonsterKind.RAKSHASA && Weakness.hasMaterial(source, io.github.gartetec.supernaturalcore.material.Material.BRASS)) {
            dmg *= 1.5f;
        }
        if (kind.fairy() && (Weakness.hasMaterial(source, io.github.gartetec.supernaturalcore.material.Material.IRON)
                || Weakness.hasMaterial(source, io.github.gartetec.supernaturalcore.material.Material.SILVER))) {
            // A fairy kind that also has a silver weakness takes both silver multipliers from a
            // silver source: 1.4 × 1.4 = 1.96.
            dmg *= 1.4f;
        }
        // Four times the damage: changelings from fire, tinks from radiation,
        // the wicked witch from poppies.
        if (kind == MonsterKind.CHANGELING && source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) {
            dmg *= 4f;
        }
        if (kind == MonsterKind.TINK && (source.is(io.github.gartetec.waywardcraft.registry.WaywardDamage.RADIATION)
                || Weakness.hasMaterial(source, io.github.gartetec.supernaturalcore.material.Material.RADIOACTIVE))) {
            dmg *= 4f;
        }
        if (kind == MonsterKind.WICKED_WITCH && source.is(io.github.gartetec.waywardcraft.registry.WaywardDamage.POPPY)) {
            dmg *= 4f;
        }
        // An aimed hit on a weak body part doubles the damage.
        if (io.github.gartetec.waywardcraft.combat.AimSystem.aimed(source)
                && weak.stream().anyMatch(w -> w.part() == hit)) {
            dmg *= 2.0f;
        }

        // Ordinary fire can bring a vampire down to one health point but no
        // further; holy fire is not capped.
        if (kind == MonsterKind.VAMPIRE && source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                && !source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.HOLY_FIRE)) {
            // With 10 health, a 25-point fire hit becomes 9 and leaves 1; at 1 health or less it
            // becomes 0. Returning here skips the undying check below.
            amount.set(Math.max(0, Math.min(dmg, hp - 1)));
            return true;
        }

        // The undying: only what fits their particular death can kill.
        if (kind.undying()) {
            // An alpha dies to spells of level 6 or more, and new blood to those, explosions and
            // magic.
            int spellLevel = MonsterSystem.incomingSpellLevel(owner);
            boolean lethal = source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.TAG_MONSTER_LETHAL)
                    || source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || (isAlpha() && spellLevel >= 6)
                    // A weakness of this kind kills.
                    || weak.stream().anyMatch(w -> w.matches(owner, source, hit))
                    // New blood also dies to explosions and magic.
                    || (kind.newBlood() && (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)
                        || spellLevel >= 6
                        || source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.TAG_MAGIC)
                        || source.is(net.minecraft.world.damagesource.DamageTypes.MAGIC)
                        || source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)));
            // A djinn's bane is lethal outright.
            if (kind == MonsterKind.DJINN && MonsterPowers.djinnBane(source)) {
                lethal = true;
                // Raising the damage to at least the current health plus 20 makes a djinn's bane
                // kill outright; with 30 health, a 5-point hit becomes 50.
                dmg = Math.max(dmg, hp + 20);
            }
            // A non-lethal hit that would kill is cut to leave half a point, so 12 damage at 8
            // health becomes 7.5; smaller non-lethal hits pass unchanged.
            if (!lethal && dmg >= hp) {
                // Survive at half a health point.
                dmg = Math.max(0, hp - 0.5f);
                WaywardDebug.log(WaywardDebug.SPECIES, "{} survived a {} hit to the {}: not its weakness",
                        owner.getName().getString(), source.getMsgId(), hit.id());
            }
        }
        // Every path except the vampire fire cap ends here with the multiplied, and possibly
        // capped, damage.
        amount.set(dmg);
        return true;
    }

}
