package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.supernaturalcore.material.MaterialAPI;
import io.github.gartetec.waywardcraft.item.DeadMansBloodItem;
import io.github.gartetec.waywardcraft.item.HeartItem;
import io.github.gartetec.waywardcraft.races.monster.ai.MonsterMobAI;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * All monster gameplay event handlers. Registered on the NeoForge event bus
 * via {@link #init()}.
 */
public final class MonsterSystem {

    private MonsterSystem() {}

    /** The {@code waywardcraft:claws} damage type. */
    public static final ResourceKey<DamageType> CLAWS = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath(
                    "waywardcraft", "claws"));

    public static void init() {
        // The class itself is registered, so only static @SubscribeEvent methods are picked up.
        // Handlers must stay static.
        NeoForge.EVENT_BUS.register(MonsterSystem.class);
    }

    /**
     * True if this damage source is a claws hit: either the claws damage
     * type itself or a bare-handed attack by a clawed monster race.
     */
    public static boolean isClawSource(DamageSource source) {
        // A hit whose type is claws counts even when it comes from a projectile or a held item.
        if (source.is(CLAWS)) return true;
        // Bare hands of a clawed monster race also count.
        if (source.getDirectEntity() instanceof LivingEntity atk) {
            MonsterRace race = MonsterUtil.monsterRace(atk);
            // A clawed race only counts as a claw hit with an empty main hand and only as the
            // direct attacker.
            return race != null && race.hasClaws() && atk.getMainHandItem().isEmpty();
        }
        return false;
    }

    // ---- Incoming spell level -------------------------------------------

    /** Spell level stashed on the target for the hit currently being dealt, or 0. */
    public static int incomingSpellLevel(LivingEntity entity) {
        // A missing key reads as 0, which means no spell level is stashed.
        return entity.getPersistentData().getInt(KEY_SPELL_LEVEL);
    }

    /** Runs {@code hurt} with the spell level stashed on the target, removing it afterwards. */
    public static void withSpellLevel(LivingEntity target, int level, Runnable hurt) {
        // The finally block clears the level even when hurt throws, so a later unrelated hit never
        // reads a stale value. A nested call on the same target overwrites the level, and its
        // removal also clears the outer call's level.
        target.getPersistentData().putInt(KEY_SPELL_LEVEL, level);
        try {
            hurt.run();
        } finally {
            target.getPersistentData().remove(KEY_SPELL_LEVEL);
        }
    }

    // ---- Incoming damage: allergies + master protection -----------------

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        DamageSource source = event.getSource();

        // Only melee counts here. For an arrow the direct entity is the arrow, not the player.
        if (source.getDirectEntity() instanceof Player attacker) {
            ItemStack main = attacker.getMainHandItem();
            // Dead Man's Blood poisons vampires when held in the main hand OR
            // through a stored charge on the weapon.
            if (MonsterUtil.isVampire(target)) {
                boolean dmbHand = main.is(WaywardItems.DEAD_MANS_BLOOD.get());
                // This is called on every player hit on a vampire, whether or not Dead Man's Blood
                // is also in the main hand.
                boolean charged = DeadMansBloodItem.consumeCharge(main, attacker);
                if (dmbHand || charged) {
                    DeadMansBloodItem.poison(target);
                    // Players in creative mode keep the held Dead Man's Blood.
                    if (dmbHand && !attacker.getAbilities().instabuild) main.shrink(1);
                }
            }
        }

        // Werewolf bite — a bare-handed attack by a Werewolf spreads lycanthropy.
        if (source.getDirectEntity() instanceof LivingEntity atk && atk.getMainHandItem().isEmpty()) {
            MonsterRace race = MonsterUtil.monsterRace(atk);
            if (race != null && race.getKind() == MonsterKind.WEREWOLF
                    && io.github.gartetec.waywardcraft.config.WaywardConfig.allowLycanthropy()) {
                WerewolfInfection.bitten(target, atk);
            }
        }

        // Silver arrow hitting a monster is re-dealt as silver damage.
        if (source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPickupItemStackOrigin().is(WaywardItems.SILVER_ARROW.get())
                && !source.is(SupernaturalDamageTypes.SILVER)) {
            MonsterRace race = MonsterUtil.monsterRace(target);
            if (race != null) {
                // Cancelling and returning skips the checks below for the original hit; the
                // re-dealt silver hit passes through this handler again on its own.
                event.setCanceled(true);
                float amount = event.getAmount();
                target.hurt(target.damageSources().source(
                        SupernaturalDamageTypes.SILVER, arrow, arrow.getOwner()), amount);
                return;
            }
        }

        // Material weakness — player-vs-monster & mob-vs-monster melee
        if ((source.getDirectEntity() instanceof LivingEntity atk
                && source.is(DamageTypes.PLAYER_ATTACK))
                || (source.getDirectEntity() instanceof LivingEntity
                && source.is(DamageTypes.MOB_ATTACK))) {
            // This cast cannot fail, because both sides of the condition already proved the direct
            // entity is a LivingEntity.
            LivingEntity livingAtk = (LivingEntity) source.getDirectEntity();
            ItemStack weapon = livingAtk.getMainHandItem();
            // An iridium or silver weapon hitting a monster replaces the hit
            // with the matching material damage type.
            if (MonsterUtil.isMonster(target)) {
                // Iridium is checked first, so a weapon holding both materials deals iridium
                // damage. The re-dealt hit is neither PLAYER_ATTACK nor MOB_ATTACK, so on re-entry
                // it skips this block instead of looping.
                if (MaterialAPI.contains(weapon, Material.IRIDIUM)) {
                    event.setCanceled(true);
                    target.hurt(target.damageSources().source(
                            SupernaturalDamageTypes.IRIDIUM, livingAtk), event.getAmount());
                    return;
                }
                if (MaterialAPI.contains(weapon, Material.SILVER)) {
                    event.setCanceled(true);
                    target.hurt(target.damageSources().source(
                            SupernaturalDamageTypes.SILVER, livingAtk), event.getAmount());
                    return;
                }
            }
        }

        // Servitude — a Servant cannot damage its Master.
        if (source.getEntity() instanceof LivingEntity atk
                && atk.hasEffect(WaywardEffects.SERVITUDE)) {
            // The master is null when the tag holds no UUID, so a servant without a master is
            // never blocked.
            java.util.UUID master = atk.getPersistentData().hasUUID("waywardcraft:servant_master")
                    ? atk.getPersistentData().getUUID("waywardcraft:servant_master") : null;
            if (master != null && master.equals(target.getUUID())) {
                event.setCanceled(true);
                return;
            }
        }

        // A monster mob cannot hurt its master.
        if (source.getEntity() instanceof Mob attacker && target instanceof Player) {
            // The cancel happens inside the lambda. Nothing follows this block, so no return is
            // needed.
            MonsterUtil.monsterInstance(attacker).ifPresent(inst -> {
                if (inst.getTag() != null && inst.getTag().hasUUID("master")
                        && inst.getTag().getUUID("master").equals(target.getUUID())) {
                    event.setCanceled(true);
                }
            });
        }
    }

    /** Unhealable effect: all healing is cancelled. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (event.getEntity().hasEffect(WaywardEffects.UNHEALABLE)) {
            event.setCanceled(true);
        }
    }

    /** A monster mob or servant never targets its master. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // A null target means the mob is dropping its target, and there is no master to protect.
        if (newTarget == null) return;

        // Any monster mob owned by newTarget → cancel
        if (event.getEntity() instanceof Mob monster) {
            MonsterUtil.monsterInstance(monster).ifPresent(inst -> {
                if (inst.getTag() != null && inst.getTag().hasUUID("master")
                        && inst.getTag().getUUID("master").equals(newTarget.getUUID())) {
                    event.setCanceled(true);
                }
            });

            // Servitude servant → never target its master
            if (monster.hasEffect(WaywardEffects.SERVITUDE)) {
                if (monster.getPersistentData().hasUUID("waywardcraft:servant_master")
                        && monster.getPersistentData().getUUID("waywardcraft:servant_master")
                                .equals(newTarget.getUUID())) {
                    event.setCanceled(true);
                }
            }
        }
    }

    /** Death hooks: vampire-blood thrall revival, blood harvesting, hearts and mob turning. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        // ---- Dying with vampire blood → thrall -------------------------
        if (victim instanceof net.minecraft.server.level.ServerPlayer sp
                && sp.hasEffect(WaywardEffects.VAMPIRE_BLOOD)
                && !MonsterUtil.isMonster(sp)
                && !event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Cancelling the death keeps the player alive, but health would stay at zero without
            // the full heal. Damage that bypasses invulnerability is not intercepted, so the
            // player still dies.
            event.setCanceled(true);
            sp.setHealth(sp.getMaxHealth());
            // The effect is removed before becoming a monster so this branch cannot fire again on
            // a later death.
            sp.removeEffect(WaywardEffects.VAMPIRE_BLOOD);
            // 600 ticks is 30 seconds; the darkness below uses the same length.
            sp.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, 600, 0, false, false, true));
            // Darkness for the same duration as the sedation.
            sp.addEffect(new MobEffectInstance(
                    MobEffects.DARKNESS, 600, 0, false, false, false));
            MonsterUtil.become(sp, MonsterKind.VAMPIRE, MonsterTier.THRALL);
            sp.sendSystemMessage(Component.literal(
                    "Darkness takes you... and gives you back. You are a Thrall."));
            io.github.gartetec.waywardcraft.debug.WaywardDebug.log(
                    io.github.gartetec.waywardcraft.debug.WaywardDebug.SPECIES,
                    "{} died with vampire blood -> thrall",
                    sp.getName().getString());
            return;
        }

        // getEntity is the responsible entity, so a projectile kill credits the shooter, not the
        // projectile.
        LivingEntity source = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
        if (source == null) return;
        MonsterRace sourceRace = MonsterUtil.monsterRace(source);

        // Killing a vampire with an empty glass bottle in the offhand
        // fills it with vampire blood.
        if (source instanceof net.minecraft.server.level.ServerPlayer vp
                && MonsterUtil.isVampire(victim)
                && vp.getOffhandItem().is(net.minecraft.world.item.Items.GLASS_BOTTLE)) {
            // This runs for any player killer, monster or not, because it comes before the
            // sourceRace check.
            vp.getOffhandItem().shrink(1);
            ItemStack vial = new ItemStack(WaywardItems.VAMPIRE_BLOOD.get());
            if (!vp.getInventory().add(vial)) vp.drop(vial, false);
        }

        // The remaining hooks only apply to monster killers.
        if (sourceRace == null) return;

        // ---- Bare-handed clawed kill drops the victim's heart ------------
        if (sourceRace.hasClaws() && source.getMainHandItem().isEmpty()) {
            // The heart drops before the vampire turn below, so it also drops when that turn
            // revives the victim.
            ItemStack heart = HeartItem.of(victim);
            victim.spawnAtLocation(heart);
        }

        // ---- Vampire with vampire blood in hand turns a humanlike mob ----
        if (sourceRace.getKind() == MonsterKind.VAMPIRE
                && source instanceof net.minecraft.server.level.ServerPlayer vampPlayer
                && victim instanceof Mob victimMob
                && victim.getType().is(io.github.gartetec.waywardcraft.registry.SpeciesTags.HUMANLIKE)
                && vampPlayer.getMainHandItem().is(WaywardItems.VAMPIRE_BLOOD.get())) {
            // Charge spent only when the turn actually succeeds (humanlike mob).
            event.setCanceled(true);
            // Cancelling the death alone would leave the mob at zero health; the full heal is what
            // revives it.
            victimMob.setHealth(victimMob.getMaxHealth());
            if (!vampPlayer.getAbilities().instabuild) vampPlayer.getMainHandItem().shrink(1);
            MonsterMobAI.makeMonster(victimMob, MonsterKind.VAMPIRE, vampPlayer.getUUID());
            io.github.gartetec.waywardcraft.karma.KarmaSystem.onInfected(vampPlayer);
            // Statistic: count turning a mob toward Elite promotion.
            bump(vampPlayer, "converted_mobs");
            checkEliteProgress(vampPlayer);
            vampPlayer.sendSystemMessage(Component.literal(
                    victimMob.getName().getString() + " rises as your vampire."));
        }

        // ---- Monster mob kill → hunger reset ----------------------------
        if (source instanceof Mob killer) {
            MonsterUtil.monsterInstance(killer).ifPresent(inst -> {
                // A kill by a monster mob sets its mob_hunger to 100.
                inst.getOrCreateTag().putInt("mob_hunger", 100);
                inst.markDirty();
            });
        }
    }

    // ---- Lycanthropy completion -----------------------------------------

    /** When the {@code lycanthropy} timed effect expires, a non-monster
     * player becomes a Werewolf. */
    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        // The expired event may carry no effect instance.
        if (event.getEffectInstance() == null) return;
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (event.getEffectInstance().getEffect().value() == WaywardEffects.LYCANTHROPY.value()
                && victim instanceof net.minecraft.server.level.ServerPlayer sp
                && !MonsterUtil.isMonster(sp)) {
            MonsterUtil.become(sp, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
            sp.sendSystemMessage(Component.literal("The change is complete. You are a Werewolf."));
        }
    }

    // ---- Food rules (monster diets) -------------------------------------

    /** Vanilla raw meats and fish, plus anything in the raw meat tag. */
    private static boolean isRawMeat(ItemStack stack) {
        return stack.is(net.minecraft.world.item.Items.BEEF)
                || stack.is(net.minecraft.world.item.Items.PORKCHOP)
                || stack.is(net.minecraft.world.item.Items.CHICKEN)
                || stack.is(net.minecraft.world.item.Items.MUTTON)
                || stack.is(net.minecraft.world.item.Items.RABBIT)
                || stack.is(net.minecraft.world.item.Items.COD)
                || stack.is(net.minecraft.world.item.Items.SALMON)
                || stack.is(net.minecraft.world.item.Items.TROPICAL_FISH)
                || stack.is(net.minecraft.world.item.Items.PUFFERFISH)
                || stack.is(io.github.gartetec.waywardcraft.registry.SpeciesTags.RAW_MEAT);
    }

    private static boolean isMonsterFood(ItemStack stack) {
        return stack.is(WaywardItems.BLOOD_BOTTLE.get())
                || stack.is(WaywardItems.VAMPIRE_BLOOD.get())
                || stack.is(WaywardItems.HEART.get())
                || stack.is(WaywardItems.GRACE_ITEM.get())
                || stack.is(WaywardItems.DEAD_MANS_BLOOD.get())
                || stack.is(WaywardItems.SALT_ITEM.get())
                || stack.is(net.minecraft.world.item.Items.MILK_BUCKET)
                || stack.is(net.minecraft.world.item.Items.POTION)
                || stack.is(net.minecraft.world.item.Items.HONEY_BOTTLE);
    }

    /** Pre-eat snapshot keys. Stored on the player's persistent data at
     * {@link LivingEntityUseItemEvent.Start} and consumed at Finish. */
    private static final String KEY_FOOD_BEFORE = "waywardcraft:food_before";
    private static final String KEY_SAT_BEFORE = "waywardcraft:sat_before";

    /** Block non-monster food on vampires; snapshot food/sat for monsters
     * eating raw meat so the reduced yield can be applied at Finish. */
    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItem();
        net.minecraft.world.food.FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return;
        MonsterRace race = MonsterUtil.monsterRace(player);
        if (race == null) return;

        // Vampires: only raw meat and monster food. Cancel anything else.
        if (race.getKind() == MonsterKind.VAMPIRE
                && !isRawMeat(stack) && !isMonsterFood(stack)) {
            // Cancelling at Start stops the eating before it begins, so no food is consumed.
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "Your stomach turns. Only blood and raw flesh sustain you now."), true);
            return;
        }

        // Snapshot the hunger/sat before vanilla adds full values; the delta
        // is scaled down at Finish.
        if (isRawMeat(stack)) {
            // The snapshot is taken only for raw meat. Finish relies on the key being present to
            // pair with this Start.
            player.getPersistentData().putInt(KEY_FOOD_BEFORE, player.getFoodData().getFoodLevel());
            player.getPersistentData().putFloat(KEY_SAT_BEFORE,
                    player.getFoodData().getSaturationLevel());
        }
    }

    /** Apply the monster raw-meat reduction: werewolves keep a quarter of
     * the gain, other monsters half. */
    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MonsterRace race = MonsterUtil.monsterRace(player);
        if (race == null) return;
        if (!isRawMeat(event.getItem())) return;
        // A missing snapshot means Start did not record one, for example because the player was
        // not a monster then. The gain is then left unscaled.
        if (!player.getPersistentData().contains(KEY_FOOD_BEFORE)) return;

        int before = player.getPersistentData().getInt(KEY_FOOD_BEFORE);
        float satBefore = player.getPersistentData().getFloat(KEY_SAT_BEFORE);
        // The snapshot is removed before scaling so a later Finish cannot reuse it.
        player.getPersistentData().remove(KEY_FOOD_BEFORE);
        player.getPersistentData().remove(KEY_SAT_BEFORE);
        double keep = (race.getKind() == MonsterKind.WEREWOLF) ? 0.25 : 0.5;
        // How much vanilla would have given us.
        int gained = player.getFoodData().getFoodLevel() - before;
        float satGained = player.getFoodData().getSaturationLevel() - satBefore;
        if (gained > 0) {
            // Vanilla caps food at 20, so gained is the real increase after the cap. For example,
            // before 10 plus beef 8 gives 18. A werewolf keeps ceil(8 * 0.25) = 2, ending at 12,
            // and other monsters keep ceil(4) = 4, ending at 14. Ceil means any positive gain
            // keeps at least 1.
            player.getFoodData().setFoodLevel(before + (int) Math.ceil(gained * keep));
        }
        if (satGained > 0) {
            player.getFoodData().setSaturation(satBefore + (float) (satGained * keep));
        }
    }

    /**
     * Vampire blood-extraction: a non-thrall vampire right-clicks with a glass
     * bottle in the MAIN HAND while holding a sword, axe or trident in the
     * OFFHAND. Cost: 3 damage. Yield: one Vampire Blood item.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the main hand is handled, so an offhand bottle never triggers the self-cut.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!event.getItemStack().is(net.minecraft.world.item.Items.GLASS_BOTTLE)) return;
        if (!MonsterUtil.isVampire(player) || MonsterUtil.isThrall(player)) return;
        ItemStack off = player.getOffhandItem();
        if (!(off.getItem() instanceof net.minecraft.world.item.SwordItem
                || off.getItem() instanceof net.minecraft.world.item.AxeItem
                || off.getItem() instanceof net.minecraft.world.item.TridentItem)) return;
        // Self-cut: 3 damage.
        player.hurt(player.damageSources().generic(), 3.0f);
        // The bottle is used up even in creative mode.
        event.getItemStack().shrink(1);
        ItemStack blood = new ItemStack(WaywardItems.VAMPIRE_BLOOD.get());
        if (!player.getInventory().add(blood)) player.drop(blood, false);
        // Cancel further bottle use.
        event.setCanceled(true);
        // With SUCCESS the hand swings and the vanilla bottle fill does not run.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // ---- Chance-spawn hooks --------------------------------------------

    /**
     * When a humanlike mob spawns, roll for a random monster conversion:
     * 1% vampire, 1% werewolf.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        Mob mob = event.getEntity();
        if (mob.level().isClientSide()) return;
        if (!mob.getType().is(io.github.gartetec.waywardcraft.registry.SpeciesTags.HUMANLIKE))
            return;
        // This check keeps a mob that is already a monster from being rolled again.
        if (MonsterUtil.isMonster(mob)) return;     // existing monsters aren't re-rolled
        // Skip ours — they're just spawned humans
        if (mob instanceof io.github.gartetec.waywardcraft.entity.human.HumanEntity) return;

        float roll = mob.getRandom().nextFloat();
        // The roll is in [0, 1). Below 0.01 gives a vampire, 0.01 up to 0.02 gives a werewolf, and
        // the other 98% stay human.
        if (roll < 0.01f) {
            MonsterMobAI.makeMonster(mob, MonsterKind.VAMPIRE, null);
        } else if (roll < 0.02f) {
            MonsterMobAI.makeMonster(mob, MonsterKind.WEREWOLF, null);
        }
    }

    // ---- Goal injection on entity join ----------------------------------

    /** Wolves get goals to hunt shifters; monster mobs loaded from disk get
     * their monster goals re-applied. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof Wolf wolf) {
            MonsterMobAI.makeWolfHuntShifters(wolf);
            return;
        }
        // Freshly spawned monster mob — nothing to do here.
        if (event.getEntity() instanceof Mob mon && MonsterUtil.isMonster(mon)
                && !event.loadedFromDisk()) {
            return;
        }
        // Disk-loaded monster mob (converted last session) — re-apply goals.
        if (event.getEntity() instanceof PathfinderMob pf
                && event.loadedFromDisk()
                && MonsterUtil.isMonster(pf)) {
            MonsterMobAI.applyGoals(pf);
        }
    }

    // ---- Click own monster mob while sneaking → toggle follow/stay ---

    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof Mob mob)) return;
        if (!player.isShiftKeyDown()) return;
        MonsterUtil.monsterInstance(mob).ifPresent(inst -> {
            var tag = inst.getOrCreateTag();
            // Only the mob's master can toggle it. Clicks from anyone else are not cancelled and
            // go on as normal interactions.
            if (!tag.hasUUID("master") || !tag.getUUID("master").equals(player.getUUID())) return;
            // A missing "stay" reads as false, so the first sneak-click sets stay to true.
            boolean stay = !tag.getBoolean("stay");
            tag.putBoolean("stay", stay);
            inst.markDirty();
            player.displayClientMessage(Component.literal(stay
                    ? "Your monster will stay here."
                    : "Your monster will follow you."), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        });
    }

    // ---- Sedated: hold in place, no upward movement; falling continues --

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        for (ServerPlayer sp : event.getServer().getPlayerList().getPlayers()) {
            if (sp.hasEffect(WaywardEffects.SEDATED)) {
                // Horizontal motion is zeroed every tick. Vertical motion is kept only when it is
                // downward, so jumps and upward knockback are cancelled while falling still works.
                sp.setDeltaMovement(0, Math.min(0, sp.getDeltaMovement().y), 0);
                // This forces the server to send the changed velocity to the client; without it
                // the client keeps moving on its own prediction.
                sp.hurtMarked = true;
            }
        }
    }

    // ------------------------------------------------------------------
    // Grace-Enhancement
    //
    // Roll against the chance; success converts the race to its
    // Grace-Enhanced variant. Failure deals 5 magic damage. Race-gate: only
    // Vampire, Werewolf and Shapeshifter (non-Thrall) can be converted.
    // ------------------------------------------------------------------

    /** True iff this race can take grace and convert. A Thrall is rejected. */
    public static boolean canBeGraceEnhanced(MonsterRace race) {
        MonsterKind k = race.getKind();
        return (k == MonsterKind.VAMPIRE || k == MonsterKind.WEREWOLF
                || k == MonsterKind.SHAPESHIFTER)
                && race.getTier() != MonsterTier.THRALL;
    }

    /** Direct entry point — uses the config's base chance. */
    public static boolean tryGraceEnhance(ServerPlayer player) {
        return tryGraceEnhance(player, (float) io.github.gartetec.waywardcraft.config
                .WaywardConfig.graceEnhanceChance());
    }

    /** Grace-Enhance a player with the given {@code baseChance}. Returns
     * true if the player is already grace-enhanced or the roll was made
     * (success or failure). Returns false if the player has no monster
     * instance or their kind can't be enhanced. */
    public static boolean tryGraceEnhance(ServerPlayer player, float baseChance) {
        java.util.Optional<io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance> opt =
                MonsterUtil.monsterInstance(player);
        if (opt.isEmpty()) return false;
        io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance inst = opt.get();
        // This cast assumes every monster instance carries a MonsterRace.
        MonsterRace race = (MonsterRace) inst.getRace();
        // An already enhanced player returns true without a roll, damage or message.
        if (MonsterRace.isGraceEnhanced(inst)) return true;     // can't re-dose
        // Kinds that cannot be enhanced still take the damage but return false.
        if (!canBeGraceEnhanced(race)) {
            // Kinds that can't hold grace just take 5 magic damage.
            player.hurt(player.damageSources().magic(), 5);
            player.sendSystemMessage(Component.literal(
                    "The grace sears you from within. Your kind can't hold it."));
            return false;
        }
        // Alpha gets a 10% floor.
        float chance = race.isAlpha() ? Math.max(0.1f, baseChance) : baseChance;
        if (player.getRandom().nextFloat() < chance) {
            // Kind and tier are kept, and only the enhanced flag is set.
            MonsterUtil.become(player, race.getKind(), race.getTier(), true);
            player.sendSystemMessage(Component.literal(
                    "Grace burns through your veins and does not kill you. You are Grace-Enhanced."));
            io.github.gartetec.waywardcraft.debug.WaywardDebug.log(
                    io.github.gartetec.waywardcraft.debug.WaywardDebug.SPECIES,
                    "{} became grace-enhanced", player.getName().getString());
        } else {
            player.hurt(player.damageSources().magic(), 5);
            player.sendSystemMessage(Component.literal(
                    "The grace sears you from within."));
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Elite promotion — statistics counters
    //
    // Counters are stored on the monster instance's tag; checkEliteProgress
    // promotes a Normal monster to Elite once the thresholds are met.
    // ------------------------------------------------------------------

    private static final String KEY_SPELL_LEVEL = "waywardcraft:incoming_spell_level";

    /** Counters: bites_human, converted_players, converted_mobs. */
    private static void bump(LivingEntity entity, String counter) {
        MonsterUtil.monsterInstance(entity).ifPresent(inst -> {
            // A missing counter reads as 0, so the first bump stores 1.
            inst.getOrCreateTag().putInt(counter, inst.getOrCreateTag().getInt(counter) + 1);
            inst.markDirty();
        });
    }

    /** Thresholds for Normal → Elite. */
    private static final int ELITE_HUMAN_BITES = 150;
    private static final int ELITE_CONVERTED_PLAYERS = 2;
    private static final int ELITE_CONVERTED_MOBS = 200;

    public static void checkEliteProgress(ServerPlayer player) {
        MonsterUtil.monsterInstance(player).ifPresent(inst -> {
            MonsterRace race = (MonsterRace) inst.getRace();
            // Only Normal tier promotes to Elite.
            if (race.getTier() != MonsterTier.NORMAL) return;
            var tag = inst.getOrCreateTag();
            int bites = tag.getInt("bites_human");
            int players = tag.getInt("converted_players");
            // Missing counters read as 0.
            int mobs = tag.getInt("converted_mobs");
            // Elite needs enough human bites AND converted players, or enough
            // converted mobs on their own.
            if (race.getKind() == MonsterKind.WEREWOLF) return;     // werewolves don't promote here
            // 150 bites with only 1 converted player is not enough, but 200 converted mobs alone
            // are.
            boolean hit = (bites >= ELITE_HUMAN_BITES && players >= ELITE_CONVERTED_PLAYERS)
                    || (mobs >= ELITE_CONVERTED_MOBS);
            if (hit) {
                MonsterUtil.become(player, race.getKind(), MonsterTier.ELITE);
                player.sendSystemMessage(Component.literal("Your power has grown. You are now an Elite "
                        + race.getKind().displayName() + "."));
            }
        });
    }
}
