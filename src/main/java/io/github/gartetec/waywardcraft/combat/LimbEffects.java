package io.github.gartetec.waywardcraft.combat;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.flesh.BodyShape;
import io.github.gartetec.waywardcraft.flesh.PartShapes;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.Weakness;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The graft stat table: what a grafted part is worth while it is worn.
 *
 * <p>The donor - who the part came from - decides it. A grafted arm adds the donor's
 * attack bonus, a grafted leg its speed bonus, and every grafted limb its armor. Some
 * donors are stronger at night than by day, and some are harmed more by certain kinds
 * of damage.
 *
 * <p>{@link #apply} writes the numbers onto a wearer's attributes, and {@link #traitOf}
 * resolves the donor of a graft.
 */
public final class LimbEffects {

    /** Extra damage fraction taken <em>per</em> graft vulnerable to the blow that hit you. */
    private static final float WEAK_LIMB_HARM = 0.30f;

    /** Damage per vampire graft, dealt every second while in direct sunlight. */
    private static final float SUNBURN = 0.5f;

    /** Persistent-data flag remembering whether the stats were last applied for night. */
    private static final String NIGHT_KEY = "waywardcraft:graft_night";

    private LimbEffects() {
    }

    public static void init() {
        // This registers the static @SubscribeEvent handlers below. Without it, the dusk and dawn
        // re-apply, sunburn and weak-limb damage never run.
        NeoForge.EVENT_BUS.register(LimbEffects.class);
    }

    /** The kinds of damage a graft can be weak to. */
    private interface Bane {
        /**
         * NONE matches no damage, so donors with it never raise incoming damage.
         */
        Bane NONE = src -> false;
        /**
         * Either holy type matches, but a graft still counts only once per blow.
         */
        Bane HOLY = src -> src.is(SupernaturalDamageTypes.HOLY)
                || src.is(SupernaturalDamageTypes.ANGELIC_KEY);
        Bane DEMONIC = src -> src.is(SupernaturalDamageTypes.DEMONIC_KEY);

        boolean hurts(DamageSource source);
    }

    /**
     * Who a graft came from, and what that donor is worth: attack and speed by day and by
     * night, armor, and the damage it is weak to.
     */
    public enum Donor {
        /** A plain person: no bonus at all. */
        PERSON(0, 0, 0, 0, 0, Bane.NONE),

        /** A werewolf: stronger and faster at night. */
        WEREWOLF(2, 4, 0.08, 0.15, 0, Bane.NONE),

        /** A vampire: strong and fast, day or night. */
        VAMPIRE(2, 2, 0.10, 0.10, 0, Bane.NONE),

        /** Any other monster. */
        MONSTER(1.5, 1.5, 0.05, 0.05, 0, Bane.NONE),

        /** The undead: slower, but armored, and weak to holy damage. */
        UNDEAD(1, 1, -0.05, -0.05, 1.0, Bane.HOLY),

        /** Skeletons: weak to holy damage. */
        BONE(1, 1, 0.05, 0.05, 0, Bane.HOLY),

        /** A piglin: stronger, with no bane. */
        PIGLIN(1.5, 1.5, 0, 0, 0, Bane.NONE),

        /** An angel: weak to demonic damage. */
        ANGEL(3, 3, 0.10, 0.10, 0, Bane.DEMONIC),

        /** A demon: weak to holy damage. */
        DEMON(3, 3, 0.10, 0.10, 0, Bane.HOLY);

        private final double attackDay;
        private final double attackNight;
        private final double speedDay;
        private final double speedNight;
        /** Armor points added per grafted limb. */
        private final double armor;
        private final Bane bane;

        Donor(double attackDay, double attackNight, double speedDay, double speedNight, double armor, Bane bane) {
            this.attackDay = attackDay;
            this.attackNight = attackNight;
            this.speedDay = speedDay;
            this.speedNight = speedNight;
            this.armor = armor;
            this.bane = bane;
        }

        public double attack(boolean night) {
            return night ? attackNight : attackDay;
        }

        public double speed(boolean night) {
            return night ? speedNight : speedDay;
        }

        /** Whether the stats differ between day and night, so a re-apply is needed at dusk and dawn. */
        boolean turns() {
            // Exact comparison is fine because these are fixed table values. Of the current
            // donors, only WEREWOLF turns.
            return attackDay != attackNight || speedDay != speedNight;
        }
    }

    /**
     * Everything known of the creature a graft came from: its {@link Donor} on the stat
     * table, and - for a monster - its {@link MonsterKind}.
     */
    public record Trait(Donor donor, @Nullable MonsterKind kind) {
        /** Whether this graft is vulnerable to the blow that was just landed. */
        boolean weakTo(LivingEntity wearer, DamageSource source) {
            // A graft counts at most once per blow, even when both its donor's bane and its
            // monster kind's weakness match.
            return donor.bane.hurts(source)
                    || kind != null && Weakness.bane(kind, wearer, source);
        }

        public @Nullable MonsterKind kind() {
            return kind;
        }
    }

    /** Resolves a graft's donor from its recorded race first, then from its entity type. */
    public static Trait traitOf(LimbSource src) {
        // With no recorded race, race is null and fails both instanceof checks below.
        SupernaturalRace race = src.race()
                .map(id -> RaceAPI.getRaceRegistry().get(id))
                .orElse(null);
        // Race is checked before entity type, so a zombie with a recorded race is graded by that
        // race.
        if (race instanceof MonsterRace m) {
            MonsterKind k = m.getKind();
            if (k == MonsterKind.WEREWOLF) return new Trait(Donor.WEREWOLF, k);
            // Vetala grafts use the vampire row, so they also burn in sunlight.
            if (k == MonsterKind.VAMPIRE || k == MonsterKind.VETALA) return new Trait(Donor.VAMPIRE, k);
            return new Trait(Donor.MONSTER, k);
        }
        if (race instanceof UndeadRace) {
            return new Trait(Donor.UNDEAD, null);
        }
        if (RaceUtil.isAngelicRace(race)) {
            return new Trait(Donor.ANGEL, null);
        }
        if (RaceUtil.isDemonRace(race)) {
            return new Trait(Donor.DEMON, null);
        }
        // An unregistered type gives null, which matches none of these and ends as PERSON.
        var type = src.type();
        // Zombified piglins match here first, so they grade as UNDEAD, not PIGLIN.
        if (type == EntityType.ZOMBIE || type == EntityType.HUSK || type == EntityType.DROWNED
                || type == EntityType.ZOMBIE_VILLAGER || type == EntityType.ZOMBIFIED_PIGLIN) {
            return new Trait(Donor.UNDEAD, null);
        }
        if (type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.WITHER_SKELETON
                || type == EntityType.BOGGED) {
            return new Trait(Donor.BONE, null);
        }
        if (type == EntityType.PIGLIN || type == EntityType.PIGLIN_BRUTE) {
            return new Trait(Donor.PIGLIN, null);
        }
        return new Trait(Donor.PERSON, null);
    }

    /** The grafts worn, or none when the entity has no body health data. */
    private static Map<BodyPart, LimbSource> worn(LivingEntity e) {
        BodyHealth h = BodyParts.peek(e);
        return h == null ? Map.of() : h.grafts();
    }

    /** Namespaced per part: each slot is its own modifier, so grafts in several slots
     *  stack rather than overwriting one another. */
    private static ResourceLocation id(BodyPart part, String what) {
        // Ids take the form "graft/<part id>/<what>", so each slot and stat gets its own modifier.
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", "graft/" + part.id() + "/" + what);
    }

    /**
     * Called whenever a wearer's parts change, so the graft stats are written onto them
     * right away.
     */
    public static void onLimbsChanged(LivingEntity e) {
        // Attributes and persistent data are changed on the server only.
        if (e.level().isClientSide()) return;
        if (e instanceof ConstructEntity c) c.syncFromBodyHealth();
        // Uses the current time and records it in apply, so the tick handler won't re-apply until
        // day and night next swap.
        apply(e, e.level().isNight());
        // The hitbox depends on the parts worn.
        e.refreshDimensions();
    }

    /**
     * Every limb slot is written, empty ones included, so a removed graft's modifiers are cleared
     * because an amount of 0 removes them.
     */
    private static void apply(LivingEntity e, boolean night) {
        var worn = worn(e);

        for (BodyPart part : BodyPart.LIMBS) {
            LimbSource src = worn.get(part);
            // An empty slot counts as PERSON, whose zeros clear that slot's modifiers.
            Donor d = src == null ? Donor.PERSON : traitOf(src).donor();

            // Arms give the donor's attack, legs its speed.
            set(e, Attributes.ATTACK_DAMAGE, id(part, "attack"), part.isArm() ? d.attack(night) : 0, AttributeModifier.Operation.ADD_VALUE);
            set(e, Attributes.MOVEMENT_SPEED, id(part, "speed"), part.isLeg() ? d.speed(night) : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

            // Armor comes from every limb alike.
            set(e, Attributes.ARMOR, id(part, "armor"), d.armor, AttributeModifier.Operation.ADD_VALUE);
        }

        // A construct gains from the extra arms, legs and health of its body shape.
        if (e instanceof ConstructEntity c) {
            BodyShape shape = c.shape();
            // One id can serve three attributes because modifier ids need only be unique within
            // one attribute.
            ResourceLocation extra = ResourceLocation.fromNamespaceAndPath("waywardcraft", "graft/extra");
            set(e, Attributes.ATTACK_DAMAGE, extra, 0.25 * shape.arms(), AttributeModifier.Operation.ADD_VALUE);
            set(e, Attributes.MOVEMENT_SPEED, extra, 0.10 * shape.legs(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

            // This is read before the change so a full-health wearer stays full. Example: max 20
            // to 26 with health 20 sets health to 26, while health 15 stays 15.
            float before = e.getMaxHealth();
            set(e, Attributes.MAX_HEALTH, extra, shape.extraHealth(), AttributeModifier.Operation.ADD_VALUE);
            // The 1e-3 allows for float rounding in the stored health.
            if (e.getMaxHealth() > before && e.getHealth() >= before - 1e-3f) {
                // Was at full health before the maximum grew: stay at full health.
                e.setHealth(e.getMaxHealth());
            }
        }

        // Uneven legs make you limp, which costs you the difference in their lengths.
        set(e, Attributes.MOVEMENT_SPEED, ResourceLocation.fromNamespaceAndPath("waywardcraft", "graft/uneven"), -limp(e, worn), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Long arms reach further.
        double reach = GraftSize.extraReach(e);
        // One id on both range attributes keeps entity and block reach equal.
        ResourceLocation reachId = ResourceLocation.fromNamespaceAndPath("waywardcraft", "graft/reach");
        set(e, Attributes.ENTITY_INTERACTION_RANGE, reachId, reach, AttributeModifier.Operation.ADD_VALUE);
        set(e, Attributes.BLOCK_INTERACTION_RANGE, reachId, reach, AttributeModifier.Operation.ADD_VALUE);

        // This is written last, after every modifier matches this time of day.
        e.getPersistentData().putBoolean(NIGHT_KEY, night);
    }

    /** The speed fraction lost to legs of uneven length; 0 when a leg or the torso is missing. */
    public static double limp(LivingEntity e, Map<BodyPart, LimbSource> worn) {
        BodyHealth h = BodyParts.peek(e);
        if (h == null || h.removed(BodyPart.RIGHT_LEG) || h.removed(BodyPart.LEFT_LEG) || h.removed(BodyPart.TORSO)) {
            return 0;
        }
        LimbSource right = worn.get(BodyPart.RIGHT_LEG);
        LimbSource left = worn.get(BodyPart.LEFT_LEG);
        float r = right == null ? 0 : PartShapes.extraLegLength(right);
        float l = left == null ? 0 : PartShapes.extraLegLength(left);
        double diff = Math.abs(r - l);
        // Differences under one unit are ignored. Example: lengths 4 and 10 give 6 × 0.015 = 9%
        // slower, while 40 apart would be 60%, capped at 50%.
        if (diff < 1) return 0;
        // Each unit of difference costs 1.5% of speed, capped at half.
        return Math.min(0.5, diff * 0.015);
    }

    /** Set, or clear, one attribute modifier - and touch nothing that is already right, which
     *  keeps this cheap enough to run every time the wearer's grafts could have changed. */
    private static void set(LivingEntity e, Holder<Attribute> attr, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        // Attributes the entity lacks are skipped.
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier now = inst.getModifier(id);
        // An amount of zero means no modifier at all, never a stored zero.
        if (amount == 0) {
            if (now != null) inst.removeModifier(id);
            return;
        }
        // Only the amount is compared. Each id is used with a single operation per attribute.
        if (now != null && now.amount() == amount) return;
        // Modifiers are replaced, not edited. A permanent modifier is kept when the entity is
        // saved.
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    /* --- dawn and dusk --- */

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs once a second, on the server, for living entities only.
        if (!(event.getEntity() instanceof LivingEntity e) || e.tickCount % 20 != 0
                || e.level().isClientSide() || !e.isAlive()) {
            return;
        }
        var worn = worn(e);
        if (worn.isEmpty()) return;
        boolean night = e.level().isNight();

        int vampire = 0;
        boolean turns = false;
        for (var entry : worn.entrySet()) {
            // Matches apply's loop over LIMBS, so non-limb grafts never turn or burn.
            if (!entry.getKey().isLimb()) continue; // only limbs count
            Donor d = traitOf(entry.getValue()).donor();
            turns |= d.turns();
            if (d == Donor.VAMPIRE) vampire++;
        }

        // Re-applies only when some graft's stats depend on time and the stored flag disagrees.
        // That is once per dusk or dawn, not every second.
        if (turns && night != e.getPersistentData().getBoolean(NIGHT_KEY)) {
            // A missing flag reads false, so the first check at night re-applies.
            apply(e, night);
        }

        // Vampire grafts burn in direct sunlight.
        if (vampire > 0 && e.level() instanceof ServerLevel level
                && level.isDay() && !level.isRaining()
                && level.canSeeSky(BlockPos.containing(e.getEyePosition()))
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            // Example: two vampire grafts deal 1.0 fire damage per second and emit 8 smoke
            // particles.
            e.hurt(e.damageSources().onFire(), SUNBURN * vampire);
            level.sendParticles(ParticleTypes.SMOKE, e.getX(), e.getY() + 1.0, e.getZ(), 4 * vampire, 0.3, 0.5, 0.3, 0.01);
        }
    }

    /** Each grafted limb weak to the incoming damage raises it by {@link #WEAK_LIMB_HARM}. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        var worn = worn(e);
        if (worn.isEmpty()) return;

        DamageSource source = event.getSource();
        int weak = 0;
        for (var entry : worn.entrySet()) {
            // Weak limbs add linearly. Example: two holy-weak limbs hit by holy damage take 1 +
            // 0.30 × 2 = 1.6 times the amount.
            if (entry.getKey().isLimb() && traitOf(entry.getValue()).weakTo(e, source)) {
                weak++;
            }
        }
        if (weak > 0) {
            event.setAmount(event.getAmount() * (1 + WEAK_LIMB_HARM * weak));
        }
    }

    /** Whether the graft comes from a werewolf and it is night. */
    public static boolean wolfish(LimbSource src, boolean night) {
        return night && traitOf(src).donor() == Donor.WEREWOLF;
    }
}
