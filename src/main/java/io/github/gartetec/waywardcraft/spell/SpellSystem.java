/*
 * Runs the server side of ongoing spell effects through static NeoForge event handlers, which init
 * subscribes. Each server tick it first checks thrown victims for wall hits and fires any due
 * timed returns. When the overworld game time is a multiple of 20 it then runs each player's
 * once-a-second upkeep: holy fire, compass retargeting, host wear, blindness, projection upkeep
 * and the true-form reveal. After that it walks every non-player living entity in every level.
 * Per-entity state lives in persistent data under namespaced keys, and the only in-memory state is
 * the THROWN list that markThrown fills and tickThrown drains.
 */
package io.github.gartetec.waywardcraft.spell;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.network.S2CAstralStatePayload;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.InnerWorldHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.possession.PossessionData;
import io.github.gartetec.waywardcraft.possession.PossessionSystem;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterSystem;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.spell.impl.LocalizationSpell;
import io.github.gartetec.waywardcraft.spell.impl.ProtectiveCharmSpell;
import io.github.gartetec.waywardcraft.spell.impl.ResurrectionSpell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ongoing spell effects and helpers used by individual spells: timed returns,
 * vessel integrity, holy fire, compass tracking, the true forms' reveal and
 * the thrown-into-a-wall detector.
 */
public final class SpellSystem {

    /**
     * Absolute game time at which a pending return fires. It is compared against the overworld's
     * clock each tick. The key exists only while a return is pending and is removed when the
     * return fires or when the player logs out.
     */
    public static final String RETURN_AT_KEY = "waywardcraft:return_at";
    /**
     * Game time after which a mob gets its AI back. The once-a-second pass clears the key and
     * calls setNoAi(false), so the wake-up can land up to 19 ticks after this time.
     */
    public static final String MOB_SLEEP_UNTIL_KEY = "waywardcraft:mob_sleep_until";
    public static final String CURSE_LEVEL_KEY = "waywardcraft:curse_level";
    /**
     * Caster UUID written by rememberCaster. tickHolyFire uses it to credit damage, and falls back
     * to an uncredited source when no living entity with that UUID is in the victim's level.
     */
    private static final String HOLY_FIRE_CASTER = "waywardcraft:holy_fire_caster";
    /**
     * Possessor-side integrity of the current host, from 0 to 100. It is stored on the possessor,
     * not on the host.
     */
    private static final String HOST_INTEGRITY = "waywardcraft:host_integrity";
    /**
     * UUID string of the host that HOST_INTEGRITY belongs to. When it changes, the integrity is
     * reset to 100 for the new host.
     */
    private static final String HOST_INTEGRITY_HOST = "waywardcraft:host_integrity_host";
    /** Integrity a host loses per second while worn by an archangel or god. */
    private static final float INTEGRITY_PER_SEC = 10f / 30f;

