/*
 * Holds the shared monster-race behaviour as static helpers and NeoForge event handlers, which
 * `init` registers on the bus. Other code calls `intrinsic`, `tick`, `targetOf`, `canBeTurned`,
 * `noteInfector`, `rememberWeb` and `djinnBane`, while the handlers react to effects expiring,
 * deaths, eating, hits, interactions, block events and server ticks. State lives in entity
 * persistent data (bane count, feed cooldown, granted-flight mark, infector kind) and in the
 * static `WEBS` list, which is always accessed under its own lock. Flight granted in `tick` is
 * marked so the once-a-second pass in `onServerTick` can revoke it, and thresholds are recorded on
 * place, checked on use and dropped on break.
 */
package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.supernaturalcore.material.MaterialAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.entity.human.HumanRole;
import io.github.gartetec.waywardcraft.event.WaywardCraftEvents;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.ability.CamouflageAbility;
import io.github.gartetec.waywardcraft.races.monster.ai.MonsterMobAI;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shared behaviour of the monster races: intrinsic abilities per kind, per-tick traits, turning infected
 * victims, the djinn-bane from a sheep killed with silver, food restrictions, the djinn's dream feeding,
 * the rakshasa's thresholds and temporary arachne webs.
 */
public final class MonsterPowers {
    /**
     * Private constructor, since every member is static and no instance is ever needed.
     */
    private MonsterPowers() {}

    public static final String KEY_DREAMER_OF = "waywardcraft:dreamer_of";

    /** Per-life: blows against a djinn left after killing a sheep with a silver weapon. */
    public static final String KEY_DJINN_BANE = "waywardcraft:djinn_bane";

    /** Marks flight that was granted by this class, so it can be taken away again. */
    private static final String KEY_BANSHEE_FLIGHT = "waywardcraft:banshee_flight";
    /**
     * Stores an absolute game time, and `onInteract` refuses to feed again until the level's game
     * time reaches it.
     */
    private static final String KEY_FEED_CD = "waywardcraft:djinn_feed_cd";
    /**
     * At the usual 20 ticks per second this is 30 seconds.
     */
    private static final int WEB_TICKS = 600;

    /**
     * The dimension key lets the server tick find the right level again, and `until` is an
     * absolute game time in that level.
     */
    private record Web(ResourceKey<Level> dim, BlockPos pos, long until) {}

    /** Webs waiting to be removed once their time runs out. */
    private static final List<Web> WEBS = new ArrayList<>();

