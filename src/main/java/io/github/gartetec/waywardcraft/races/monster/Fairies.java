package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.supernaturalcore.material.MaterialAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.network.S2CFaeCountPayload;
import io.github.gartetec.waywardcraft.registry.WaywardDamage;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardGameRules;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerLookAtPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The mechanics shared by every fairy kind: the <b>fixation</b> on thrown salt or dust,
 * the things they will not pick up, the <b>Mother Changeling's death</b> that unmakes her
 * children, and the <b>tink's radiation</b>.
 *
 * <p>Everything here keys off {@link #fairyKind}, never a fixed race id.</p>
 */
public final class Fairies {

    /** Length of one application of the fixation effect. */
    private static final int FIXATION_TICKS = 40;
    // Persistent-data keys are full "mod:name" strings so they can't collide with another
    // mod's powers riding the same player.
    private static final String KEY_FIX_ITEM = "waywardcraft:fixated_item";
    private static final String KEY_COUNTED = "waywardcraft:fae_counted";
    private static final String KEY_PROMPT = "waywardcraft:fae_prompt";
    /** Id of the jump-strength modifier held while counting. */
    private static final ResourceLocation NO_JUMP = ResourceLocation.fromNamespaceAndPath("waywardcraft", "fae_fixation");
    /** A misstep costs two full grains. */
    private static final float WRONG_KEY = 2.0F;

    private Fairies() {
    }

    /** How far from a thrown lure a fairy can be fixated by it. */
    private static final double LURE_RANGE = 10.0;
    /** How far radioactive things reach a tink. */
    private static final double RADIATION_RANGE = 6.0;

    // Where the counted pile was last seen.
    private static final String KEY_FIX_X = "waywardcraft:fae_pile_x";
    private static final String KEY_FIX_Y = "waywardcraft:fae_pile_y";
    private static final String KEY_FIX_Z = "waywardcraft:fae_pile_z";

    // -- identity ---------------------------------------------------------------

    public static void init() {
        NeoForge.EVENT_BUS.register(Fairies.class);
    }

    /** The fairy kind this entity is, or null if it isn't a fairy at all. */
    @Nullable
    public static MonsterKind fairyKind(LivingEntity e) {
        MonsterRace m = MonsterUtil.monsterRace(e);
        // Both non-monsters and monsters of a non-fairy kind give null.
        return m != null && m.getKind().fairy() ? m.getKind() : null;
    }

    public static boolean isFairy(LivingEntity e) {
        return fairyKind(e) != null;
    }

    // ==========================================================================
    // The lure
    // ==========================================================================

    /** The things that catch a fae's gaze: salt, or any dust. */
    private static boolean isLure(ItemStack stack) {
        return MaterialAPI.contains(stack, Material.SALT) || isDust(stack);
    }

    /**
     * Is this item a dust? Glowstone dust and gunpowder always are; anything else is if its
     * registry path or its displayed name mentions "dust" or "crushed".
     */
    public static boolean isDust(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(Items.GLOWSTONE_DUST) || stack.is(Items.GUNPOWDER)) {
            return true;
        }
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
        // The hover name includes any rename, so a renamed item can become a lure. The name is
        // lowercased with Locale.ROOT before the check.
        return id.contains("dust") || id.contains("crushed") || name.contains("dust") || name.contains("crushed");
    }

    /**
     * A thrown lure fixates every fairy nearby, other than the thrower, that is looking
     * toward it and can see it.
     */
    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        // Items loaded from chunks don't lure again, and items with no owner never lure.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()
                || !(event.getEntity() instanceof ItemEntity item)
                || !isLure(item.getItem())
                || item.getOwner() == null) {
            return;
        }
        Entity thrower = item.getOwner();
        ServerLevel level = (ServerLevel) event.getLevel();
        // Checked on the next server task, once the item is actually in the world.
        level.getServer().execute(() -> {
            if (item.isRemoved()) {
                return;
            }
            for (LivingEntity fairy : level.getEntitiesOfClass(LivingEntity.class,
                    item.getBoundingBox().inflate(LURE_RANGE),
                    e -> e != thrower && e.isAlive() && isFairy(e))) {
                Vec3 to = item.position().subtract(fairy.getEyePosition());
                // Roughly 72° either side of where the fairy is looking.
                if (to.normalize().dot(fairy.getViewVector(1.0F)) < 0.30
                        || !fairy.hasLineOfSight(item)) {
                    continue;
                }
                fixate(fairy, item);
            }
        });
    }

    private static void fixate(LivingEntity fairy, ItemEntity item) {
        CompoundTag data = fairy.getPersistentData();
        // A fairy already counting keeps its pile and its count. A second lure thrown meanwhile
        // does not restart it.
        if (fairy.hasEffect(WaywardEffects.FIXATED) && data.contains(KEY_FIX_ITEM)) {
            return; // already counting somebody's salt
        }
        fairy.addEffect(new MobEffectInstance(WaywardEffects.FIXATED, FIXATION_TICKS, 0, false, false, true));
        // getId is the runtime entity id, which is not saved with the world. Once the pile
        // position has been stored, a failed lookup falls back to it.
        data.putInt(KEY_FIX_ITEM, item.getId());
        data.putFloat(KEY_COUNTED, 0.0F);
        // The prompt is drawn from 0 to 3, the same range press accepts.
        data.putInt(KEY_PROMPT, fairy.getRandom().nextInt(4));
        if (fairy instanceof ServerPlayer p) {
            p.sendSystemMessage(Component.literal(
                    "You can't look away from it. You have to count every grain.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
            // KEY_FIX_ITEM is already written, so syncCount can find the pile and send its real
            // total.
            syncCount(p); // the prompt has already been drawn; don't make them wait for it
        }
    }

    /**
     * The pile a fixated fairy is counting: the lure nearest where it was last seen.
     * Re-finding by position carries the fixation across items merging into one another.
     */
    @Nullable
    private static ItemEntity mergedInto(LivingEntity fairy) {
        CompoundTag data = fairy.getPersistentData();
        if (!data.contains(KEY_FIX_X)) {
            return null;
        }
        Vec3 at = new Vec3(data.getDouble(KEY_FIX_X), data.getDouble(KEY_FIX_Y), data.getDouble(KEY_FIX_Z));
        // This takes the nearest live lure within 1.5 blocks of the last spot. It need not be the
        // same stack: any lure there will do.
        return fairy.level().getEntitiesOfClass(ItemEntity.class,
                new AABB(at, at).inflate(1.5), i -> i.isAlive() && isLure(i.getItem()))
                .stream().min(Comparator.comparingDouble(i -> i.position().distanceToSqr(at))).orElse(null);
    }

    /** What counting has to reach: so many per grain. A stack takes proportionally longer. */
    private static int grains(ItemEntity lure) {
        // For example, 4 grains per item and a stack of 3 make 12 to count.
        return WaywardConfig.faeGrainsPerItem() * lure.getItem().getCount();
    }

    /** Ends the fixation, whether or not the count was finished. */
    private static void release(LivingEntity fairy, boolean counted) {
        fairy.removeEffect(WaywardEffects.FIXATED);
        var jump = fairy.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.removeModifier(NO_JUMP);
        }
        CompoundTag data = fairy.getPersistentData();
        data.remove(KEY_FIX_ITEM);
        data.remove(KEY_COUNTED);
        data.remove(KEY_PROMPT);
        data.remove(KEY_FIX_X);
        data.remove(KEY_FIX_Y);
        data.remove(KEY_FIX_Z);
        if (fairy instanceof ServerPlayer p) {
            // The HUD hides when told there is nothing left to count.
            PacketDistributor.sendToPlayer(p, new S2CFaeCountPayload(0, 0, -1));
            if (counted) {
                p.displayClientMessage(Component.literal("...and that's every one of them.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    /**
     * A keypress from the counting client. The prompted key counts one grain and draws the
     * next prompt; any other key loses {@link #WRONG_KEY} grains. A keypress while not
     * counting is ignored.
     */
    public static void press(ServerPlayer p, int key) {
        CompoundTag data = p.getPersistentData();
        // Keys outside 0 to 3 are ignored, like any press made while not counting.
        if (!p.hasEffect(WaywardEffects.FIXATED) || !data.contains(KEY_FIX_ITEM) || key < 0 || key > 3) {
            return;
        }
        float counted = data.getFloat(KEY_COUNTED);
        // Only keys 0 to 3 get here. The next prompt is key + 1 + (0, 1 or 2), mod 4. After key 2
        // it is 3, 0 or 1, each equally likely.
        if (key == data.getInt(KEY_PROMPT)) {
            counted += 1.0F;
            // A new prompt, never the same key twice running.
            data.putInt(KEY_PROMPT, (key + 1 + p.getRandom().nextInt(3)) % 4);
        } else {
            // The count never goes below zero: 1.5 drops to 0, and 5 drops to 3.
            counted = Math.max(0, counted - WRONG_KEY);
            p.displayClientMessage(Component.literal("You lost count.").withStyle(ChatFormatting.RED), true);
        }
        data.putFloat(KEY_COUNTED, counted);
        syncCount(p);
    }

    /** Tell the client how much is counted, out of how much, and the key it is prompted for. */
    private static void syncCount(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        Entity lure = p.level().getEntity(data.getInt(KEY_FIX_ITEM));
        // If the pile is not found in this level, a total of 0 is sent.
        int required = lure instanceof ItemEntity item ? grains(item) : 0;
        PacketDistributor.sendToPlayer(p, new S2CFaeCountPayload(
                (int) data.getFloat(KEY_COUNTED), required, data.getInt(KEY_PROMPT)));
    }

    // ==========================================================================
    // Being counted
    //
    // While fixated, the count rises on its own each tick and the fairy is held in place,
    // looking at the pile, until the count reaches the pile's grains.
    // ==========================================================================

    /** One tick of fixation, for players from the server tick and for NPCs from npcTick. */
    private static void tickFixation(LivingEntity fairy) {
        CompoundTag data = fairy.getPersistentData();
        if (!data.contains(KEY_FIX_ITEM)) {
            return;
        }
        // When the effect is gone for any reason, the whole fixation ends unfinished. Only the
        // top-up below keeps it alive.
        if (!fairy.hasEffect(WaywardEffects.FIXATED)) {
            // The effect is gone: end the fixation.
            release(fairy, false);
            return;
        }
        Entity lure = fairy.level().getEntity(data.getInt(KEY_FIX_ITEM));
        if (!(lure instanceof ItemEntity) || lure.isRemoved()) {
            lure = mergedInto(fairy);
            if (lure == null) {
                release(fairy, false);
                return;
            }
            data.putInt(KEY_FIX_ITEM, lure.getId());
        }
        // Both branches above leave lure an ItemEntity, so this cast holds.
        ItemEntity item = (ItemEntity) lure;
        // Remember where the pile is: a merging item is a new entity, the spot is not.
        data.putDouble(KEY_FIX_X, item.getX());
        data.putDouble(KEY_FIX_Y, item.getY());
        data.putDouble(KEY_FIX_Z, item.getZ());

        int before = (int) data.getFloat(KEY_COUNTED);
        float counted = data.getFloat(KEY_COUNTED)
                + (float) (WaywardConfig.faeCountsPerSecond() / 20.0);
        int required = grains(item);
        // Reaching the pile's grains releases the fairy as finished. A pile needing 0 grains is
        // finished on the first tick.
        if (counted >= required) {
            release(fairy, true);
            return;
        }
        data.putFloat(KEY_COUNTED, counted);
        // Players are also resynced every 10 ticks, so a change in the pile's required total still
        // reaches the HUD within half a second.
        if (fairy instanceof ServerPlayer p && ((int) counted != before || fairy.tickCount % 10 == 0)) {
            syncCount(p);
        }

        // Keep the effect topped up while the pile is still there.
        MobEffectInstance hold = fairy.getEffect(WaywardEffects.FIXATED);
        // With FIXATION_TICKS at 40, the effect is renewed whenever it drops under 20, so it never
        // runs out while the pile lasts. press also requires the effect.
        if (hold != null && hold.getDuration() < 20) {
            fairy.addEffect(new MobEffectInstance(WaywardEffects.FIXATED, FIXATION_TICKS, 0, false, false, true));
        }
        // The movement lock: heavy slowness plus jump suppression keeps the fairy in place
        // without fighting its navigation every tick.
        fairy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, false));
        var jump = fairy.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null && !jump.hasModifier(NO_JUMP)) {
            jump.addTransientModifier(new AttributeModifier(NO_JUMP, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // Keep them looking at the pile.
        if (fairy instanceof ServerPlayer p) {
            // This packet turns the player's camera toward the pile. It is sent every tick, so
            // looking away lasts only a tick.
            p.connection.send(new ClientboundPlayerLookAtPacket(
                    EntityAnchorArgument.Anchor.EYES, lure.getX(), lure.getY() + 0.1, lure.getZ()));
        } else if (fairy instanceof Mob mob) {
            // Navigation and target are cleared every tick, so a mob neither walks nor attacks
            // while counting.
            mob.getNavigation().stop();
            mob.setTarget(null);
            mob.getLookControl().setLookAt(lure.getX(), lure.getY(), lure.getZ());
        }
    }

    // ==========================================================================
    // Refusals
    // ==========================================================================

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        Player p = event.getPlayer();
        MonsterKind kind = fairyKind(p);
        if (kind == null) {
            return;
        }
        ItemEntity item = event.getItemEntity();
        ItemStack stack = item.getItem();
        boolean salt = MaterialAPI.contains(stack, Material.SALT);
        // Dust thrown by someone else is bait.
        boolean foreignLure = isDust(stack) && item.getOwner() != p && item.getOwner() != null;
        // Tinks won't touch anything radioactive.
        boolean hot = kind == MonsterKind.TINK && MaterialAPI.contains(stack, Material.RADIOACTIVE);
        if (salt || foreignLure || hot) {
            event.setCanPickup(TriState.FALSE);
        }
    }

    /** Cake makes a fairy dizzy for a long while, and heals it for a shorter one. */
    @SubscribeEvent
    public static void onCake(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isFairy(p)) {
            return;
        }
        var state = event.getLevel().getBlockState(event.getPos());
        // canEat(false) holds only while the player is hungry, so a full fairy gets nothing. The
        // event is not cancelled, so the normal cake interaction still happens. That gives 3600
        // ticks (three minutes) of nausea and 1200 ticks (one minute) of Regeneration III.
        if (state.getBlock() instanceof CakeBlock && p.canEat(false)) {
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 3600, 0, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 2, false, false, true));
            p.displayClientMessage(Component.literal("Sweet, sweet, sweet...")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    // ==========================================================================
    // The Mother's death
    // ==========================================================================

    /** Whether the Mother Changeling has died, on this server. */
    public static boolean changelingsEnded(ServerLevel any) {
        return AlphaRegistry.get(any.getServer()).changelingsEnded();
    }

    /**
     * If the Mother Changeling dies, by any means, the changelings end with her: players are
     * turned human and changeling NPCs are removed.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Only a player Mother counts; an NPC alpha changeling dying ends nothing. The LOW
        // priority lets normal-priority handlers cancel the death first, and a cancelled death is
        // not delivered here.
        if (!(event.getEntity() instanceof ServerPlayer mother)) {
            return;
        }
        MonsterRace race = MonsterUtil.monsterRace(mother);
        if (race == null || race.getKind() != MonsterKind.CHANGELING || !race.isAlpha()) {
            return;
        }
        // A server may switch the death off with the game rule.
        if (!mother.serverLevel().getGameRules().getBoolean(WaywardGameRules.MOTHER_CHANGELING_NEEDED)) {
            return;
        }
        // The ending is recorded before anyone is unmade. onLogin and onJoin read the same record
        // to keep changelings from coming back.
        AlphaRegistry.get(mother.server).endChangelings();
        mother.server.getPlayerList().broadcastSystemMessage(Component.literal(
                "The Mother Changeling is dead. Her children wither with her; there will be no more.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        // Unmake her children everywhere: players become human, NPCs vanish.
        for (ServerPlayer p : mother.server.getPlayerList().getPlayers()) {
            // The Mother is still in the player list, so she is turned human here too.
            unmakeChangeling(p);
        }
        for (ServerLevel level : mother.server.getAllLevels()) {
            for (HumanEntity h : level.getEntities(EntityTypeTest.forClass(HumanEntity.class),
                    h -> MonsterUtil.isKind(h, MonsterKind.CHANGELING))) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, h.getX(), h.getY() + 1, h.getZ(),
                        20, 0.3, 0.6, 0.3, 0.02);
                // discard removes the NPC without a death, so there are no drops and no death
                // event.
                h.discard();
            }
        }
    }

    private static void unmakeChangeling(ServerPlayer p) {
        if (!MonsterUtil.isKind(p, MonsterKind.CHANGELING)) {
            return;
        }
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.sendSystemMessage(Component.literal("Something is torn out of you. What's left is only human.")
                .withStyle(ChatFormatting.GRAY));
    }

    // -- once ended, changelings stay ended ----------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && changelingsEnded(p.serverLevel())) {
            unmakeChangeling(p); // was offline when she died
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity().getType() == WaywardEntities.HUMAN_CHANGELING.get()
                && changelingsEnded(level)) {
            // Cancelling the join keeps changeling NPCs of this type from spawning or loading back
            // in after the ending.
            event.setCanceled(true);
        }
    }

    // ==========================================================================
    // The server tick: fixation, the tink's radiation, and the glass
    // ==========================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!isFairy(p)) {
                continue;
            }
            tickFixation(p);
            // Going by the server tick count, radiation is checked once a second. At 1.0 damage
            // each time, that is half a heart a second.
            if (t % 20 == 0 && fairyKind(p) == MonsterKind.TINK) {
                radiation(p);
            }
        }
        if (t % 10 == 0) {
            for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
                glassCheck(viewer);
            }
        }
        if (t % 1200 == 0) {
            long now = server.overworld().getGameTime();
            // Entries older than 1200 ticks are already past the 600-tick cooldown, so dropping
            // them changes no outcome.
            GLASS_SEEN.values().removeIf(v -> v < now - 1200);
        }
    }

    /** Per-tick hook for a fairy NPC: fixation, and radiation for tinks. */
    public static void npcTick(HumanEntity fairy) {
        tickFixation(fairy);
        // NPCs use their own tickCount, so each one checks on its own phase.
        if (fairy.tickCount % 20 == 0 && fairyKind(fairy) == MonsterKind.TINK) {
            radiation(fairy);
        }
    }

    /**
     * A tink takes radiation damage while anything radioactive is on it, in a nearby
     * player's inventory, or lying on the ground nearby.
     */
    private static void radiation(LivingEntity tink) {
        boolean near = false;
        if (tink instanceof Player p) {
            // items is the main inventory only. A player's armor and offhand slots are not
            // searched.
            for (ItemStack s : p.getInventory().items) {
                if (MaterialAPI.contains(s, Material.RADIOACTIVE)) {
                    near = true;
                }
            }
        } else if (MaterialAPI.holdsOrWears(tink, Material.RADIOACTIVE)) {
            near = true;
        }
        AABB around = tink.getBoundingBox().inflate(RADIATION_RANGE);
        if (!near) {
            // Only nearby players' inventories are searched here. An NPC carrying something
            // radioactive nearby does not count.
            for (Player p : tink.level().getEntitiesOfClass(Player.class, around, p -> p != tink)) {
                for (ItemStack s : p.getInventory().items) {
                    if (MaterialAPI.contains(s, Material.RADIOACTIVE)) {
                        near = true;
                        break;
                    }
                }
                if (near) {
                    break;
                }
            }
        }
        if (!near) {
            near = !tink.level().getEntitiesOfClass(ItemEntity.class, around,
                    i -> MaterialAPI.contains(i.getItem(), Material.RADIOACTIVE)).isEmpty();
        }
        if (near) {
            tink.hurt(tink.damageSources().source(WaywardDamage.RADIATION), 1.0F);
            if (tink instanceof ServerPlayer p) {
                p.displayClientMessage(Component.literal("Something here is burning you from the inside.")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
        }
    }

    // -- the glass: a changeling's face in a window is wrong -------------------------
    // Seeing a changeling through glass, and only through glass, earns the viewer a remark,
    // at most once per viewer and target every 600 ticks.

    /** viewer|target → last remark (game time). Pruned every 1200 ticks. */
    private static final Map<String, Long> GLASS_SEEN = new HashMap<>();

    private static void glassCheck(ServerPlayer viewer) {
        if (viewer.isSpectator()) {
            return;
        }
        Vec3 eye = viewer.getEyePosition();
        Vec3 end = eye.add(viewer.getLookAngle().scale(16.0));
        AABB box = viewer.getBoundingBox().expandTowards(viewer.getLookAngle().scale(16.0)).inflate(1.0);
        // This looks up to 16 blocks along the view, with candidate boxes grown by 0.3.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(viewer.level(), viewer,
                eye, end, box,
                e -> e instanceof LivingEntity le && le != viewer && MonsterUtil.isKind(le, MonsterKind.CHANGELING),
                0.3F);
        if (hit == null || !(hit.getEntity() instanceof LivingEntity target)) {
            return;
        }
        // Walk the sight line: only glass may intervene, and must at least once.
        Vec3 to = target.getEyePosition();
        boolean glass = false;
        // The line is sampled four times per block. A target 10 blocks away gives 40 steps, and i
        // runs 1 to 39, so neither end point is sampled. A target under a quarter block away gives
        // no samples, and so no glass.
        int steps = (int) (eye.distanceTo(to) * 4);
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            BlockPos at = BlockPos.containing(eye.lerp(to, i / (double) steps));
            // Consecutive samples that fall in the same block are checked only once.
            if (at.equals(last)) {
                continue;
            }
            last = at;
            net.minecraft.world.level.block.state.BlockState s = viewer.level().getBlockState(at);
            if (s.isAir()) {
                continue;
            }
            if (s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES)) {
                glass = true;
                continue;
            }
            // Blocks with no collision shape, such as flowers or torches, don't hide the target.
            if (!s.getCollisionShape(viewer.level(), at).isEmpty()) {
                return; // solid block in the way
            }
        }
        if (!glass) {
            return;
        }
        String key = viewer.getUUID() + "|" + target.getUUID();
        long now = viewer.level().getGameTime();
        Long seen = GLASS_SEEN.get(key);
        // There is at most one remark per viewer and target every 600 ticks (30 seconds).
        if (seen != null && now - seen < 600) {
            return;
        }
        GLASS_SEEN.put(key, now);
        viewer.sendSystemMessage(Component.literal("That person's face looks weird through the glass.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