    private SpellSystem() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(SpellSystem.class);
    }

    /**
     * Overwrites any earlier caster. Nothing in this class removes the key, so it stays on the
     * target after the effect ends.
     */
    public static void rememberCaster(LivingEntity target, LivingEntity caster) {
        target.getPersistentData().putUUID(HOLY_FIRE_CASTER, caster.getUUID());
    }

    /**
     * Heals a body entity, or the integrity of the host a possessing player wears.
     */
    public static void healBody(LivingEntity target, float amount) {
        // Integrity rises by the full amount and health by a fifth of it, so an amount of 10 gives
        // +10 integrity and +2 health. No cap is applied here.
        if (target instanceof BodyEntity body) {
            body.setIntegrity(body.getIntegrity() + amount);
            body.heal(amount / 5f);
        } else if (target instanceof ServerPlayer player && PossessionAPI.isPossessing(player)) {
            // A missing key reads as 0. The result is capped at 100, so a host at 90 healed by 20
            // ends at 100.
            float before = player.getPersistentData().getFloat(HOST_INTEGRITY);
            float after = Math.min(100f, before + amount);
            player.getPersistentData().putFloat(HOST_INTEGRITY, after);
            // A worn host mended back to full becomes an archangel vessel.
            if (before < 100f && after >= 100f && player.getPersistentData().getBoolean(HOST_WAS_WORN)) {
                markVessel(player);
            }
        }
    }

    /**
     * Marks the possessed player host as an archangel vessel and tells them so.
     */
    private static void markVessel(ServerPlayer possessor) {
        // Works only when the host is a player who is currently online. The vessel mark is written
        // onto that host's own persistent data, not the possessor's.
        PossessionData data = PossessionAPI.get(possessor);
        if (!data.isHostPlayer() || data.getHostUuid() == null) {
            return;
        }
        ServerPlayer victim = possessor.server.getPlayerList().getPlayer(data.getHostUuid());
        if (victim == null) {
            return;
        }
        // When the compound or list is missing, it comes back as a new tag that is not attached.
        // The explicit put calls below store it either way.
        CompoundTag bodyData = victim.getPersistentData().getCompound("waywardcraft:body_data");
        // A missing compound or list reads back as a new empty one.
        ListTag vessels = bodyData.getList("Vessels", Tag.TAG_STRING);
        // Checks for the mark first so that repeated forging never adds a second copy.
        boolean has = false;
        for (Tag t : vessels) {
            if (t.getAsString().equals("arch_angel_vessel")) has = true;
        }
        if (!has) {
            vessels.add(StringTag.valueOf("arch_angel_vessel"));
        }
        bodyData.put("Vessels", vessels);
        victim.getPersistentData().put("waywardcraft:body_data", bodyData);
        // The message goes to the host player, not to the possessor.
        victim.sendSystemMessage(Component.literal("Your body has been forged into a vessel fit for an archangel.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Reads the same Vessels list that markVessel writes. A non-player host or an offline host
     * counts as not a vessel, so wear goes on.
     */
    private static boolean hostIsArchangelVessel(ServerPlayer possessor) {
        PossessionData data = PossessionAPI.get(possessor);
        if (!data.isHostPlayer() || data.getHostUuid() == null) {
            return false;
        }
        ServerPlayer victim = possessor.server.getPlayerList().getPlayer(data.getHostUuid());
        if (victim == null) {
            return false;
        }
        ListTag vessels = victim.getPersistentData().getCompound("waywardcraft:body_data").getList("Vessels", Tag.TAG_STRING);
        for (Tag t : vessels) {
            if (t.getAsString().equals("arch_angel_vessel")) return true;
        }
        return false;
    }

    /** Point a compass at a living target. */
    public static void pointCompass(ItemStack compass, LivingEntity target) {
        // Passing false as the tracked flag lets the compass point at the stored position even
        // though no lodestone is there. The position is the target's block at call time, so the
        // tick loop refreshes it once a second.
        compass.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(
                Optional.of(GlobalPos.of(target.level().dimension(), target.blockPosition())), false));
    }

    // ---------------------------------------------------------------- ticking

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // All timers in this class, including RETURN_AT_KEY and MOB_SLEEP_UNTIL_KEY, are compared
        // against the overworld clock.
        long now = server.overworld().getGameTime();
        boolean second = now % 20 == 0;
        // Thrown victims are checked every tick because a wall hit shows up as a one-tick
        // collision flag.
        tickThrown(server, now);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A timed return is due: wake the player and put them back in their body.
            if (player.getPersistentData().contains(RETURN_AT_KEY)
                    && now >= player.getPersistentData().getLong(RETURN_AT_KEY)) {
                // The key is removed before the return is attempted, so the return fires only once
                // even if it fails.
                player.getPersistentData().remove(RETURN_AT_KEY);
                player.removeEffect(WaywardEffects.SEDATED);
                // The inner-world flag is cleared only when the player is actually in an
                // inner-world level.
                if (InnerWorldHelper.isInnerWorld(player.level())) {
                    PossessionAPI.get(player).setInInnerWorld(false);
                }
                // returnToBody reports false when there is no body. In that case the player is
                // only teleported out.
                if (!BodyAPI.returnToBody(player)) {
                    // No body to return to: just leave the inner world.
                    InnerWorldHelper.teleportOut(player);
                }
                player.sendSystemMessage(Component.literal("You wake.").withStyle(ChatFormatting.GRAY));
            }

            // Everything below this point runs once a second.
            if (!second) continue;

            tickHolyFire(player);

            // Tracking compasses.
            for (ItemStack stack : player.getInventory().items) {
                if (stack.is(Items.COMPASS) && stack.has(WaywardComponents.TRACKING_TARGET.get())) {
                    try {
                        UUID id = UUID.fromString(stack.get(WaywardComponents.TRACKING_TARGET.get()));
                        ServerPlayer target = server.getPlayerList().getPlayer(id);
                        if (target != null) pointCompass(stack, target);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            // Wear on a host possessed by an archangel or god.
            tickVesselWear(player);

            // Keep Localization's blindness topped up.
            LocalizationSpell.reapplyBlindness(player);

            // Projection upkeep; end the projection if the player has no body left.
            if (AstralProjection.isProjecting(player)) {
                // Invisibility is set again every second while the player is projecting.
                player.setInvisible(true);
                AstralProjection.tickUpkeep(player);
                if (!BodyAPI.hasBody(player)) {
                    AstralProjection.endProjection(player, false);
                }
            }

            // Runs only on second ticks, so inside tickTrueForm the value of now is always a
            // multiple of 20.
            tickTrueForm(player, now);
        }

        if (second) {
            // Non-player living things: holy fire damage and waking sleeping mobs.
            for (ServerLevel level : server.getAllLevels()) {
                // Players are skipped here because the loop above already ran tickHolyFire for
                // them, and that method checks for the effect itself.
                for (Entity e : level.getAllEntities()) {
                    if (e instanceof LivingEntity le && !(e instanceof ServerPlayer)) {
                        if (le.hasEffect(WaywardEffects.HOLY_FIRE)) {
                            tickHolyFire(le);
                        }
                        if (le instanceof Mob mob
                                && mob.getPersistentData().contains(MOB_SLEEP_UNTIL_KEY)
                                && now >= mob.getPersistentData().getLong(MOB_SLEEP_UNTIL_KEY)) {
                            mob.getPersistentData().remove(MOB_SLEEP_UNTIL_KEY);
                            // Only the timer key is cleared here. The mob's AI comes back through
                            // setNoAi(false).
                            mob.setNoAi(false);
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------- thrown victims

    /**
     * A thrown victim, watched for a short time for hitting a wall.
     */
    private record Thrown(UUID id, ResourceKey<Level> dim, Vec3 dir, long until) {}

    /**
     * Watch list of thrown victims, kept in memory only and lost on restart. markThrown keeps at
     * most one entry per entity UUID.
     */
    private static final List<Thrown> THROWN = new ArrayList<>();

    /** UUID of whoever threw a victim. */
    private static final String THROWN_BY_KEY = "waywardcraft:thrown_by";

    /**
     * Stores the thrower's UUID on the target so that the wall damage can be credited to the
     * thrower, then starts the watch.
     */
    public static void markThrown(LivingEntity target, Vec3 dir, LivingEntity thrower) {
        if (thrower != null) {
            target.getPersistentData().putUUID(THROWN_BY_KEY, thrower.getUUID());
        }
        markThrown(target, dir);
    }

    /**
     * Replaces any earlier watch on the same entity. The window is 40 ticks: a throw at game time
     * 1000 is watched until tickThrown sees now greater than 1040.
     */
    public static void markThrown(LivingEntity target, Vec3 dir) {
        THROWN.removeIf(t -> t.id().equals(target.getUUID()));
        THROWN.add(new Thrown(target.getUUID(), target.level().dimension(), dir,
                target.level().getGameTime() + 40));
    }

    /**
     * An entry is dropped when its level is gone, when its entity is missing or dead, or when its
     * window has passed. Otherwise the entry waits until the entity reports a horizontal
     * collision.
     */
    private static void tickThrown(MinecraftServer server, long now) {
        if (THROWN.isEmpty()) return;
        Iterator<Thrown> it = THROWN.iterator();
        while (it.hasNext()) {
            Thrown t = it.next();
            ServerLevel level = server.getLevel(t.dim());
            LivingEntity e = level == null ? null
                    : level.getEntity(t.id()) instanceof LivingEntity le ? le : null;
            if (e == null || !e.isAlive() || now > t.until()) {
                it.remove();
                continue;
            }
            if (!e.horizontalCollision) continue;
            // The entry is removed before the blast, so each throw triggers at most one wall
            // impact.
            it.remove();
            // Small explosion at the wall; the victim is invulnerable to it.
            Vec3 at = e.position().add(t.dir().scale(0.6)).add(0, e.getBbHeight() * 0.5, 0);
            // The victim's original invulnerability is restored in finally, even if explode
            // throws. This keeps an entity that was already invulnerable from being switched off.
            boolean wasInvulnerable = e.isInvulnerable();
            e.setInvulnerable(true);
            try {
                level.explode(null, at.x, at.y, at.z, 1.0f, false, Level.ExplosionInteraction.MOB);
            } finally {
                e.setInvulnerable(wasInvulnerable);
            }
            // Wall impact damage, credited to the thrower when known.
            Entity thrower =
                    e.getPersistentData().hasUUID(THROWN_BY_KEY)
                            ? level.getEntity(e.getPersistentData().getUUID(THROWN_BY_KEY)) : null;
            // The thrower is looked up only in the victim's level. When it is not found, the
            // damage is an uncredited fly-into-wall hit of 6.
            e.hurt(thrower == null ? e.damageSources().flyIntoWall()
                            : e.damageSources().source(DamageTypes.FLY_INTO_WALL, thrower), 6f);
            // Bounces the victim along the horizontal throw direction with a small upward push.
            // Setting hurtMarked sends the new velocity to the client.
            e.setDeltaMovement(t.dir().x * 1.1, 0.25, t.dir().z * 1.1);
            e.hurtMarked = true;
            WaywardDebug.log(WaywardDebug.SPELLS, "{} was thrown through a wall at {}",
                    e.getName().getString(), e.blockPosition());
        }
    }

    // ----------------------------------------------------- the true forms' tells

    private static final ResourceLocation REVEAL_ARMOR =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "reveal_armor");
    private static final ResourceLocation REVEAL_ATTACK =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "reveal_attack");
    /**
     * The reveal light's position is stored as a packed BlockPos long, and its dimension as a
     * resource-location string under the next key.
     */
    private static final String LIGHT_POS_KEY = "waywardcraft:reveal_light";
    private static final String LIGHT_DIM_KEY = "waywardcraft:reveal_light_dim";
    /**
     * Set only when this code granted flight, so that flight is revoked only if it was granted
     * here.
     */
    public static final String REVEAL_FLIGHT_KEY = "waywardcraft:reveal_flight";
    /**
     * UUID string of the host last marked as revealed. It is empty when no host is marked.
     */
    private static final String REVEAL_HOST_KEY = "waywardcraft:reveal_host";
    /**
     * Number of consecutive rising seconds for a bodiless angel's ascent boost, capped at 100.
     */
    private static final String ASCENT_KEY = "waywardcraft:ascent_held";
    /**
     * The value inflates a bounding box on every side, so the search area is a cube and not a
     * sphere.
     */
    private static final double GAZE_RADIUS = 24.0;
    /**
     * A dot product of at least 0.985 puts the viewer's line of sight within about 10 degrees of
     * the angel's eyes.
     */
    private static final double GAZE_DOT = 0.985;

    /** Tick the revealed states of the true forms (called once a second). */
    private static void tickTrueForm(ServerPlayer player, long now) {
        // Angel wins over demon, so a player who counts as both is treated only as an angel.
        boolean angel = SpellSupport.isAngelic(player);
        boolean demon = !angel && SpellSupport.isDemonic(player);
        boolean revealed = AstralAPI.isRevealed(player);
        boolean bodyless = BodylessHelper.isBodyless(player);
        boolean secondTick = now % 20 == 0;

        // Smoke at a revealed demon's eyes.
        if (demon && revealed && now % 2 == 0) {
            // Two smoke puffs, 0.18 ahead of the eyes and 0.13 to each side. When the player looks
            // straight up, the cross product is zero, normalize returns zero, and both puffs land
            // on the same point.
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            Vec3 side = look.cross(new Vec3(0, 1, 0)).normalize().scale(0.13);
            Vec3 fwd = look.scale(0.18);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 p = eye.add(fwd).add(side.scale(s));
                player.serverLevel().sendParticles(ParticleTypes.SMOKE,
                        p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0);
            }
        }

        // A bodiless angel cannot stay revealed; it blazes anyway.
        if (angel && revealed && bodyless) {
            // Reveal is true here, so toggling it turns it off. The local flag is updated to
            // match.
            AstralProjection.toggleReveal(player);
            revealed = false;
        }
        boolean blazing = angel && (revealed || bodyless);
        // Staying revealed costs 1 grace a second and heals the angel.
        if (angel && revealed && secondTick) {
            // The reveal costs 1 grace each second and heals 1 plus the angel tier, so tier 2
            // heals 3. Without enough grace the reveal drops, and blazing then goes on only while
            // the angel is bodiless.
            if (GraceAPI.tryConsume(player, 1.0)) {
                int tier = RaceUtil.angelTier(SpellSupport.raceOf(player));
                player.heal(1.0f + tier);
            } else {
                AstralProjection.toggleReveal(player);
                player.sendSystemMessage(Component.literal("Your grace gutters; the light fades.")
                        .withStyle(ChatFormatting.GRAY));
                revealed = false;
                blazing = bodyless;
            }
        }
        // Armor and attack bonuses while revealed.
        toggleTransient(player, Attributes.ARMOR, REVEAL_ARMOR, 8, angel && revealed);
        // The +8 armor and +3 attack modifiers are added once by id and removed as soon as the
        // angel-and-revealed condition fails, including when the player is no longer angelic.
        toggleTransient(player, Attributes.ATTACK_DAMAGE, REVEAL_ATTACK, 3, angel && revealed);

        // A revealed embodied angel can fly; the tag tracks whether flight was granted here.
        if (angel && !bodyless) {
            // A bodiless angel's flight is left untouched. The flag is changed only on
            // transitions, so flight is never granted twice or revoked when it was not granted
            // here.
            boolean was = player.getPersistentData().getBoolean(REVEAL_FLIGHT_KEY);
            if (revealed && !was) {
                PossessionSystem.applyFlight(player, true);
                player.getPersistentData().putBoolean(REVEAL_FLIGHT_KEY, true);
            } else if (!revealed && was) {
                PossessionSystem.applyFlight(player, false);
                player.getPersistentData().remove(REVEAL_FLIGHT_KEY);
            }
        }

        // Mark the possessed host while revealed; re-sent only when it changes.
        if (angel && secondTick) {
            // Compares the host that should be marked (empty when not revealed or not possessing)
            // with the stored one, so packets go out only when the mark changes.
            LivingEntity host = PossessionAPI.isPossessing(player)
                    ? PossessionAPI.getHost(player) : null;
            String lastHost = player.getPersistentData().getString(REVEAL_HOST_KEY);
            String nowHost = host != null && revealed ? host.getUUID().toString() : "";
            if (!nowHost.equals(lastHost)) {
                if (!lastHost.isEmpty()) {
                    // The old host may be in any dimension, so every level is searched to unmark
                    // it. State flag 1 is then broadcast as false.
                    for (ServerLevel l : player.server.getAllLevels()) {
                        Entity old = l.getEntity(UUID.fromString(lastHost));
                        if (old != null) {
                            S2CAstralStatePayload.broadcastFor(old, old.getUUID(), (byte) 1, false);
                        }
                    }
                }
                if (host != null && revealed) {
                    S2CAstralStatePayload.broadcastFor(host, host.getUUID(), (byte) 1, true);
                }
                player.getPersistentData().putString(REVEAL_HOST_KEY, nowHost);
            }
        }

        // Ascent boost for bodiless angels in the overworld: the longer they rise, the faster.
        if (angel && bodyless && player.level().dimension() == Level.OVERWORLD) {
            // Counts rising seconds and adds held times 0.004 to upward velocity, so 10 seconds
            // adds 0.04 and the cap of 100 adds 0.4. Any second without rising resets the count.
            int held = player.getPersistentData().getInt(ASCENT_KEY);
            if (player.getDeltaMovement().y > 0.05) {
                held = Math.min(held + 1, 100);
                player.setDeltaMovement(player.getDeltaMovement().add(0, held * 0.004, 0));
                player.hurtMarked = true;
            } else {
                held = 0;
            }
            player.getPersistentData().putInt(ASCENT_KEY, held);
        }

        // A light block at the eyes of a blazing angel.
        ServerLevel level = player.serverLevel();
        // getLong reads 0 for a missing key, so contains decides whether a light is stored.
        long stored = player.getPersistentData().getLong(LIGHT_POS_KEY);
        BlockPos old = player.getPersistentData().contains(LIGHT_POS_KEY)
                ? BlockPos.of(stored) : null;
        // Null when the stored dimension string cannot be parsed or names a level that is not
        // loaded.
        ServerLevel oldLevel = old != null ? lightLevel(player) : null;
        BlockPos want = blazing ? BlockPos.containing(player.getEyePosition()) : null;
        // A stored light that is no longer wanted, because the eyes moved, the dimension changed
        // or blazing stopped, is removed. A block that is no longer a light is left alone.
        if (old != null && (oldLevel != level || !old.equals(want))) {
            // When oldLevel is null the block cannot be reached. Only the keys are cleared and the
            // block stays.
            if (oldLevel != null && oldLevel.getBlockState(old).is(Blocks.LIGHT)) {
                oldLevel.removeBlock(old, false);
            }
            player.getPersistentData().remove(LIGHT_POS_KEY);
            player.getPersistentData().remove(LIGHT_DIM_KEY);
            old = null;
        }
        // A light is placed only into air. When the eye block is occupied, nothing is stored and
        // placement is tried again next second. Flag 3 updates neighbours and sends the change to
        // clients.
        if (want != null && old == null && level.getBlockState(want).isAir()) {
            level.setBlock(want, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15), 3);
            player.getPersistentData().putLong(LIGHT_POS_KEY, want.asLong());
            player.getPersistentData().putString(LIGHT_DIM_KEY, level.dimension().location().toString());
        }

        // Looking at a blazing angel burns and blinds.
        if (blazing && secondTick) {
            // The filter excludes the angel itself, dead entities and body entities. Creative or
            // spectator players and angelic races are then skipped as well.
            Vec3 angelEye = player.getEyePosition();
            for (LivingEntity viewer : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(GAZE_RADIUS),
                    v -> v != player && v.isAlive() && !(v instanceof BodyEntity))) {
                if (viewer instanceof ServerPlayer vp && (vp.isCreative() || vp.isSpectator())) continue;
                // Angelic races are immune.
                if (RaceUtil.isAngelicRace(SpellSupport.raceOf(viewer))) continue;
                // Only viewers looking at the angel with line of sight.
                Vec3 to = angelEye.subtract(viewer.getEyePosition());
                // Eyes closer than 0.1 blocks are skipped before normalizing. The rest must look
                // within the GAZE_DOT cone and have line of sight.
                if (to.lengthSqr() < 0.01
                        || to.normalize().dot(viewer.getViewVector(1f)) < GAZE_DOT) continue;
                if (!viewer.hasLineOfSight(player)) continue;
                // Burning, blindness and darkness each last 40 ticks and are renewed every second,
                // so they last as long as the stare. Fire time is never shortened.
                viewer.setRemainingFireTicks(Math.max(viewer.getRemainingFireTicks(), 40));
                viewer.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
                viewer.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));
                // One point of holy fire damage a second, credited to the angel.
                viewer.hurt(viewer.damageSources().source(SupernaturalDamageTypes.HOLY_FIRE, player), 1f);
            }
        }
    }

    /** Drop a revealed true form and clear its flight, host mark and attribute bonuses. */
    public static void veil(ServerPlayer player) {
        // Tears down, in order, the reveal, the flight granted by the reveal, the host mark and
        // the attribute bonuses. Each step is skipped when there is nothing to undo.
        if (AstralAPI.isRevealed(player)) {
            AstralProjection.toggleReveal(player);
        }
        if (player.getPersistentData().getBoolean(REVEAL_FLIGHT_KEY)) {
            PossessionSystem.applyFlight(player, false);
            player.getPersistentData().remove(REVEAL_FLIGHT_KEY);
        }
        // Clear the mark on the last marked host.
        String lastHost = player.getPersistentData().getString(REVEAL_HOST_KEY);
        // Uses the same every-level lookup and false broadcast as tickTrueForm, then forgets the
        // host.
        if (!lastHost.isEmpty()) {
            for (ServerLevel l : player.server.getAllLevels()) {
                Entity old = l.getEntity(UUID.fromString(lastHost));
                if (old != null) {
                    S2CAstralStatePayload.broadcastFor(old, old.getUUID(), (byte) 1, false);
                }
            }
            player.getPersistentData().remove(REVEAL_HOST_KEY);
        }
        toggleTransient(player, Attributes.ARMOR, REVEAL_ARMOR, 8, false);
        toggleTransient(player, Attributes.ATTACK_DAMAGE, REVEAL_ATTACK, 3, false);
    }

    private static void toggleTransient(LivingEntity entity, Holder<Attribute> attribute,
                                        ResourceLocation id, double amount, boolean on) {
        // Idempotent both ways, because of the hasModifier checks. Transient modifiers are not
        // saved with the entity, so a revealed angel regains them on the next second tick after
        // loading.
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        if (on && !inst.hasModifier(id)) {
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else if (!on && inst.hasModifier(id)) {
            inst.removeModifier(id);
        }
    }

    /** Start the holy fire visuals on trackers when the effect is applied. */
    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        // Holy fire visuals are sent from the server only. The three effect handlers pair up:
        // added starts the visuals on trackers, and expired or removed stops them.
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEffectInstance().is(WaywardEffects.HOLY_FIRE)) {
            S2CPlayFxPayload.sendToTrackers(
                    event.getEntity(), io.github.gartetec.waywardcraft.client.vfx.WaywardEffects.HOLY_FIRE);
        }
    }

    /**
     * Stops the holy fire visuals when the effect runs out. The instance is checked for null
     * before use.
     */
    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEffectInstance() != null
                && event.getEffectInstance().is(WaywardEffects.HOLY_FIRE)) {
            S2CPlayFxPayload.sendStop(
                    event.getEntity(), io.github.gartetec.waywardcraft.client.vfx.WaywardEffects.HOLY_FIRE);
        }
    }

    /** Stop the holy fire visuals when the effect is removed. */
    @SubscribeEvent
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEffectInstance() != null
                && event.getEffectInstance().is(WaywardEffects.HOLY_FIRE)) {
            S2CPlayFxPayload.sendStop(
                    event.getEntity(), io.github.gartetec.waywardcraft.client.vfx.WaywardEffects.HOLY_FIRE);
        }
    }

    /** On death, clear scry blindness and the reveal light block. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Handles players only. Clears the scry-blindness flag, then removes the reveal light
        // through lightLevel so that a light left in another dimension is also found.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        sp.getPersistentData().remove("waywardcraft:scry_blind");
        if (!sp.getPersistentData().contains(LIGHT_POS_KEY)) return;
        BlockPos old = BlockPos.of(sp.getPersistentData().getLong(LIGHT_POS_KEY));
        ServerLevel lightLvl = lightLevel(sp);
        if (lightLvl != null && lightLvl.getBlockState(old).is(Blocks.LIGHT)) {
            lightLvl.removeBlock(old, false);
        }
        sp.getPersistentData().remove(LIGHT_POS_KEY);
        sp.getPersistentData().remove(LIGHT_DIM_KEY);
    }

    /** Level holding the stored reveal light; the current level when no dimension was stored. */
    private static ServerLevel lightLevel(ServerPlayer player) {
        // An empty stored dimension maps to the player's current level. An unparsable one gives
        // null, and so does a dimension that is not loaded.
        String dim = player.getPersistentData().getString(LIGHT_DIM_KEY);
        if (dim.isEmpty()) return player.serverLevel();
        ResourceLocation loc = ResourceLocation.tryParse(dim);
        return loc == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
    }

    /**
     * Deals 2 damage a second while the effect lasts. The caster is looked up only in the victim's
     * own level.
     */
    private static void tickHolyFire(LivingEntity entity) {
        if (!entity.hasEffect(WaywardEffects.HOLY_FIRE)) return;
        LivingEntity caster = null;
        if (entity.getPersistentData().hasUUID(HOLY_FIRE_CASTER) && entity.level() instanceof ServerLevel sl) {
            caster = sl.getEntity(entity.getPersistentData().getUUID(HOLY_FIRE_CASTER))
                    instanceof LivingEntity le ? le : null;
        }
        entity.hurt(caster == null
                ? entity.damageSources().source(SupernaturalDamageTypes.HOLY_FIRE)
                : entity.damageSources().source(SupernaturalDamageTypes.HOLY_FIRE, caster), 2f);
    }

    /**
     * Set once this host has actually been worn down. healBody forges a vessel only when this flag
     * is set, and it is cleared together with the integrity keys.
     */
    private static final String HOST_WAS_WORN = "waywardcraft:host_was_worn";

    /**
     * An archangel or god wears down its host each second; at zero integrity
     * possession ends and the host dies. Hosts marked as archangel vessels are
     * exempt.
     */
    private static void tickVesselWear(ServerPlayer player) {
        // Clears all three keys when possession has ended, so the next possession starts fresh at
        // 100.
        if (!PossessionAPI.isPossessing(player)) {
            player.getPersistentData().remove(HOST_INTEGRITY);
            player.getPersistentData().remove(HOST_INTEGRITY_HOST);
            player.getPersistentData().remove(HOST_WAS_WORN);
            return;
        }
        SupernaturalRace race = SpellSupport.raceOf(player);
        // Only archangels and gods wear their hosts down.
        if (race != WaywardRaces.ARCH_ANGEL.get() && race != WaywardRaces.GOD.get()) return;

        UUID host = PossessionAPI.get(player).getHostUuid();
        if (host == null) return;
        String key = host.toString();
        // A missing key reads as an empty string, so the first host seen is also reset to 100.
        if (!key.equals(player.getPersistentData().getString(HOST_INTEGRITY_HOST))) {
            player.getPersistentData().putString(HOST_INTEGRITY_HOST, key);
            player.getPersistentData().putFloat(HOST_INTEGRITY, 100f);
        }
        // A vessel is exempt before any decrement, so its integrity never drops and the worn flag
        // is never set.
        if (hostIsArchangelVessel(player)) return;
        // Losing 1/3 a second takes a host from 100 to 0 in 300 seconds.
        float integrity = player.getPersistentData().getFloat(HOST_INTEGRITY) - INTEGRITY_PER_SEC;
        player.getPersistentData().putFloat(HOST_INTEGRITY, integrity);
        player.getPersistentData().putBoolean(HOST_WAS_WORN, true);
        // The integer part of the integrity stays the same for about three seconds, for example
        // 20.67, 20.33 and 20.0, so each warning at 25, 20, 15 and lower repeats on the action
        // bar.
        if (integrity <= 25f && (int) integrity % 5 == 0) {
            player.displayClientMessage(Component.literal("This body is failing (" + (int) integrity + "%).")
                    .withStyle(ChatFormatting.RED), true);
        }
        if (integrity <= 0f) {
            PossessionAPI.stopPossessing(player, false);
            // Looked up once possession has ended: until then a ridden mob is held as NBT and a
            // player host's spirit waits in its Inner World, so neither is found beside the rider.
            Entity hostEntity = player.server.getPlayerList().getPlayer(host);
            // The host is looked up among online players first, then in the rider's own level.
            if (hostEntity == null) hostEntity = player.serverLevel().getEntity(host);
            if (hostEntity != null) {
                // A generic kill for the maximum float value, so the host dies.
                hostEntity.hurt(hostEntity.damageSources().genericKill(), Float.MAX_VALUE);
            }
            player.sendSystemMessage(Component.literal("The vessel burns out under your grace.")
                    .withStyle(ChatFormatting.RED));
            WaywardDebug.log(WaywardDebug.BODY, "{}'s host burned out", player.getName().getString());
        }
    }

    // ---------------------------------------------------------------- misc

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        // Fire, the supernatural tag and the angelic and demonic keys all count as supernatural.
        // Everything else is mundane.
        boolean supernatural = event.getSource().is(SupernaturalDamageTypes.TAG_SUPERNATURAL)
                || event.getSource().is(DamageTypeTags.IS_FIRE)
                || event.getSource().is(SupernaturalDamageTypes.ANGELIC_KEY)
                || event.getSource().is(SupernaturalDamageTypes.DEMONIC_KEY);
        // A protective charm blocks all mundane damage, and spell damage at least
        // three levels below the charm.
        int charm = ProtectiveCharmSpell.charmLevel(victim);
        // Damage that bypasses invulnerability is never blocked by the charm.
        if (charm > 0
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (!supernatural) {
                event.setCanceled(true);
                return;
            }
            int incoming = MonsterSystem.incomingSpellLevel(victim);
            // A supernatural hit is blocked only when its spell level is known (above 0) and at
            // least 3 below the charm. Charm 5 blocks levels 1 and 2, and a charm of 3 or lower
            // blocks no spell damage.
            if (incoming > 0 && incoming <= charm - 3) {
                event.setCanceled(true);
                return;
            }
        }

        // A projecting player ignores mundane harm.
        if (victim instanceof ServerPlayer sp && AstralProjection.isProjecting(sp)) {
            // Projecting players take only supernatural damage or damage that bypasses
            // invulnerability.
            if (!supernatural && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
            }
        }
    }

    /** An astral projection cannot attack. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Cancels the attack only when it comes from a server player who is projecting.
        if (event.getEntity() instanceof ServerPlayer sp && AstralProjection.isProjecting(sp)) {
            event.setCanceled(true);
        }
    }

    /** An astral projection cannot break anything. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Cancels the block break only when the breaker is a server player who is projecting.
        if (event.getPlayer() instanceof ServerPlayer sp && AstralProjection.isProjecting(sp)) {
            event.setCanceled(true);
        }
    }

    /** An astral projection cannot place anything. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Cancels the placement only when the placer is a server player who is projecting.
        if (event.getEntity() instanceof ServerPlayer sp && AstralProjection.isProjecting(sp)) {
            event.setCanceled(true);
        }
    }

    /** Re-apply soullessness and projection state on reconnect. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Soullessness and projection state are applied again on login. resync runs for every
        // player, projecting or not.
        if (player.getPersistentData().getBoolean("waywardcraft:soulless")) {
            ResurrectionSpell.applySoulless(player, true);
        }
        if (AstralProjection.isProjecting(player)) {
            player.setInvisible(true);
            PossessionSystem.applyFlight(player, true);
        }
        AstralProjection.resync(player);
    }

    /**
     * When a player starts tracking another player, resend the tracked
     * player's astral state and appearance.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Acts only when a player starts tracking another player. It rebroadcasts the tracked
        // player's astral state and sends the tracked player's appearance to the new viewer.
        if (event.getTarget() instanceof ServerPlayer tracked
                && event.getEntity() instanceof ServerPlayer viewer) {
            AstralProjection.resync(tracked);
            PossessionAPI.resyncAppearance(tracked, viewer);
        }
    }

    /** If a player disconnects with a timed return pending, return them to their body now (before BodySystem packs the body away). */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGH priority makes this run before normal-priority logout handlers. Unlike the tick
        // path, there is no teleport-out fallback when no body is found.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getPersistentData().contains(RETURN_AT_KEY)) {
            player.getPersistentData().remove(RETURN_AT_KEY);
            if (InnerWorldHelper.isInnerWorld(player.level())) {
                PossessionAPI.get(player).setInInnerWorld(false);
            }
            BodyAPI.returnToBody(player);
        }
    }

    /** Place a wing stain on the ground beneath an angel, facing its direction. */
    public static void placeWingStain(LivingEntity angel) {
        if (!(angel.level() instanceof ServerLevel level)) return;
        // Search up to six blocks down for a sturdy floor.
        BlockPos pos = angel.blockPosition();
        // Checks the angel's own block and the five blocks below it. For an angel at y 64 standing
        // on a sturdy block at y 63, the stain goes at y 64.
        for (int i = 0; i < 6; i++) {
            BlockPos p = pos.below(i);
            if (level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)) {
                BlockPos at = p.above();
                if (level.getBlockState(at).canBeReplaced()) {
                    level.setBlock(at, WaywardBlocks.WING_STAIN.get()
                            .defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                                    angel.getDirection()), 3);
                }
                // Returns at the first sturdy floor even when the block above it cannot be
                // replaced, so nothing deeper is tried.
                return;
            }
        }
    }

    /**
     * Same angelic-race test that gives immunity to the blazing gaze.
     */
    public static boolean isAngelRace(ServerPlayer p) {
        return RaceUtil.isAngelicRace(
                SpellSupport.raceOf(p));
    }
}
