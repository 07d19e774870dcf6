/*
 * A pathfinding mob built from laid-out flesh parts that follows a master, carries a pack, learns
 * skills and gathers experience. Its body and its shape each live in a synced compound tag, and
 * body(), shape() and measures() rebuild objects from those tags lazily, with the caches cleared
 * by setBody, setShape or a sync update. Orders drive the registered goals; setOrders resets the
 * brain when the work changes and, on the server, refreshes ConstructChunks and
 * ConstructDirectory. Server ticks run staggered upkeep. On death its kit goes into a remains
 * item, and memory() carries name, orders, skills, routes and experience to a core item for the
 * master, which remember() reads back into a new body.
 */
package io.github.gartetec.waywardcraft.entity;

import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.mob.MobCombatBrain;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.build.BuildControl;
import io.github.gartetec.waywardcraft.build.SchematicPlannerItem;
import io.github.gartetec.waywardcraft.combat.BodyHealth;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.combat.LimbEffects;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.construct.ConstructBrain;
import io.github.gartetec.waywardcraft.construct.ConstructChunks;
import io.github.gartetec.waywardcraft.construct.ConstructCoreItem;
import io.github.gartetec.waywardcraft.construct.ConstructCores;
import io.github.gartetec.waywardcraft.construct.ConstructDirectory;
import io.github.gartetec.waywardcraft.construct.ConstructGoals;
import io.github.gartetec.waywardcraft.construct.ConstructMenu;
import io.github.gartetec.waywardcraft.construct.ConstructOrders;
import io.github.gartetec.waywardcraft.construct.ConstructPack;
import io.github.gartetec.waywardcraft.construct.ConstructRecorderItem;
import io.github.gartetec.waywardcraft.construct.ConstructRoutes;
import io.github.gartetec.waywardcraft.construct.ConstructSkillTrees;
import io.github.gartetec.waywardcraft.construct.ConstructSkills;
import io.github.gartetec.waywardcraft.construct.Program;
import io.github.gartetec.waywardcraft.flesh.BodyShape;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.item.AncientWritingsItem;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

import org.jetbrains.annotations.Nullable;

/**
 * Each goal registered in registerGoals is constructed with this entity, and the directory, chunk
 * and menu calls below are also handed this entity.
 */
public class ConstructEntity extends PathfinderMob {

    /**
     * Holds the saved form of the RemainsBody; body() parses it on demand, and a change to it
     * clears the body cache through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<CompoundTag> BODY =
            SynchedEntityData.defineId(ConstructEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Holds the whole BodyShape as written by saveTag, not only the extras; shape() parses it
     * back.
     */
    private static final EntityDataAccessor<CompoundTag> EXTRAS =
            SynchedEntityData.defineId(ConstructEntity.class, EntityDataSerializers.COMPOUND_TAG);
    public static final int PACK_SIZE = 54;

    /**
     * Null means uncommanded: isCommanded() is false, mobInteract falls back to vanilla for
     * everyone, and death delivers no core.
     */
    @Nullable private UUID master;
    @Nullable private RemainsBody bodyCache;
    @Nullable private BodyShape shapeCache;
    /**
     * Replaced as a whole by setOrders, remember and load rather than edited in place, so
     * setOrders can compare the old orders against the new.
     */
    private ConstructOrders orders = new ConstructOrders();
    /**
     * Final and bound to this entity; it is reset whenever the work changes and after every load.
     */
    private final ConstructBrain brain = new ConstructBrain(this);
    /**
     * Final; refreshPack resizes it and readAdditionalSaveData reshapes it before reloading its
     * items.
     */
    private final ConstructPack pack = new ConstructPack();
    /**
     * Replaced wholesale by remember and load; raceTree is set by wearRaceOf, and remember carries
     * it over by hand.
     */
    private ConstructSkills skills = new ConstructSkills();
    private ConstructRoutes routes = new ConstructRoutes();
    /**
     * Not saved, so a reloaded construct announces itself to the directory again on its first
     * server AI step.
     */
    private boolean arrived;
    /** Players with its menu open; it pauses while one of them is near. */
    private final Set<UUID> viewers = new HashSet<>();
    /**
     * Raise, height factor and extra reach, derived from the two synced compounds.
     * Null until first asked, and reset whenever the body or shape changes.
     */
    @Nullable private float[] measures;
    /** Experience it has gathered. */
    private int xp;

