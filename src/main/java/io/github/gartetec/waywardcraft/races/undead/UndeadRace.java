/*
 * Defines the ghoul and zombie variants of one undead race. Both share the same stat bonuses and
 * soul penalty, but differ in abilities, tick behaviour and how they take damage. The onHurt hook
 * never cancels a hit; it rewrites the damage through the Changeable amount. Zombies shrug off
 * ordinary blows, can be pinned by a wooden-sword stake and then die only by suffocating while
 * staked; ghouls die only from head hits or monster-lethal damage. Zombies also rot vegetation
 * around them on a timer, and UndeadSystem.onBreak calls rotFlower to sometimes turn a flower a
 * zombie breaks into a wither rose.
 */
package io.github.gartetec.waywardcraft.races.undead;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterSystem;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class UndeadRace extends SupernaturalRace {

    /**
     * The kind picks which branches run in the constructor, getIntrinsicAbilities, onTick and
     * onHurt, and its lowercase name prefixes every shared modifier id.
     */
    public enum Kind { GHOUL, ZOMBIE }

    public static final String LAST_BITTEN_KEY = "waywardcraft:ghoul_last_bitten";

    /** How far past remaining health a blow may go and still leave a zombie barely alive. */
    private static final double DEATH_THRESHOLD = 5.0;
    /**
     * Multiplied by 20 ticks per second in onTick, so rotting runs every 200 ticks.
     */
    private static final int ROT_INTERVAL_SEC = 10;
    /**
     * Horizontal offsets for rot sampling fall in -4..4 on each axis.
     */
    private static final int ROT_RADIUS = 4;
    /** Duration of the stake's slowness and weakness. */
    private static final int STAKED_TICKS = 20 * 30;

    private final Kind kind;

    /**
     * Builds one modifier set per kind; for GHOUL the ids become "ghoul_attack", "ghoul_health"
     * and so on, so the two kinds never share an id.
     */
    public UndeadRace(Kind kind) {
        super(Difficulty.HARD);
        this.kind = kind;
        String id = kind.name().toLowerCase();
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, rl(id + "_attack"), 3.0,
                AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.MAX_HEALTH, rl(id + "_health"), 10.0,
                AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount, so movement speed becomes 1.3
        // times its total.
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, rl(id + "_speed"), 0.3,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, rl(id + "_attack_speed"), 0.2,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Ghouls dig faster
        if (kind == Kind.GHOUL) {
            // Only ghouls get this extra modifier, doubling their total block break speed.
            this.addAttributeModifier(Attributes.BLOCK_BREAK_SPEED, rl("ghoul_mining"), 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        // the dead have no soul to draw on
        this.addAttributeModifier(SupernaturalAttributes.MAX_SOUL, rl(id + "_soul"), -1000.0,
                AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(SupernaturalAttributes.SOUL_REGENERATION, rl(id + "_soul_regen"), -1000.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Every id made here lives in the "waywardcraft" namespace.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    public Kind getKind() { return kind; }

    // ------------------------------------------------------------------------------------------
    // Abilities + upkeep
    // ------------------------------------------------------------------------------------------

    @Override
    public List<SupernaturalAbility> getIntrinsicAbilities(SupernaturalRaceInstance instance, LivingEntity entity) {
        // A new list is built on each call, with the ghoul's extra abilities appended after the
        // shared one.
        List<SupernaturalAbility> list = new ArrayList<>();
        // every undead can sniff
        list.add(WaywardAbilities.SNIFF.get());
        // only the ghoul bites and shapeshifts
        if (kind == Kind.GHOUL) {
            list.add(WaywardAbilities.BITE.get());
            list.add(WaywardAbilities.SHAPESHIFT.get());
        }
        return list;
    }

    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);
    }

    /**
     * Ticking only on the server keeps onTick's block edits off the client.
     */
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide();
    }

    public void onTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // Ghouls leave at once; zombies act only when tickCount is a multiple of 200, e.g. ticks
        // 200, 400, 600.
        if (kind != Kind.ZOMBIE || entity.tickCount % (ROT_INTERVAL_SEC * 20) != 0) return;
        // Construct entities carrying this race never rot plants.
        if (entity instanceof ConstructEntity) return;
        if (!(entity.level() instanceof ServerLevel level)) return;

        // zombies rot the plants around them: grass turns to coarse dirt, small plants and flowers vanish
        BlockPos center = entity.blockPosition();
        RandomSource random = entity.getRandom();
        // Twelve random samples per pulse rather than a full scan, so the same spot may be picked
        // twice and others skipped. Each sample is within -4..4 on x and z and -2..2 on y.
        for (int i = 0; i < 12; i++) {
            BlockPos p = center.offset(
                    random.nextInt(ROT_RADIUS * 2 + 1) - ROT_RADIUS,
                    random.nextInt(5) - 2,
                    random.nextInt(ROT_RADIUS * 2 + 1) - ROT_RADIUS);
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.GRASS_BLOCK)) {
                // Grass goes through BlockPermission.place with the entity as actor. Plants are
                // removed directly, but only after mayBreak agrees.
                BlockPermission.place(level, p, Blocks.COARSE_DIRT.defaultBlockState(), entity);
            } else if ((s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN)
                    || (s.is(BlockTags.FLOWERS) && !s.is(Blocks.WITHER_ROSE)))
                    && BlockPermission.mayBreak(level, p, entity)) {
                // Wither roses are excluded above, so existing roses, including ones made by
                // rotFlower, survive.
                level.removeBlock(p, false);
            }
        }
    }

    /** A stake leaves weakness of amplifier 9 or higher. */
    public static boolean isStaked(LivingEntity entity) {
        // The threshold matches the amplifier 9 the stake applies in onHurt, so weaker weakness
        // effects do not count as staked.
        MobEffectInstance weak = entity.getEffect(MobEffects.WEAKNESS);
        return weak != null && weak.getAmplifier() >= 9;
    }

    /**
     * Every path returns true; the only effect on the hit is the value written into amount.
     */
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner, DamageSource source,
                          Changeable<Float> amount) {
        Float dmg = amount.get();
        // A missing amount leaves the hit untouched.
        if (dmg == null) return true;

        // Damage tagged as bypassing invulnerability skips all undead rules and lands in full.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;

        // Holy or otherwise supernatural damage, including spells of level 2 and up
        boolean supernatural = source.is(SupernaturalDamageTypes.TAG_SUPERNATURAL)
                || source.is(SupernaturalDamageTypes.ANGELIC_KEY)
                || source.is(SupernaturalDamageTypes.HOLY)
                || source.is(SupernaturalDamageTypes.HOLY_FIRE)
                || source.is(SupernaturalDamageTypes.TAG_ANGEL)
                || MonsterSystem.incomingSpellLevel(owner) >= 2;

        if (kind == Kind.ZOMBIE) {
            // A wooden sword is a stake: it pins the zombie without killing it.
            if (source.getEntity() instanceof LivingEntity attacker
                    && attacker.getMainHandItem().is(Items.WOODEN_SWORD)) {
                // Both effects use amplifier 9 for 600 ticks, with ambient and particles off but
                // the icon shown.
                owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, STAKED_TICKS, 9, false, false, true));
                owner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, STAKED_TICKS, 9, false, false, true));
                owner.sendSystemMessage(Component.literal(
                        "The stake pins something in you. Bury it now, or it rises again.")
                        .withStyle(ChatFormatting.RED));
                WaywardDebug.log(WaywardDebug.SPECIES, "{} was staked", owner.getName().getString());
                // Stake damage is capped at health minus one. For example, health 6 and damage 8
                // becomes 5, leaving 1; at health below 1 the cap drops to 0.
                amount.set(Math.min(dmg, Math.max(0f, owner.getHealth() - 1f)));
                return true;
            }
            // Suffocating in a block while staked counts as being buried
            boolean buried = source.is(DamageTypes.IN_WALL) && isStaked(owner);
            // Ordinary lethal hits are trimmed. For example, health 4 and damage 10 becomes 3,
            // leaving 1; damage 3 passes unchanged.
            if (!supernatural && !buried) {
                // ordinary damage can never take the last point of health
                if (dmg >= owner.getHealth()) amount.set(Math.max(0f, owner.getHealth() - 1f));
                return true;
            }
            // buried while staked: dies for good
            if (buried) {
                // A buried, staked zombie takes damage far beyond any health.
                amount.set(Float.MAX_VALUE);
                return true;
            }
        }

        // Only ghouls and zombies hit by supernatural damage reach this point.
        float hp = owner.getHealth();

        // Ghouls
        if (kind == Kind.GHOUL) {
            BodyPart hit = AimSystem.partOf(owner, source);
            boolean head = hit == BodyPart.HEAD;
            // aimed headshots deal double damage
            if (head && AimSystem.aimed(source)) dmg *= 2.0f;

            // only head hits or monster-lethal damage can kill a ghoul
            boolean lethal = head || source.is(SupernaturalDamageTypes.TAG_MONSTER_LETHAL);
            // For a non-lethal hit with hp 5 and damage 7, the damage becomes 4.5, leaving 0.5.
            // Smaller hits and any lethal hit pass as they are.
            amount.set((!lethal && dmg >= hp) ? Math.max(0f, hp - 0.5f) : dmg);
            return true;
        }

        // Zombie hit by supernatural damage
        // a blow only barely lethal leaves it alive, unless it is monster-lethal
        if (dmg >= hp && dmg < hp + DEATH_THRESHOLD
                && !source.is(SupernaturalDamageTypes.TAG_MONSTER_LETHAL)) {
            amount.set(Math.max(0f, hp - 0.5f));
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Flowers wither
    // ------------------------------------------------------------------------------------------

    /** A flower broken by a zombie has a 1 in 20 chance to turn into a wither rose instead. */
    public static boolean rotFlower(ServerPlayer zombie, ServerLevel level, BlockPos pos, BlockState state) {
        // Non-flowers and existing wither roses are rejected first, and the random roll only
        // happens for eligible flowers.
        if (!state.is(BlockTags.FLOWERS)) return false;
        if (state.is(Blocks.WITHER_ROSE)) return false;
        // nextFloat is below 0.05 on about one break in twenty; otherwise the flower breaks
        // normally.
        if (zombie.getRandom().nextFloat() >= 1f / 20f) return false;
        // Flag 3 notifies neighbours and sends the change to clients. Returning true tells the
        // caller to cancel the break so the rose stays.
        level.setBlock(pos, Blocks.WITHER_ROSE.defaultBlockState(), 3);
        return true;
    }
}