    public static void init() {
        NeoForge.EVENT_BUS.register(MonsterPowers.class);
        // Adds the bane key to `WaywardCraftEvents`' shared per-life key list, matching the
        // per-life rule on the field.
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_DJINN_BANE);
    }

    /** The abilities each kind has by nature; fairy kinds also get astral perception and apporting. */
    public static List<SupernaturalAbility> intrinsic(MonsterKind kind) {
        // A new list is built on each call, so callers may change it freely. Kind-specific
        // abilities come first and the fairy extras are appended after them.
        List<SupernaturalAbility> list = new ArrayList<>();
        switch (kind) {
            case SKINWALKER -> {
                list.add(WaywardAbilities.SNIFF.get());
                list.add(WaywardAbilities.SKINWALKER_BITE.get());
                list.add(WaywardAbilities.WOLF_FORM.get());
            }
            case KITSUNE -> {
                list.add(WaywardAbilities.SNIFF.get());
                list.add(WaywardAbilities.FOX_FORM.get());
            }
            case ARACHNE -> {
                list.add(WaywardAbilities.WEBBING.get());
                list.add(WaywardAbilities.VENOM_BITE.get());
            }
            case VETALA -> {
                list.add(WaywardAbilities.SNIFF.get());
                list.add(WaywardAbilities.VETALA_BITE.get());
            }
            case DJINN -> {
                list.add(WaywardAbilities.HALLUCINOGENIC_TOUCH.get());
                list.add(WaywardAbilities.PYROKINESIS.get());
                list.add(WaywardAbilities.TELEPATHY.get());
                list.add(WaywardAbilities.DREAM_WALK.get());
            }
            case BANSHEE -> {
                list.add(WaywardAbilities.SONIC_SCREAM.get());
                list.add(WaywardAbilities.CAMOUFLAGE.get());
            }
            case CHANGELING -> {
                list.add(WaywardAbilities.SHAPESHIFT.get());
                list.add(WaywardAbilities.TELEPORTATION.get());
            }
            // Kinds without a case, such as `TINK`, `RUGARU` and `RAKSHASA`, get nothing here
            // apart from the fairy extras when `fairy()` is true.
            default -> {}
        }
        if (kind.fairy()) {
            list.add(WaywardAbilities.ASTRAL_PERCEPTION.get());
            list.add(WaywardAbilities.APPORTING.get());
        }
        return list;
    }

    /** Crouch-invisibility for vetala; flight for banshee and tink, taken away while a banshee's camouflage is active. */
    public static void tick(MonsterRace race, SupernaturalRaceInstance instance, LivingEntity entity) {
        switch (race.getKind()) {
            case VETALA -> {
                if (entity.isCrouching()) {
                    // Lasts 30 ticks, is ambient and shows no particles or icon. Each call while
                    // crouching refreshes it, so after the entity stands up it fades within 30
                    // ticks.
                    entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, true, false, false));
                }
            }
            case BANSHEE, TINK -> {
                // Only banshees are checked for camouflage; tinks always fall through to the
                // flight grant below.
                if (race.getKind() == MonsterKind.BANSHEE && entity instanceof ServerPlayer p
                        && CamouflageAbility.active(p)) {
                    // Creative and spectator players keep their flight. The granted-flight mark is
                    // left in place, so the grant below restores flight once camouflage ends.
                    if (p.getAbilities().mayfly && !p.isCreative() && !p.isSpectator()) {
                        p.getAbilities().mayfly = false;
                        p.getAbilities().flying = false;
                        p.onUpdateAbilities();
                    }
                    // Returning here skips the grant below, so flight stays off for as long as
                    // camouflage is active.
                    return;
                }
                // Flight is granted only when `mayfly` is off. A creative player who already flies
                // is therefore never marked, and `onServerTick` never strips that flight.
                if (entity instanceof ServerPlayer player && !player.getAbilities().mayfly) {
                    player.getAbilities().mayfly = true;
                    player.onUpdateAbilities();
                    player.getPersistentData().putBoolean(KEY_BANSHEE_FLIGHT, true);
                }
            }
            default -> {}
        }
    }

    /** The entity a power lands on: a mob's current target if in range, otherwise what the user looks at. */
    @Nullable
    public static LivingEntity targetOf(LivingEntity user, double range) {
        if (user instanceof Mob mob) {
            LivingEntity t = mob.getTarget();
            // The range is widened by the target's width. For example, with range 4 and width 0.6
            // a target up to 4.6 blocks away is accepted. A dead or missing target gives null, and
            // a mob never falls back to a look target.
            return t != null && t.isAlive() && mob.distanceTo(t) <= range + t.getBbWidth() ? t : null;
        }
        // Players and other non-mob users get whatever `SpellAPI` finds along their line of sight
        // within the range.
        return SpellAPI.findLookTarget(user, range);
    }

    /** Infectable players and normal or hunter humans can be turned, as long as they are not monsters already. */
    public static boolean canBeTurned(LivingEntity target) {
        // Players must also pass `RaceUtil`'s infectability check. Every other entity type, apart
        // from humans, can never be turned.
        if (target instanceof Player p) return RaceUtil.canBeInfected(p) && !MonsterUtil.isMonster(p);
        if (target instanceof HumanEntity h) {
            return (h.getRole() == HumanRole.NORMAL || h.getRole() == HumanRole.HUNTER) && !MonsterUtil.isMonster(h);
        }
        return false;
    }

    /** Records which kind infected the target. */
    public static void noteInfector(LivingEntity target, LivingEntity infector, MonsterKind kind) {
        // Only the kind id is kept, and it overwrites any earlier value. The infector entity
        // itself is not stored.
        target.getPersistentData().putString("waywardcraft:infected_by_kind", kind.id());
    }

    /** Schedules a cobweb at this position for removal after {@link #WEB_TICKS}. */
    public static void rememberWeb(ServerLevel level, BlockPos pos) {
        // Locked because `onServerTick` iterates and removes from the same list under this lock.
        // The position is made immutable so a mutable position reused by the caller cannot move
        // the entry later.
        synchronized (WEBS) {
            WEBS.add(new Web(level.dimension(), pos.immutable(), level.getGameTime() + WEB_TICKS));
        }
    }

    /** Djinn-bane: true and one blow spent when the attacker still has blows left. */
    public static boolean djinnBane(DamageSource source) {
        // `getEntity` is the entity responsible for the damage rather than the direct one, so the
        // source need not be a melee blow.
        if (source.getEntity() instanceof LivingEntity attacker) {
            CompoundTag data = attacker.getPersistentData();
            // A missing key reads as 0, so someone who never earned the bane gets false and
            // nothing changes.
            int left = data.getInt(KEY_DJINN_BANE);
            if (left <= 0) return false;
            data.putInt(KEY_DJINN_BANE, left - 1);
            if (attacker instanceof ServerPlayer p) {
                // Worked example: with 3 left, 2 is stored and the message says 2 left. With 1
                // left, 0 is stored and the final message is shown.
                p.displayClientMessage(Component.literal(left - 1 > 0
                        ? "The sheep's blood burns in the silver (" + (left - 1) + " left)."
                        : "The last of the sheep's blood is spent.").withStyle(ChatFormatting.GOLD), true);
            }
            // True only reports that a blow was spent; the caller decides what that blow does.
            return true;
        }
        return false;
    }

    /** When a skinwalker curse or arachne venom runs out, the victim becomes that kind. */
    @SubscribeEvent
    public static void onInfectionExpired(MobEffectEvent.Expired event) {
        // Turning happens only on the server side, and expiry events without an effect instance
        // are ignored.
        if (event.getEffectInstance() == null || event.getEntity().level().isClientSide()) return;
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        // Effects are compared by value. Any effect other than these two maps to null and is
        // ignored.
        MonsterKind kind = effect.value() == WaywardEffects.SKINWALKER_CURSE.value() ? MonsterKind.SKINWALKER
                : effect.value() == WaywardEffects.ARACHNE_VENOM.value() ? MonsterKind.ARACHNE
                : null;
        if (kind == null) return;
        LivingEntity entity = event.getEntity();
        // Eligibility is checked again at expiry, so a victim who became a monster or stopped
        // being infectable in the meantime is not turned.
        if (!canBeTurned(entity)) return;
        if (entity instanceof ServerPlayer player) {
            MonsterUtil.become(player, kind, MonsterTier.NORMAL);
            player.sendSystemMessage(Component.literal("It is done. You are a " + kind.displayName() + ".")
                    .withStyle(ChatFormatting.DARK_RED));
        } else if (entity instanceof HumanEntity h) {
            MonsterMobAI.makeMonster(h, kind, null);
            // Setting the role to `MONSTER` also makes `canBeTurned` reject this human from now
            // on, since only `NORMAL` and `HUNTER` roles qualify.
            h.setRole(HumanRole.MONSTER);
        }
    }

    /** A sheep killed with silver grants djinn-bane; people drop human flesh, and a kitsune's kill a pituitary gland. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Server side only; `level` is kept for its random source below.
        if (!(dead.level() instanceof ServerLevel level)) return;
        // The killer is null when no living entity caused the death, such as for environmental
        // damage.
        LivingEntity killer = event.getSource().getEntity() instanceof LivingEntity le ? le : null;

        // Only the main-hand item is checked for silver. The count is set to 3 rather than added,
        // so a player with 1 left who kills another sheep ends with 3.
        if (dead instanceof Sheep && killer instanceof ServerPlayer p
                && MaterialAPI.contains(p.getMainHandItem(), Material.SILVER)) {
            p.getPersistentData().putInt(KEY_DJINN_BANE, 3);
            p.sendSystemMessage(Component.literal("The lamb's blood runs down the silver."
                    + " Your next three blows against a djinn will end it.").withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }

        // A person is any player, or any entity whose type carries the `HUMANLIKE` tag.
        boolean person = dead instanceof Player || dead.getType().is(SpeciesTags.HUMANLIKE);
        if (!person) return;
        // Because `&&` binds tighter than `||`, flesh drops for non-players, and for players only
        // when they are in neither creative nor spectator mode. It drops 2 plus `nextInt(3)`,
        // which gives 2 to 4 pieces.
        if (!(dead instanceof Player p) || !p.isCreative() && !p.isSpectator()) {
            dead.spawnAtLocation(new ItemStack(WaywardItems.HUMAN_FLESH.get(), 2 + level.getRandom().nextInt(3)));
        }
        // The gland drop is not gated by the game-mode check above, and it comes on top of any
        // flesh.
        if (killer != null && MonsterUtil.isKind(killer, MonsterKind.KITSUNE)) {
            dead.spawnAtLocation(new ItemStack(WaywardItems.PITUITARY_GLAND.get()));
        }
    }

    /** Kitsune, djinn and rugaru refuse food their kind cannot live on. */
    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItem();
        // Only items with a food component are considered; every other usable item passes through
        // untouched.
        if (!stack.has(DataComponents.FOOD)) return;
        MonsterRace race = MonsterUtil.monsterRace(player);
        if (race == null) return;
        // Null means eating is allowed. Kitsune may eat only the gland, djinn may eat nothing, and
        // rugaru may eat only human flesh.
        String refusal = switch (race.getKind()) {
            case KITSUNE -> stack.is(WaywardItems.PITUITARY_GLAND.get()) ? null
                    : "Nothing sustains you but what you take from people.";
            case DJINN -> "Food is nothing to you. You feed on dreams.";
            case RUGARU -> stack.is(WaywardItems.HUMAN_FLESH.get()) ? null : "It tastes of ash. Only one meat fills you now.";
            default -> null;
        };
        if (refusal != null) {
            // Cancelling the start event stops the eating before it begins, and the refusal text
            // is shown on the action bar.
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(refusal), true);
        }
    }

    /** Human flesh turns a carrier of the rugaru gene; any other non-monster is sickened by it. */
    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItem();
        boolean flesh = stack.is(WaywardItems.HUMAN_FLESH.get());
        // Only human flesh reaches either branch below.
        if (!flesh && !stack.is(Items.ROTTEN_FLESH)) return;
        // A gene carrier who can still be infected and is not yet a monster is turned. The early
        // return means they are not sickened as well.
        if (flesh && Rugaru.hasGene(player) && RaceUtil.canBeInfected(player) && !MonsterUtil.isMonster(player)) {
            Rugaru.turn(player);
            return;
        }
        // Any other non-monster gets nausea for 200 ticks and Hunger II (amplifier 1) for 600
        // ticks. Monsters eat it with no effect here.
        if (flesh && !MonsterUtil.isMonster(player)) {
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 1, false, false, true));
            player.displayClientMessage(Component.literal("You keep it down. Barely."), true);
        }
    }

    /** An arachne poisons whatever it strikes with a bare hand. */
    @SubscribeEvent
    public static void onHit(LivingIncomingDamageEvent event) {
        // The direct entity must itself be living, so damage from projectiles never applies the
        // poison.
        if (!(event.getSource().getDirectEntity() instanceof LivingEntity attacker)) return;
        if (MonsterUtil.isKind(attacker, MonsterKind.ARACHNE)
                && attacker.getMainHandItem().isEmpty() && event.getEntity() != attacker) {
            event.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0, false, false, true), attacker);
        }
    }

    /** A djinn using a sedated target drinks its dream: hurts it and fills the djinn's hunger. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, so limiting it to the main hand stops one click
        // from feeding twice.
        if (!(event.getEntity() instanceof ServerPlayer djinn) || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!MonsterUtil.isKind(djinn, MonsterKind.DJINN)) return;
        if (!(event.getTarget() instanceof LivingEntity sleeper)) return;
        // A `BodyEntity` counts when its kind string is "sedated", and any other living entity
        // must carry the `SEDATED` effect.
        boolean dreaming = sleeper instanceof BodyEntity body
                ? "sedated".equals(body.getKind())
                : sleeper.hasEffect(WaywardEffects.SEDATED);
        if (!dreaming) return;

        // The interaction is cancelled and marked successful even during the cooldown, so the
        // target's normal interaction never runs for a djinn on a dreaming target.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        long now = djinn.level().getGameTime();
        // A missing key reads as 0, so the first feed always passes. After a feed at game time
        // 1000, the next one is allowed at 1040.
        if (now < djinn.getPersistentData().getLong(KEY_FEED_CD)) return;
        djinn.getPersistentData().putLong(KEY_FEED_CD, now + 40L);

        // The damage is 4 magic damage credited to the djinn. Food is then set to 20 and
        // saturation to 10, and 20 units of growth are added.
        sleeper.hurt(djinn.damageSources().source(SupernaturalDamageTypes.MAGIC, djinn), 4.0f);
        djinn.getFoodData().setFoodLevel(20);
        djinn.getFoodData().setSaturation(10f);
        MonsterGrowth.feed(djinn, MonsterKind.DJINN, 20.0);
        if (djinn.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, sleeper.getX(), sleeper.getY() + 0.5, sleeper.getZ(), 6, 0.3, 0.2, 0.3, 0.1);
        }
        // A null player argument sends the sound to every nearby listener, including the djinn
        // itself.
        djinn.level().playSound(null, djinn.blockPosition(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.8f, 0.6f);
        djinn.displayClientMessage(Component.literal("You drink the dream.").withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    // --------------------------------------------------------------------------------------------------
    //   The Rakshasa's thresholds
    // --------------------------------------------------------------------------------------------------

    private static boolean isThreshold(BlockState state) {
        // Doors, trapdoors and fence gates count as thresholds, and everything else is ignored by
        // the handlers below.
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock;
    }

    /** The lower half's position for doors, so both halves map to one threshold. */
    private static BlockPos base(BlockState state, BlockPos pos) {
        // For an upper door half this gives the position below it. For example, a door whose upper
        // half is at y 65 is recorded at y 64.
        return state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? pos.below() : pos;
    }

    /** A threshold placed by a rakshasa becomes hers. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by server players in a server level are considered.
        if (!(event.getEntity() instanceof ServerPlayer p) || !(event.getLevel() instanceof ServerLevel level)) return;
        if (MonsterUtil.isKind(p, MonsterKind.RAKSHASA) && isThreshold(event.getPlacedBlock())) {
            // The owner's UUID is stored at the base position, so the later ownership check and
            // removal look up the same key.
            RakshasaThresholds.get(level).add(level, base(event.getPlacedBlock(), event.getPos()), p.getUUID());
        }
    }

    /** A rakshasa cannot use a threshold that is not hers. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Players who are not rakshasa, and blocks that are not thresholds, are never blocked
        // here.
        if (!(event.getEntity() instanceof ServerPlayer p) || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockState state = level.getBlockState(event.getPos());
        if (!isThreshold(state) || !MonsterUtil.isKind(p, MonsterKind.RAKSHASA)) return;
        // A threshold the rakshasa owns is usable; any other threshold, including an unrecorded
        // one, falls through and is refused.
        if (RakshasaThresholds.get(level).owns(level, base(state, event.getPos()), p.getUUID())) return;
        event.setCanceled(true);
        // `FAIL` is reported as the result, so the block's own use action is skipped.
        event.setCancellationResult(InteractionResult.FAIL);
        p.displayClientMessage(Component.literal("The threshold will not let you pass. It is not yours.")
                .withStyle(ChatFormatting.DARK_RED), true);
    }

    /**
     * Any break of a threshold clears its record at the base position, whoever breaks it.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isThreshold(event.getState())) {
            RakshasaThresholds.get(level).remove(level, base(event.getState(), event.getPos()));
        }
    }

    /** Removes expired webs; once a second, takes granted flight from players no longer banshee or tink. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        synchronized (WEBS) {
            Iterator<Web> it = WEBS.iterator();
            while (it.hasNext()) {
                Web w = it.next();
                ServerLevel level = server.getLevel(w.dim());
                // An entry whose dimension the server no longer has is dropped straight away.
                if (level == null) {
                    it.remove();
                    continue;
                }
                // Entries that have not expired yet are kept for a later tick.
                if (level.getGameTime() < w.until()) continue;
                // The block is removed only if its chunk is loaded and it is still a cobweb, so a
                // block that replaced the web survives. The entry is dropped either way, which
                // means a web in an unloaded chunk at expiry stays.
                if (level.isLoaded(w.pos()) && level.getBlockState(w.pos()).is(Blocks.COBWEB)) {
                    level.removeBlock(w.pos(), false);
                }
                it.remove();
            }
        }

        // The flight check below runs every 20 server ticks.
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players marked by `tick` are touched, so flight granted by anything else is
            // left alone.
            if (p.getPersistentData().getBoolean(KEY_BANSHEE_FLIGHT)
                    && !MonsterUtil.isKind(p, MonsterKind.BANSHEE)
                    && !MonsterUtil.isKind(p, MonsterKind.TINK)) {
                // The mark is cleared even for creative and spectator players, whose flight itself
                // is not taken away.
                p.getPersistentData().remove(KEY_BANSHEE_FLIGHT);
                if (!p.isCreative() && !p.isSpectator()) {
                    p.getAbilities().mayfly = false;
                    p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                }
            }
        }
    }
}