    /**
     * Marked persistent and barred from picking up loot, so its kit changes only through
     * equipOrPack and its pack.
     */
    public ConstructEntity(EntityType<? extends ConstructEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
        // Water costs a little and its border nothing; fire that damages and powder snow get a
        // negative malus, which vanilla pathing treats as impassable, while fire danger is only
        // expensive at 16.
        this.setPathfindingMalus(PathType.WATER, 1.0F);
        this.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
        this.setPathfindingMalus(PathType.DANGER_FIRE, 16.0F);
        this.setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0F);
        this.setPathfindingMalus(PathType.POWDER_SNOW, -1.0F);
        // Equipment is handed out by die() instead of the usual drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) this.setDropChance(slot, 0.0F);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Doors can be opened and passed and water floated in; the 4x visited-node multiplier lets
        // the pathfinder search further before giving up on long routes.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        nav.setMaxVisitedNodesMultiplier(4.0F);
        return nav;
    }

    /**
     * Step height 1.0 lets it walk up full blocks without jumping, and follow range 64 bounds how
     * far targets are tracked.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)   // a little faster than a zombie
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both start as empty compounds, so body() and shape() on a fresh entity load from empty
        // tags until assemble or a load fills them.
        builder.define(BODY, new CompoundTag());
        builder.define(EXTRAS, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // On the client, new body and shape data arrive only through this hook, so the matching
        // cache and the derived measures are cleared here and rebuilt on the next read.
        super.onSyncedDataUpdated(key);
        if (BODY.equals(key)) bodyCache = null;
        if (EXTRAS.equals(key)) shapeCache = null;
        if (BODY.equals(key) || EXTRAS.equals(key)) measures = null; // recompute lazily
        // Dimensions are refreshed after a change to either tag, so the entity's size is queried
        // again once the new data is in.
        if (BODY.equals(key) || EXTRAS.equals(key)) this.refreshDimensions();
    }

    // ---- goals -------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // Lower numbers win: floating and the menu pause sit at 0, combat at 1 and 2 outranks
        // guarding and following at 3, patrol and work at 4, wandering at 5 and idle looking last.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(0, new ConstructGoals.Pause(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(1, new MobCombatBrain(this, 80));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, true));
        this.goalSelector.addGoal(3, new ConstructGoals.Guard(this));
        this.goalSelector.addGoal(3, new ConstructGoals.Follow(this));
        this.goalSelector.addGoal(4, new ConstructGoals.Patrol(this));
        this.goalSelector.addGoal(4, new ConstructBrain.WorkGoal(this));
        this.goalSelector.addGoal(5, new ConstructGoals.Wander(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Targets are picked in this order: Defend, then Assist, then Retaliate, then Seek.
        this.targetSelector.addGoal(1, new ConstructGoals.Defend(this));
        this.targetSelector.addGoal(2, new ConstructGoals.Assist(this));
        this.targetSelector.addGoal(3, new ConstructGoals.Retaliate(this));
        this.targetSelector.addGoal(4, new ConstructGoals.Seek(this));
    }

    // ---- body --------------------------------------------------------------

    /** What it is made of. Rebuilt only when the data changes. */
    public RemainsBody body() {
        // Parses the BODY tag only when the cache is empty; the same object is returned until a
        // change clears it.
        if (bodyCache == null) bodyCache = RemainsBody.load(this.entityData.get(BODY));
        return bodyCache;
    }

    /** The shape it wears, cached until the data changes. */
    public BodyShape shape() {
        // Same lazy pattern as body(), reading the EXTRAS tag.
        if (shapeCache == null) shapeCache = BodyShape.loadTag(this.entityData.get(EXTRAS));
        return shapeCache;
    }

    /**
     * Builds the construct from a laid-out arrangement of parts, takes on a race,
     * and wears or packs what it carried.
     */
    public void assemble(List<FleshPart> arrangement, @Nullable UUID master, List<ItemStack> carried) {
        // The master is set first, then race, health data, body, shape, name and gear; health is
        // filled to its maximum as the last step.
        this.master = master;
        // mains maps each part to its main FleshPart, so only those go into the body and extra
        // copies stay in the shape alone.
        RemainsBody body = FleshItems.bodyOf(new ArrayList<>(BodyShape.mains(arrangement).values()));
        wearRaceOf(body);
        // Mirror the body's limbs onto the health data.
        BodyHealth h = getData(BodyParts.HEALTH);
        // For each limb the health data is marked removed when the body lacks it, and its graft is
        // set to the body's source, which is null in that case.
        for (BodyPart limb : BodyPart.LIMBS) {
            LimbSource src = body.get(limb);
            h.setRemoved(limb, src == null);
            h.setGraft(limb, src);
        }
        setBody(body);
        setShape(BodyShape.of(arrangement));
        // Named after the owner of its core.
        LimbSource core = body.core();
        // A core whose source name is "Ash" names it "Ash's Body"; an absent core or an empty name
        // leaves the name unchanged.
        if (core != null && !core.name().isEmpty()) {
            this.setCustomName(Component.literal(core.name() + "'s Body"));
        }
        for (ItemStack s : carried) equipOrPack(s);
        // Starts following regardless of what it did before; remember() may replace these orders
        // afterwards.
        orders.mode = ConstructOrders.Mode.FOLLOW;
        this.setHealth(this.getMaxHealth());
    }

    /** Assembles from a body laid out in its default pose. */
    public void assemble(RemainsBody body, @Nullable UUID master) {
        // Lays the body facing north with the null and false options, then runs the full assemble
        // with nothing carried.
        assemble(FleshLayout.lying(body, Direction.NORTH, null, false),
                master, List.of());
    }

    /** Takes the race of the head, else the torso; zombie is the fallback. */
    private void wearRaceOf(RemainsBody body) {
        // The head is tried before the torso; a race id that the registry does not know leaves
        // race null, so the loop moves on to the torso.
        SupernaturalRace race = null;
        for (BodyPart part : new BodyPart[]{BodyPart.HEAD, BodyPart.TORSO}) {
            LimbSource src = body.get(part);
            if (src != null && !src.race().isEmpty()) {
                race = RaceAPI.getRaceRegistry().get(src.race().get());
                if (race != null) break;
            }
        }
        // Humans, ghosts and Frankenstein's monsters animate as zombies.
        if (race == null
                || RaceUtil.isHumanSpecies(race)
                || RaceUtil.isGhostRace(race)
                || race == WaywardRaces.FRANKENSTEIN.get()) {
            race = WaywardRaces.ZOMBIE.get();
        }
        // The race is set with false as the second argument, and the skill tree below follows the
        // race that was finally chosen, zombie included.
        RaceAPI.getRaceFrom(this).setRace(race, false);
        skills.raceTree = ConstructSkillTrees.treeOfRace(race);
    }

    /** Wears armour, a shield or a weapon where the slot is free; the rest goes in the pack, overflow is dropped. */
    private void equipOrPack(ItemStack s) {
        // Empty stacks are skipped rather than packed.
        if (s.isEmpty()) return;
        // Armour goes only into its own slot and only if that slot is empty; a second helmet, for
        // example, falls through to the pack.
        if (s.getItem() instanceof ArmorItem armor
                && this.getItemBySlot(armor.getEquipmentSlot()).isEmpty()) {
            this.setItemSlot(armor.getEquipmentSlot(), s);
            return;
        }
        if (s.getItem() instanceof ShieldItem && this.getOffhandItem().isEmpty()) {
            this.setItemSlot(EquipmentSlot.OFFHAND, s);
            return;
        }
        // Only items tagged as swords or axes are taken into an empty main hand; any other tool is
        // packed.
        if (this.getMainHandItem().isEmpty() && (s.is(ItemTags.SWORDS) || s.is(ItemTags.AXES))) {
            this.setItemSlot(EquipmentSlot.MAINHAND, s);
            return;
        }
        // Whatever the pack hands back is spawned as a drop at its position.
        ItemStack left = pack.addItem(s);
        if (!left.isEmpty()) this.spawnAtLocation(left);
    }

    /**
     * Keeps the parsed body in the cache, clears the measures and writes the saved form into
     * synced data so clients receive it.
     */
    private void setBody(RemainsBody body) {
        this.bodyCache = body;
        this.measures = null;
        this.entityData.set(BODY, body.save());
    }

    /**
     * Same as setBody, for the shape and the EXTRAS tag.
     */
    private void setShape(BodyShape shape) {
        this.shapeCache = shape;
        this.measures = null;
        this.entityData.set(EXTRAS, shape.saveTag());
    }

    /**
     * Adds a copy of one of its own parts as an extra, placed offset from the
     * original, taken from the shape it carries.
     */
    public void addExtra(BodyPart part) {
        // Lays out the current shape facing north, so the offsets below are relative to that pose.
        List<FleshPart> laid = new ArrayList<>(shape().lying(body(), Direction.NORTH));
        FleshPart own = BodyShape.mains(laid).get(part);
        if (own == null) return; // it has no such part to copy
        // Arms are offset by (0, 4, 4), the head by (0, 4, 0) and every other part by (4, 4, 0);
        // the copy is appended and the shape is rebuilt from the whole list.
        laid.add(own.moved(part.isArm() || part == BodyPart.HEAD ? 0 : 4, 4, part.isArm() ? 4 : 0));
        setShape(BodyShape.of(laid));
        // Runs after the new shape is stored, so the limb effects see the added copy.
        LimbEffects.onLimbsChanged(this);
    }

    /**
     * Lose an extra: the outermost copy — the host's own part is never the one
     * that falls off — comes down as an item, and whoever hit it is the one
     * told.
     */
    public void loseExtra(BodyPart part, @Nullable DamageSource source) {
        // Keeps the extra of this part with the largest squared offset; because the test is
        // strict, the first one found wins a tie, and a part with no extras returns early.
        BodyShape.Extra outer = null;
        for (BodyShape.Extra e : shape().extras()) {
            if (e.part() != part) continue;
            if (outer == null || e.offset().lengthSquared() > outer.offset().lengthSquared()) outer = e;
        }
        if (outer == null) return;
        List<BodyShape.Extra> left = new ArrayList<>(shape().extras());
        // Removes the chosen extra from a copy of the list and stores a new shape, so the old
        // shape object stays untouched.
        left.remove(outer);
        setShape(new BodyShape(left));
        if (level() instanceof ServerLevel level) {
            // Arms drop at 0.65 of the bounding-box height and other parts at 0.25; with a height
            // of 2.0 an arm appears 1.3 blocks up.
            ItemEntity drop = new ItemEntity(level, getX(),
                    getY() + getBbHeight() * (part.isArm() ? 0.65 : 0.25), getZ(),
                    LimbItem.of(part, outer.source()));
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
            // Counted after the removal: 0 prints "only its own is left", 1 prints "1 copy left"
            // and 3 prints "3 copies left".
            int n = shape().count(part);
            if (source != null && source.getEntity() instanceof ServerPlayer attacker) {
                attacker.displayClientMessage(Component.literal("You take one of " + this.getName().getString()
                        + "'s " + part.lowerName() + "s off ("
                        + (n == 0 ? "only its own is left" : n + (n == 1 ? " copy" : " copies") + " left") + ").")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
        // Runs on both sides once an extra was removed, even when no attacker is told.
        LimbEffects.onLimbsChanged(this);
    }

    /** Copies removed limbs and grafts from the health data into the body. */
    public void syncFromBodyHealth() {
        // Without health data no limb counts as removed or grafted, so every limb keeps its
        // current source.
        BodyHealth h = BodyParts.peek(this);
        RemainsBody cur = body();
        RemainsBody next = cur;
        for (BodyPart limb : BodyPart.LIMBS) {
            boolean gone = h != null && h.removed(limb);
            LimbSource graft = h == null ? null : h.graft(limb);
            // A removed limb becomes null; otherwise a graft replaces the current source, and with
            // no graft the current source stays.
            next = next.with(limb, gone ? null : (graft != null ? graft : next.get(limb)));
        }
        setBody(next);
    }

    /** Raise, height factor and extra reach, cached until the body or shape changes. */
    private float[] measures() {
        // Reads the field once into a local; pixel values are divided by 16, so a raise of 8 px
        // becomes 0.5 blocks.
        float[] m = measures;
        if (m == null) {
            BodyShape shape = shape();
            RemainsBody body = body();
            m = new float[]{
                    shape.raisePx(body) / 16.0F,
                    shape.heightFactor(body),
                    shape.extraReachPx(body) / 16.0F};
            measures = m;
        }
        return m;
    }

    /** How far it is raised, in blocks. */
    public float raise() { return measures()[0]; }
    /** Height scale given by its shape. */
    public float heightFactor() { return measures()[1]; }
    /** Extra reach in blocks. */
    public float extraReach() { return measures()[2]; }

    // ---- command & pack ----------------------------------------------------

    @Nullable public UUID master() { return master; }
    public boolean isCommanded() { return master != null; }

    /**
     * On the server a master change also updates its chunk handling and its directory entry.
     */
    public void setMaster(@Nullable UUID master) {
        this.master = master;
        if (level() instanceof ServerLevel level) {
            ConstructChunks.update(this);
            ConstructDirectory.get(level.getServer()).update(this);
        }
    }
    /**
     * Null when uncommanded or when the master is not in this level.
     */
    @Nullable public Player masterPlayer() {
        return master == null ? null : level().getPlayerByUUID(master);
    }

    public ConstructOrders orders() { return orders; }
    public ConstructBrain brain() { return brain; }
    public ConstructPack inventory() { return pack; }
    /** Resizes the pack to its perk-given rows and stack multiplier; overflow is dropped. */
    public void refreshPack() {
        // Does nothing until the construct skill tree is loaded on this side.
        if (SkillTreeManager.get(ConstructSkillTrees.TREE, level().isClientSide()) == null) return;
        int rows = ConstructPack.BASE_ROWS + (int) ConstructSkillTrees.perk(this, "pack_rows");
        // The stack perk is an exponent: a perk of 2 gives a multiplier of 1 << 2 = 4.
        int mult = 1 << (int) ConstructSkillTrees.perk(this, "pack_stack");
        // The pack is reshaped only when rows or multiplier changed, and the stacks returned by
        // setShape are dropped.
        if (rows == pack.rows() && mult == pack.multiplier()) return;
        for (ItemStack left : pack.setShape(rows, mult)) this.spawnAtLocation(left);
    }
    public ConstructSkills skills() { return skills; }
    /** Experience it has picked up. */
    public int xp() { return xp; }
    /**
     * Hands over all stored experience and zeroes it, so a second call returns 0.
     */
    public int takeXp() {
        int n = xp;
        xp = 0;
        return n;
    }
    /** Absorbs living experience orbs within three blocks. */
    private void gatherXp() {
        // Searches a box grown by three blocks on each side and takes only living orbs.
        for (ExperienceOrb orb : level().getEntitiesOfClass(ExperienceOrb.class,
                this.getBoundingBox().inflate(3), Entity::isAlive)) {
            // Adds in long and clamps, so the total stops at Integer.MAX_VALUE instead of wrapping
            // negative.
            xp = (int) Math.min(Integer.MAX_VALUE, (long) xp + orb.getValue());
            orb.discard();
        }
    }
    public ConstructRoutes routes() { return routes; }

    /** Tracks who has its menu open. */
    public void setViewed(Player player, boolean open) {
        // Opening the menu also stops its path and clears its target; closing only forgets the
        // viewer.
        if (open) viewers.add(player.getUUID());
        else viewers.remove(player.getUUID());
        if (open) {
            // Stop where it stands.
            this.getNavigation().stop();
            this.setTarget(null);
        }
    }
    /** A living viewer within 16 blocks, if any. */
    @Nullable public Player viewer() {
        // 256 is 16 squared; a viewer who is dead, too far or not in this level does not count.
        for (UUID id : viewers) {
            Player p = level().getPlayerByUUID(id);
            if (p != null && p.isAlive() && p.distanceToSqr(this) < 256) return p;
        }
        return null;
    }
    /** Paused while someone nearby has its menu open. */
    public boolean isPaused() { return viewer() != null; }

    /** What carries over to its next body: name, orders, skills, routes and experience. */
    public CompoundTag memory() {
        // Master, body and pack are not included, so they stay with this body or its remains.
        CompoundTag t = new CompoundTag();
        if (this.hasCustomName()) t.putString("name", this.getCustomName().getString());
        t.put("orders", orders.save());
        t.put("skills", skills.save());
        t.put("routes", routes.save());
        t.putInt("xp", xp);
        return t;
    }

    /** Restores a memory taken from a previous body. */
    public void remember(CompoundTag m) {
        // The name is restored only if the memory holds one; the current raceTree is kept over the
        // loaded skills.
        if (m.contains("name")) this.setCustomName(Component.literal(m.getString("name")));
        if (m.contains("skills")) {
            String raceTree = skills.raceTree; // carried by race, not by memory
            skills = ConstructSkills.load(m.getCompound("skills"));
            skills.raceTree = raceTree;
        }
        // Experience adds to what it already has.
        xp += m.getInt("xp");
        // Routes and orders are replaced only when present; an absent key keeps the current value.
        if (m.contains("routes")) routes = ConstructRoutes.load(
                m.getList("routes", net.minecraft.nbt.Tag.TAG_LONG_ARRAY));
        // Runs after skills are restored, so it works on the loaded skills, and before the orders
        // and health are set.
        ConstructSkillTrees.reapply(this);
        if (m.contains("orders")) {
            ConstructOrders o = ConstructOrders.load(m.getCompound("orders"));
            // A remembered STAY order gets this body's current block as its post.
            if (o.mode == ConstructOrders.Mode.STAY) o.guard = this.blockPosition();
            this.setOrders(o);
        }
        // Health is filled last, after skills have been reapplied.
        this.setHealth(this.getMaxHealth());
    }

    /** Applies new orders; the brain restarts if the work changed. */
    public void setOrders(ConstructOrders next) {
        // Restarts when mode, job, areas, program or filter differ; programs are compared by their
        // saved tags, and a change of guard post alone does not restart.
        boolean restart = next.mode != orders.mode
                || next.job != orders.job
                || !next.areas.equals(orders.areas)
                || !next.program.save().equals(orders.program.save())
                || !next.filter.equals(orders.filter);
        // Staying without a post stays where it stands.
        if (next.mode == ConstructOrders.Mode.STAY && next.guard == null) {
            next.guard = this.blockPosition();
        }
        // Target and navigation are cleared on every call, even when the brain keeps its work.
        this.orders = next;
        if (restart) brain.reset();
        this.setTarget(null);
        this.getNavigation().stop();
        // Registries are told about the new orders only on the server.
        if (level() instanceof ServerLevel level) {
            ConstructChunks.update(this);
            ConstructDirectory.get(level.getServer()).update(this);
        }
    }

    public boolean isStaying() { return orders.mode == ConstructOrders.Mode.STAY; }

    // ---- interaction -------------------------------------------------------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the master's main hand gets the special handling; anyone else, or the off hand,
        // gets vanilla behaviour.
        if (hand != InteractionHand.MAIN_HAND || master == null || !master.equals(player.getUUID())) {
            return super.mobInteract(player, hand);
        }
        // The client reports success, while the checks below run on the server in order, so a
        // shift-click with writings reads them rather than toggling stay.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        ItemStack held = player.getMainHandItem();
        // Shift-click with the writings reads them to it.
        if (player.isShiftKeyDown() && held.getItem() instanceof AncientWritingsItem) {
            readTo(player, held);
            return InteractionResult.CONSUME;
        }
        // The planner is only assigned for a server player.
        if (held.getItem() instanceof SchematicPlannerItem && player instanceof ServerPlayer sp) {
            BuildControl.assign(sp, this, held);
            return InteractionResult.CONSUME;
        }
        // A recorder teaches it the recorded program.
        if (held.getItem() instanceof ConstructRecorderItem) {
            Program p = ConstructRecorderItem.program(held);
            // An empty recording leaves the orders untouched and only tells the player.
            if (p.isEmpty()) {
                player.displayClientMessage(
                        Component.literal("The recorder holds no work yet.")
                                .withStyle(ChatFormatting.GRAY), true);
            } else {
                // Works on a copy, so setOrders can compare it with the current orders and restart
                // the brain.
                ConstructOrders next = orders.copy();
                next.program = p;
                next.job = ConstructOrders.Job.PROGRAM;
                next.mode = ConstructOrders.Mode.WORK;
                setOrders(next);
                player.displayClientMessage(
                        Component.literal(this.getName().getString() + " learns the work: " + p.summary() + ".")
                                .withStyle(ChatFormatting.DARK_GREEN), true);
            }
            return InteractionResult.CONSUME;
        }
        // Shift-click with anything else toggles between staying and following.
        if (player.isShiftKeyDown()) {
            ConstructOrders next = orders.copy();
            // Stays when not already staying, posted at its current block; otherwise it follows
            // and keeps its old post.
            boolean stay = next.mode != ConstructOrders.Mode.STAY;
            next.mode = stay ? ConstructOrders.Mode.STAY : ConstructOrders.Mode.FOLLOW;
            next.guard = stay ? this.blockPosition() : next.guard;
            setOrders(next);
            player.displayClientMessage(
                    Component.literal(this.getName().getString()
                            + (stay ? " stays where it is." : " follows you again."))
                            .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // Plain click opens the menu.
        if (player instanceof ServerPlayer sp) openFor(sp);
        return InteractionResult.CONSUME;
    }

    /** Reads a page of the writings to it: pages teach a school, and once it is known each page is a point. */
    private void readTo(Player player, ItemStack page) {
        // A page without a school teaches a random one.
        MagicSchool school = AncientWritingsItem.schoolOf(page);
        if (school == null) school = AncientWritingsItem.randomSchool(this.getRandom());
        String name = this.getName().getString();
        // A known school turns the page into one point of that school's tree, if the tree is
        // loaded; otherwise the page counts toward learning it.
        if (skills.knows(school)) {
            // Already known: the page becomes a point.
            SkillTree tree = SkillTreeManager.get(school.tree(), false);
            if (tree != null) skills.addPoints(tree.pointsId(), 1);
            player.displayClientMessage(
                    Component.literal(name + " already knows " + school.title() + ": the page is a point in it.")
                            .withStyle(school.color()), true);
        } else {
            skills.addPage(school);
            // Read after addPage, so the message shows the new count, and knows() may already be
            // true if this page completed it.
            int n = skills.pages(school);
            player.displayClientMessage(
                    Component.literal(skills.knows(school)
                                    ? name + " understands " + school.title() + " now. Its tree is open to it."
                                    : name + " has been read " + n + " of 8 pages of " + school.title() + ".")
                            .withStyle(school.color()), true);
        }
        // A null player means everyone nearby hears the page turn.
        level().playSound(null, this.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0F, 0.9F);
        // In creative mode the page is kept.
        if (!player.getAbilities().instabuild) page.shrink(1);
    }

    /** Opens its menu for the player. */
    public void openFor(ServerPlayer player) {
        // By default the menu gets the saved orders plus xp; for a commanded construct with a
        // directory entry, the directory's view replaces that tag.
        CompoundTag state = orders.save();
        state.putInt("xp", xp);
        if (master != null) {
            // Refresh its directory entry so the menu shows current data.
            ConstructDirectory dir = ConstructDirectory.get(player.server);
            dir.update(this);
            ConstructDirectory.Entry e = dir.entry(this.getUUID());
            if (e != null) state = dir.view(e);
        }
        String status = brain.status();
        // A final copy of state for the lambda, since state may be reassigned above.
        CompoundTag sent = state;
        // The opening buffer holds the entity id, UUID, state tag and status text capped at 256
        // characters, in that order.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ConstructMenu(id, inv, this), this.getName()), buf -> {
            buf.writeVarInt(this.getId());
            buf.writeUUID(this.getUUID());
            buf.writeNbt(sent);
            buf.writeUtf(status, 256);
        });
    }

    // ---- behaviour ----------------------------------------------------------

    /** It never despawns. */
    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * Allies decided by the construct rules come first; anything else falls back to vanilla teams.
     */
    @Override
    public boolean isAlliedTo(Entity other) {
        if (ConstructGoals.isAlly(this, other)) return true;
        return super.isAlliedTo(other);
    }

    /**
     * Advances the arm-swing timer before the normal step, so attack swings animate.
     */
    @Override
    public void aiStep() {
        this.updateSwingTime();
        super.aiStep();
    }

    /**
     * Sprints while moving on land when the brain asks for it or a target is more
     * than three blocks away, and runs its periodic server upkeep.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // 9.0 is three blocks squared; takeSprint is called every tick before the chase test, and
        // sprinting needs an active path out of water.
        boolean chasing = this.getTarget() != null && this.distanceToSqr(this.getTarget()) > 9.0;
        boolean run = (brain.takeSprint() || chasing)
                && this.getNavigation().isInProgress() && !this.isInWater();
        // Sprint state is written only when it changes.
        if (run != this.isSprinting()) this.setSprinting(run);
        if (level() instanceof ServerLevel level) {
            // The arrived flag makes the directory call run once per loaded life.
            if (!arrived) {
                // First server tick: announce it to the directory.
                arrived = true;
                ConstructDirectory.get(level.getServer()).arrived(this);
            }
            // Upkeep is staggered: chunks every 20 ticks, experience every 10, the pack at tick 5
            // of each 20 so it misses the chunk tick, the directory every 40.
            if (tickCount % 20 == 0) ConstructChunks.update(this);
            if (tickCount % 10 == 0) gatherXp();
            if (tickCount % 20 == 5) refreshPack();
            if (tickCount % 40 == 0) ConstructDirectory.get(level.getServer()).update(this);
            // Every 80 ticks, when hurt, it heals by the regen perk; a perk of 2 gives 2 health
            // each 4 seconds.
            if (tickCount % 80 == 0 && this.getHealth() < this.getMaxHealth()) {
                double regen = ConstructSkillTrees.perk(this, "regen");
                if (regen > 0) this.heal((float) regen);
            }
        }
    }

    // ---- death & removal ----------------------------------------------------

    /** On death the body comes off as an item holding its kit, and its memory goes to the master. */
    @Override
    public void die(DamageSource source) {
        // Vanilla death runs first; the rest is skipped on the client or if the entity was already
        // removed.
        super.die(source);
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
        RemainsBody left = body();
        List<ItemStack> things = new ArrayList<>();
        // Each slot is copied and then emptied, so the gear ends up only in the list.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = this.getItemBySlot(slot);
            if (!s.isEmpty()) things.add(s.copy());
            this.setItemSlot(slot, ItemStack.EMPTY);
        }
        things.addAll(pack.takeAll());
        // A body leaves one remains item holding every collected stack, 0.5 blocks up; an empty
        // body scatters the stacks instead.
        if (!left.isEmpty()) {
            // Off the whole shape — extras included — not just the main limbs.
            ItemStack remains = FleshItems.remains(shape().lying(left, Direction.NORTH), things);
            level.addFreshEntity(new ItemEntity(level, this.getX(), this.getY() + 0.5, this.getZ(), remains));
        } else {
            for (ItemStack s : things) this.spawnAtLocation(s);
        }
        // Chunks are released and the directory entry is dropped before the memory is delivered.
        ConstructChunks.release(this);
        ConstructDirectory.get(level.getServer()).remove(this.getUUID());
        // Its memory goes back to the master as a core item.
        if (master != null) ConstructCores.deliver(level.getServer(), master,
                ConstructCoreItem.of(memory(), this.getName().getString()),
                this.getName().getString());
    }

    // ---- persistence ---------------------------------------------------------

    @Override
    public void remove(RemovalReason reason) {
        // Chunks are released on destruction or a dimension change.
        if (level() instanceof ServerLevel level) {
            if (reason.shouldDestroy() || reason == RemovalReason.CHANGED_DIMENSION) {
                ConstructChunks.release(this);
            }
            if (reason.shouldDestroy()) {
                // Gone for good: out of the master's roster. A chunk unload is not a removal.
                ConstructDirectory.get(level.getServer()).remove(this.getUUID());
            }
        }
        // Vanilla removal runs after the bookkeeping.
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Body and extras are copied so the saved tag is a separate object from the synced one.
        super.addAdditionalSaveData(tag);
        if (master != null) tag.putUUID("master", master);
        tag.put("orders", orders.save());
        tag.put("body", this.entityData.get(BODY).copy());
        tag.put("extras", this.entityData.get(EXTRAS).copy());
        tag.put("pack", pack.save(this.registryAccess()));
        // Rows and multiplier are saved so a load can reshape the pack before its items go back
        // in.
        tag.putInt("packRows", pack.rows());
        tag.putInt("packMult", pack.multiplier());
        tag.put("skills", skills.save());
        tag.put("routes", routes.save());
        tag.putInt("xp", xp);
        // What the brain was in the middle of.
        tag.putLongArray("temps", brain.saveTemps());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing master key loads as uncommanded.
        this.master = tag.hasUUID("master") ? tag.getUUID("master") : null;
        // Saves without orders may still carry the older staying flag.
        this.orders = tag.contains("orders")
                ? ConstructOrders.load(tag.getCompound("orders"))
                : new ConstructOrders();
        // Only saves without orders read the old staying flag, posting it at its loaded position.
        if (!tag.contains("orders") && tag.getBoolean("staying")) {
            orders.mode = ConstructOrders.Mode.STAY;
            orders.guard = this.blockPosition();
        }
        // The synced tags are written first, then all three caches are cleared so the next read
        // parses the loaded data.
        this.entityData.set(BODY, tag.getCompound("body"));
        this.entityData.set(EXTRAS, tag.getCompound("extras"));
        this.bodyCache = null;
        this.shapeCache = null;
        this.measures = null;
        // The rows first, or the items reload into a pack that doesn't exist yet.
        if (tag.contains("packRows")) pack.setShape(tag.getInt("packRows"), tag.getInt("packMult"));
        // Items load only when the pack key holds a list.
        if (tag.contains("pack", net.minecraft.nbt.Tag.TAG_LIST)) pack.load(tag.getList("pack", net.minecraft.nbt.Tag.TAG_COMPOUND), this.registryAccess());
        this.skills = ConstructSkills.load(tag.getCompound("skills"));
        this.routes = ConstructRoutes.load(tag.getList("routes", net.minecraft.nbt.Tag.TAG_LONG_ARRAY));
        this.xp = tag.getInt("xp");
        // The brain's saved longs are restored before the reset below runs.
        brain.loadTemps(tag.getLongArray("temps"));
        // Whatever the brain planned before the load no longer applies.
        brain.reset();
    }

    /**
     * Returns a new empty list on each call, so no two callers share one.
     */
    static ListTag none() { return new ListTag(); }
}
