package io.github.gartetec.waywardcraft.races.grace;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceStats;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Grace rules built on {@link GraceAPI}: damage reduction and angel blade
 * hits, holy-fire deaths, consumed grace items, borrowed (foreign) grace,
 * demotions to and recovery from the graceless races, Arch-Angel grace
 * deprivation, Heaven regeneration and borrowed-grace attribute bonuses.
 */
public final class GraceSystem {
    // Per-second decay rates: foreign grace lumps fade, and negative
    // damaged grace recovers toward zero.
    private static final double FOREIGN_DECAY_PER_SEC = 2.0 / 600.0;
    /**
     * As worked numbers: 2/600 is 1/300 per second, so a 25-point foreign lump fades in 7500
     * seconds. 10/600 is 1/60 per second, one point of negative damaged grace per minute. Both are
     * split across ticks by dividing by 20.
     */
    private static final double FAKE_DECAY_PER_SEC = 10.0 / 600.0;
    /** Duration of Grace Deprivation for an Arch-Angel with fully damaged grace. */
    private static final int ARCH_LOCKOUT_SECONDS = 300;

    private static final String FOREIGN_TAG = "waywardcraft:foreign_grace";
    private static final String LAST_BONUS_TAG = "waywardcraft:last_grace_bonus";
    private static final String DYING_HOST = "waywardcraft:dying_host";

    // Share of a Hell demon's race stats granted while it holds borrowed grace.
    private static final double BORROWED_GRACE_BOOST = 0.2;

    private GraceSystem() {}

    private record Bonus(double maxGrace, double health, double attack, double armor) {}

    /** Nominal grace figures for angelic races; null for any other race. */
    private static Bonus bonusFor(SupernaturalRace race) {
        // Only maxGrace is read here, as the recovery threshold for graceless races.
        if (race == WaywardRaces.ANGEL.get()) return new Bonus(100, 4, 2, 4);
        if (race == WaywardRaces.RIT_ZIEN.get()) return new Bonus(150, 8, 4, 6);
        if (race == WaywardRaces.SERAPHIM.get()) return new Bonus(250, 12, 6, 8);
        if (race == WaywardRaces.ARCH_ANGEL.get()) return new Bonus(1000, 40, 20, 20);
        if (race == WaywardRaces.GOD.get()) return new Bonus(8000, 200, 100, 60);
        return null;
    }

    private static boolean isAngelicRace(SupernaturalRace race) {
        return race == WaywardRaces.ANGEL.get()
                || race == WaywardRaces.RIT_ZIEN.get()
                || race == WaywardRaces.SERAPHIM.get()
                || race == WaywardRaces.ARCH_ANGEL.get()
                || race == WaywardRaces.GOD.get();
    }

    private static boolean isGracelessRace(SupernaturalRace race) {
        return race == WaywardRaces.GRACELESS_ANGEL.get()
                || race == WaywardRaces.GRACELESS_RIT_ZIEN.get()
                || race == WaywardRaces.GRACELESS_SERAPHIM.get();
    }

    /**
     * Inverse of gracelessFor. The two mappings must stay in sync.
     */
    private static SupernaturalRace originalOfGraceless(SupernaturalRace graceless) {
        if (graceless == WaywardRaces.GRACELESS_ANGEL.get()) return WaywardRaces.ANGEL.get();
        if (graceless == WaywardRaces.GRACELESS_RIT_ZIEN.get()) return WaywardRaces.RIT_ZIEN.get();
        if (graceless == WaywardRaces.GRACELESS_SERAPHIM.get()) return WaywardRaces.SERAPHIM.get();
        return null;
    }

    /**
     * Arch-Angel and God have no graceless form and yield null.
     */
    private static SupernaturalRace gracelessFor(SupernaturalRace original) {
        if (original == WaywardRaces.ANGEL.get()) return WaywardRaces.GRACELESS_ANGEL.get();
        if (original == WaywardRaces.RIT_ZIEN.get()) return WaywardRaces.GRACELESS_RIT_ZIEN.get();
        if (original == WaywardRaces.SERAPHIM.get()) return WaywardRaces.GRACELESS_SERAPHIM.get();
        return null;
    }

    public static void init() {
        NeoForge.EVENT_BUS.register(GraceSystem.class);
    }

    /**
     * Angelic races take a quarter of damage that is not supernatural or
     * fire and lose its horizontal knockback; an angel blade hit also
     * damages their grace.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) return;
        if (event.getEntity() instanceof LivingEntity victim) {
            // A raceless victim yields null, which both race checks treat as non-angelic.
            var targetRace = RaceAPI.getRaceFrom(victim).getRace()
                    .map(SupernaturalRaceInstance::getRace).orElse(null);
            if (isAngelicRace(targetRace)
                    && !isGhostVulnerableDamage(event.getSource())) {
                // Example: 20 incoming damage becomes 5. Blade hits are quartered too unless the
                // type is exempt.
                event.setAmount(event.getAmount() * 0.25f);
                // Cancel horizontal knockback.
                victim.setDeltaMovement(0, victim.getDeltaMovement().y, 0);
            }
            // Only the direct entity counts, so projectiles never reach the blade check.
            Entity attacker = event.getSource().getDirectEntity();
            if (attacker instanceof LivingEntity living) {
                // Only an angel blade in the main hand damages grace, and only an angel's.
                if (!living.getMainHandItem().is(WaywardItems.ANGEL_BLADE.get())) return;
                if (!isAngelicRace(targetRace)) return;
                damageGrace(victim);
                return;
            }
        }
    }

    /** Damage types that angelic races take at full strength. */
    private static boolean isGhostVulnerableDamage(DamageSource source) {
        // Generic kill is listed so kill damage is never quartered.
        return source.is(SupernaturalDamageTypes.TAG_SUPERNATURAL)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.GENERIC_KILL)
                || source.is(SupernaturalDamageTypes.ANGELIC_KEY)
                || source.is(SupernaturalDamageTypes.DEMONIC_KEY);
    }

    /**
     * The drop sets no amount. Consuming it relies on the floors in onConsumeGrace.
     */
    private static void damageGrace(LivingEntity victim) {
        // One unit of damaged grace per hit, dropped as a grace item owned by the victim.
        GraceAPI.addDamagedGrace(victim, 1.0);
        ItemStack drop = new ItemStack(WaywardItems.GRACE_ITEM.get());
        GraceItemData.setOwner(drop, victim.getUUID());
        GraceItemData.setOwnerName(drop, victim.getName().getString());
        Vec3 p = victim.position();
        victim.level().addFreshEntity(new ItemEntity(
                victim.level(), p.x, p.y + 0.5, p.z, drop));
    }

    /**
     * Remembers the possession host of an entity killed by holy fire so the
     * later handler can still find it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHolyFireDeathEarly(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide) return;
        if (!event.getSource().is(SupernaturalDamageTypes.HOLY_FIRE)) return;
        // Capture the host now, before later death handlers can clear it.
        LivingEntity host = PossessionAPI.getHost(dead);
        if (host != null && host != dead) {
            // Stored as a UUID in persistent data for the LOW-priority handler to resolve.
            dead.getPersistentData().putUUID(DYING_HOST, host.getUUID());
        }
    }

    /**
     * An angelic race killed by holy fire burns its host, if any, and drops
     * its grace as an item.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHolyFireDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide) return;
        if (!event.getSource().is(SupernaturalDamageTypes.HOLY_FIRE)) return;
        var race = RaceAPI.getRaceFrom(dead).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (!isAngelicRace(race)) return;

        LivingEntity host = null;
        if (dead.getPersistentData().hasUUID(DYING_HOST)
                && dead.level() instanceof ServerLevel sl) {
            // Resolves only in the dead entity's own level. A host elsewhere or unloaded gives
            // null.
            host = sl.getEntity(dead.getPersistentData().getUUID(DYING_HOST)) instanceof
                    LivingEntity h ? h : null;
        }
        // Always cleared so a stale host id never outlives this death.
        dead.getPersistentData().remove(DYING_HOST);
        if (host != null && host != dead && host.isAlive()) {
            if (host.level() instanceof ServerLevel hl) {
                hl.sendParticles(ParticleTypes.FLAME, host.getX(),
                        host.getY() + 1.0, host.getZ(), 60, 0.4, 0.8, 0.4, 0.05);
                hl.sendParticles(ParticleTypes.LARGE_SMOKE, host.getX(),
                        host.getY() + 1.0, host.getZ(), 30, 0.4, 0.8, 0.4, 0.02);
            }
            if (host instanceof ServerPlayer vessel) {
                // 80 ticks is 4 seconds.
                vessel.setRemainingFireTicks(80); // a real player: ignite only
            } else {
                // A mob host is set on fire, killed with holy fire and
                // removed if it still survives.
                host.setRemainingFireTicks(200);
                // Maximum damage of the same holy-fire type. Discarding covers hosts that survive
                // the hit.
                host.hurt(host.damageSources().source(SupernaturalDamageTypes.HOLY_FIRE),
                        Float.MAX_VALUE);
                if (host.isAlive()) host.discard();
            }
        }

        // Rounded with a floor of 1. Grace 0.3 drops 1, and 12.6 drops 13.
        int amount = (int) Math.round(Math.max(1.0, GraceAPI.getGrace(dead)));
        ItemStack drop = new ItemStack(WaywardItems.GRACE_ITEM.get());
        GraceItemData.setOwner(drop, dead.getUUID());
        GraceItemData.setOwnerName(drop, dead.getName().getString());
        GraceItemData.setAmount(drop, amount);
        // The host's position is used whenever a host resolved, even if it was not alive.
        Vec3 p = host != null ? host.position() : dead.position();
        dead.level().addFreshEntity(new ItemEntity(
                dead.level(), p.x, p.y + 0.5, p.z, drop));
    }

    /** Applies a consumed grace item to the player. */
    public static void onConsumeGrace(ServerPlayer player, ItemStack stack) {
        UUID owner = GraceItemData.getOwner(stack);
        var race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);

        // A graceless consumer regains its original race.
        if (isGracelessRace(race)) {
            var original = originalOfGraceless(race);
            // The race is restored before any grace is applied, whatever the amount.
            if (original != null) RaceAPI.getRaceFrom(player).setRace(original, false);
        }
        int amount = GraceItemData.getAmount(stack);
        // A null owner counts as foreign.
        if (owner != null && owner.equals(player.getUUID())) {
            // Own grace heals damaged grace.
            GraceAPI.healDamagedGrace(player, Math.max(5, amount));
        } else {
            // Foreign grace is borrowed: it fades and cannot pool above the cap.
            addForeignGrace(player, Math.max(25, amount));
        }
    }

    private static final double FOREIGN_CAP = 500.0;

    private static void addForeignGrace(LivingEntity entity, double amount) {
        CompoundTag foreign = foreignTag(entity);
        double total = 0;
        for (String key : foreign.getAllKeys()) total += foreign.getDouble(key);
        double room = FOREIGN_CAP - total;
        // The room left under 500 across all lumps. With 490 held, a 25-point item adds only
        // 10.
        if (room <= 0) return;
        double toAdd = Math.min(amount, room);
        if (toAdd <= 0) return;
        // Each consumption is stored as its own lump that decays separately.
        String key = "batch_" + entity.tickCount;
        foreign.putDouble(key, toAdd);
        entity.getPersistentData().put(FOREIGN_TAG, foreign);
        // Borrowed grace shows up as negative damaged grace.
        GraceAPI.setDamagedGrace(entity, GraceAPI.getDamagedGrace(entity) - toAdd);
    }

    private static CompoundTag foreignTag(LivingEntity entity) {
        // getCompound yields a detached empty tag when the key is absent. Storing it makes later
        // in-place edits persist.
        CompoundTag tag = entity.getPersistentData().getCompound(FOREIGN_TAG);
        if (tag.isEmpty()) {
            tag = new CompoundTag();
            entity.getPersistentData().put(FOREIGN_TAG, tag);
        }
        return tag;
    }

    /**
     * Eating an enchanted golden apple gives angelic and graceless races
     * Grace Regeneration.
     */
    @SubscribeEvent
    public static void onItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().level().isClientSide) return;
        if (!event.getItem().is(Items.ENCHANTED_GOLDEN_APPLE)) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;

        var race = RaceAPI.getRaceFrom(living).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (!(isAngelicRace(race) || isGracelessRace(race))) return;

        // 10 seconds of Grace Regeneration.
        living.addEffect(new MobEffectInstance(WaywardEffects.GRACE_REGENERATION, 200, 0));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only players are ticked. Mobs never decay, demote or receive bonuses.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            tickGrace(player);
        }
    }

    private static void tickGrace(LivingEntity entity) {
        var race = RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // Raceless players skip everything, including foreign decay.
        if (race == null) return;

        // Read once, before decay. The demotion and recovery checks below use this start-of-tick
        // value.
        double damaged = GraceAPI.getDamagedGrace(entity);

        // Negative damaged grace recovers toward zero.
        if (damaged < 0) {
            // Clamped at 0, so recovery never pushes damaged grace positive.
            GraceAPI.setDamagedGrace(entity, Math.min(0,
                    damaged + FAKE_DECAY_PER_SEC / 20.0));
        }

        // Foreign grace lumps decay, and the decayed amount is added back
        // to damaged grace.
        CompoundTag foreign = foreignTag(entity);
        if (!foreign.isEmpty()) {
            double reduced = 0;
            boolean changed = false;
            // Iterates over a copied key array because keys are removed inside the loop.
            for (String key : foreign.getAllKeys().toArray(new String[0])) {
                double v = foreign.getDouble(key);
                double nv = Math.max(0, v - FOREIGN_DECAY_PER_SEC / 20.0);
                foreign.putDouble(key, nv);
                reduced += v - nv;
                if (nv <= 0) foreign.remove(key);
                changed = true;
            }
            if (changed) entity.getPersistentData().put(FOREIGN_TAG, foreign);
            if (reduced > 0) {
                // Decayed foreign grace also moves negative damaged grace back up toward zero, on
                // top of the negative-grace recovery above.
                double current = GraceAPI.getDamagedGrace(entity);
                if (current < 0) GraceAPI.setDamagedGrace(entity, Math.min(0, current + reduced));
            }
        }

        // A God whose grace is fully damaged becomes human.
        double max = GraceAPI.getRawMaxGrace(entity);
        // The max > 0 guard stops a zero max from counting every entity as fully damaged.
        if (race == WaywardRaces.GOD.get() && max > 0 && damaged >= max) {
            RaceAPI.getRaceFrom(entity).setRace(WaywardRaces.HUMAN.get(), false);
            // The new race is kept in the local so later steps in this tick act on it.
            race = WaywardRaces.HUMAN.get();
        } else if (isAngelicRace(race)
                && race != WaywardRaces.ARCH_ANGEL.get()
                && race != WaywardRaces.GOD.get()) {
            // Fully damaged grace turns other angels graceless.
            if (max > 0 && damaged >= max) {
                var graceless = gracelessFor(race);
                if (graceless != null
                        && RaceAPI.getRaceFrom(entity).getRace().map(
                               inst -> inst.getRace()).orElse(null) != graceless) {
                    RaceAPI.getRaceFrom(entity).setRace(graceless, false);
                    race = graceless;
                }
            }
        } else if (isGracelessRace(race)) {
            // The original race returns once damaged grace drops below
            // 90% of its nominal max grace.
            var original = originalOfGraceless(race);
            var bonus = original == null ? null : bonusFor(original);
            // Uses the nominal figure, not the live max. Angel (100) returns below 90 and Seraphim
            // (250) below 225.
            if (bonus != null && damaged < bonus.maxGrace() * 0.9) {
                RaceAPI.getRaceFrom(entity).setRace(original, false);
                race = original;
            }
        }

        // Arch-Angel: fully damaged grace brings Grace Deprivation; when
        // the effect ends, some damaged grace is healed.
        if (race == WaywardRaces.ARCH_ANGEL.get()) {
            // Re-read because decay earlier in this tick may have changed it.
            double archDamaged = GraceAPI.getDamagedGrace(entity);
            boolean deprived = entity.hasEffect(WaywardEffects.GRACE_DEPRIVED);
            // The effect is added only when absent, so its duration is not refreshed every tick.
            if (max > 0 && archDamaged >= max && !deprived) {
                entity.addEffect(new MobEffectInstance(WaywardEffects.GRACE_DEPRIVED,
                        ARCH_LOCKOUT_SECONDS * 20, 0));
            }
            // Edge detection: the heal of 10 happens once, on the first tick after the effect is
            // gone. The flag is rewritten every tick.
            if (entity.getPersistentData().getBoolean("waywardcraft:was_grace_deprived")
                    && !deprived) {
                GraceAPI.healDamagedGrace(entity, 10.0);
            }
            entity.getPersistentData().putBoolean(
                    "waywardcraft:was_grace_deprived", deprived);
        }

        // Heaven regeneration: base 2/s + 1% of current max per second.
        if (isAngelicRace(race) && entity.level().dimension() == HeavenHelper.HEAVEN
                && GraceAPI.getGrace(entity) < GraceAPI.getMaxGrace(entity)) {
            // Amount per tick. A max of 1000 gives (2 + 10) / 20 = 0.6 per tick, or 12 per second.
            GraceAPI.addGrace(entity, (2.0 + GraceAPI.getMaxGrace(entity) * 0.01) / 20.0);
        }

        // Runs for every raced player each tick, so bonuses are removed once their condition ends.
        applyDynamicBonuses(entity, race);
    }

    /**
     * Reapplies the transient attribute bonuses only when their values
     * (rounded to tenths) differ from the last applied ones or a needed modifier is missing.
     */
    private static void applyDynamicBonuses(LivingEntity entity, SupernaturalRace race) {
        double[] target = computeBonuses(entity, race);
        // Tenths, truncated. Health 4.0 and attack 1.25 give "40,12,…". Changes under 0.1 do not
        // reapply.
        String key = (int) (target[0] * 10) + "," + (int) (target[1] * 10) + ","
                + (int) (target[2] * 10) + "," + (int) (target[3] * 10);
        String last = entity.getPersistentData().getString(LAST_BONUS_TAG);
        boolean present = (target[0] <= 0 || hasModifier(entity, Attributes.MAX_HEALTH, "gh_health"))
                && (target[1] <= 0 || hasModifier(entity, Attributes.ATTACK_DAMAGE, "gh_attack"))
                && (target[2] <= 0 || hasModifier(entity, Attributes.ARMOR, "gh_armor"))
                && (target[3] <= 0 || hasModifier(entity, Attributes.ARMOR_TOUGHNESS, "gh_toughness"));
        if (key.equals(last) && present) return;
        entity.getPersistentData().putString(LAST_BONUS_TAG, key);

        // Cleared first so each modifier id is added onto an attribute that no longer carries it.
        removeBonuses(entity);
        if (target[0] > 0) addModifier(entity, Attributes.MAX_HEALTH, "gh_health", target[0]);
        if (target[1] > 0) addModifier(entity, Attributes.ATTACK_DAMAGE, "gh_attack", target[1]);
        if (target[2] > 0) addModifier(entity, Attributes.ARMOR, "gh_armor", target[2]);
        if (target[3] > 0) addModifier(entity, Attributes.ARMOR_TOUGHNESS, "gh_toughness", target[3]);
    }

    /** {health, attack, armor, toughness} bonuses the entity has right now. */
    private static double[] computeBonuses(LivingEntity entity, SupernaturalRace race) {
        // A Hell demon holding borrowed grace (negative damaged grace)
        // gains a share of its race stats.
        if (RaceUtil.isHellDemon(race)
                && GraceAPI.getDamagedGrace(entity) < 0) {
            // Stats are looked up by the race's registry path. Unknown races get no bonus.
            var stats = RaceStats.of(RaceAPI.getRaceRegistry().getId(race).getPath());
            if (stats != null) {
                // Example: 40 health in the race stats gives +8.
                double boost = BORROWED_GRACE_BOOST;
                return new double[] {
                    stats.health() * boost,
                    stats.attack() * boost,
                    stats.armor() * boost,
                    stats.toughness() * boost
                };
            }
        }
        // All zeros means the modifiers are removed and none are re-added.
        return new double[] { 0, 0, 0, 0 };
    }

    private static void removeBonuses(LivingEntity entity) {
        removeModifier(entity, Attributes.MAX_HEALTH, "gh_health");
        removeModifier(entity, Attributes.ATTACK_DAMAGE, "gh_attack");
        removeModifier(entity, Attributes.ARMOR, "gh_armor");
        removeModifier(entity, Attributes.ARMOR_TOUGHNESS, "gh_toughness");
    }

    private static void addModifier(LivingEntity entity, Holder<Attribute> attr, String path, double value) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        // Flat addition to the attribute's base.
        inst.addTransientModifier(new AttributeModifier(
                ResourceLocation.fromNamespaceAndPath("waywardcraft", path), value,
                AttributeModifier.Operation.ADD_VALUE));
    }

    private static boolean hasModifier(LivingEntity entity, Holder<Attribute> attr, String path) {
        AttributeInstance inst = entity.getAttribute(attr);
        return inst == null
                || inst.hasModifier(ResourceLocation.fromNamespaceAndPath("waywardcraft", path));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attr, String path) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(ResourceLocation.fromNamespaceAndPath("waywardcraft", path));
    }
}
