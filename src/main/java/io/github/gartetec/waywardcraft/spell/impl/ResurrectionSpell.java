/*
 * Raises a dead player or NPC from their remains (kept parts, at least the head) found near the
 * caster, in one of three forms. canCast checks that the remains belong to someone truly dead and
 * reachable. cast re-runs that check, then consumes the remains and branches. NPCs are rebuilt
 * from their saved entity data and re-equipped. Online players are pulled out of ghost or
 * purgatory state, given a new death id, moved to the remains and given their items. The mode
 * chosen at construction sets the cost, race change and messages, and a human rite out of the free
 * realm marks the player soulless.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.ItemCost;
import io.github.gartetec.supernaturalcore.spell.cost.XpLevelCost;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.entity.VengefulGhosts;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.RemainsTarget;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Bringing the dead back. The rite is spoken over the remains of a dead player or NPC
 * (their head at least) and raises them where the remains are.
 *
 * Three forms, one rite: restored to life, risen as a ghoul, or returned as a zombie. The
 * ghoul and zombie forms cost extra items. A player pulled back from the free realm by the
 * human form comes back soulless ({@link #SOULLESS_KEY}).
 */
public class ResurrectionSpell extends Spell {

    /** Which form of the rite is spoken. */
    public enum Mode { HUMAN, GHOUL, ZOMBIE }

    /**
     * Persistent-data flag set on a player whom the human rite pulled out of the free realm,
     * alongside the MAX_SOUL modifier that applySoulless adds.
     */
    public static final String SOULLESS_KEY = "waywardcraft:soulless";
    /**
     * Id of the soul modifier; applySoulless removes by this id before adding, so a player carries
     * at most one.
     */
    private static final ResourceLocation SOULLESS_MOD =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "soulless");

    /**
     * Fixed per instance; it selects the properties, costs, race change and messages.
     */
    private final Mode mode;

    public ResurrectionSpell() {
        this(Mode.HUMAN);
    }

    public ResurrectionSpell(Mode mode) {
        // Human mode is a level 7 neutral holy rite, while ghoul and zombie are level 5 negative
        // demonic rites. Every mode costs 30 XP levels and a heart; ghoul adds 8 rotten flesh and
        // zombie one wither rose. Targeting is SELF because the range of 6 is only used to search
        // for remains. The cost lambda captures the constructor parameter, because this.mode is
        // not yet set while super runs.
        super(new Properties()
                .category(SpellCategory.RESURRECTION)
                .alignment(mode == Mode.HUMAN ? SpellAlignment.NEUTRAL : SpellAlignment.NEGATIVE)
                .level(mode == Mode.HUMAN ? 7 : 5)
                .tags(mode == Mode.HUMAN
                        ? new ResourceLocation[]{SpellTags.HOLY, SpellTags.WITCHCRAFT, SpellTags.NEUTRAL}
                        : new ResourceLocation[]{SpellTags.WITCHCRAFT, SpellTags.DEMONIC})
                .targeting(SpellTargeting.SELF)
                .range(6)
                .cooldown(1200)
                .costs(ctx -> switch (mode) {
                    case HUMAN -> List.of(
                            new XpLevelCost(30),
                            ItemCost.of(WaywardItems.HEART.get(), 1));
                    case GHOUL -> List.of(
                            new XpLevelCost(30),
                            ItemCost.of(WaywardItems.HEART.get(), 1),
                            ItemCost.of(Items.ROTTEN_FLESH, 8));
                    case ZOMBIE -> List.of(
                            new XpLevelCost(30),
                            ItemCost.of(WaywardItems.HEART.get(), 1),
                            ItemCost.of(Items.WITHER_ROSE, 1));
                }));
        this.mode = mode;
    }

    /**
     * True only for a player who is both in the purgatory dimension and marked a monster by
     * PurgatorySystem.
     */
    private static boolean inPurgatory(ServerPlayer player) {
        return player.level().dimension() == PurgatorySystem.PURGATORY
                && PurgatorySystem.isMonster(player);
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        // Returns null when the rite may proceed, otherwise the reason it can't. The checks run in
        // order, and the first failure wins.
        RemainsTarget remains = RemainsTarget.find(ctx.caster(), ctx.level(), getRange());
        if (remains == null) {
            return Component.literal("The rite must be spoken over "
                    + "the dead's remains: look at them, or hold them (their head at least).");
        }
        RemainsComponent death = remains.death();
        // Remains with no death record get a message that depends on whether the head is among
        // them.
        if (death == null) {
            return Component.literal(remains.hasHead()
                    ? "Whoever this was, the rite can't find them in it."
                    : "The rite needs their head: it is what keeps who they were.");
        }
        // For an NPC, only a living, loaded entity with the owner's UUID in the caster's level
        // blocks the rite; an unloaded or missing entity counts as dead.
        if (death.isNpc()) {
            // An NPC's remains: they only count as dead if their entity isn't still alive.
            Entity alive = ctx.level().getEntity(death.ownerUuid());
            return alive != null && alive.isAlive()
                    ? Component.literal("They are not dead.") : null;
        }
        // A dead player must be online, because getPlayer returns null for anyone who isn't
        // connected.
        ServerPlayer dead = ctx.level().getServer().getPlayerList().getPlayer(death.ownerUuid());
        if (dead == null) {
            return Component.literal("Whoever these were, they are beyond your call right now.");
        }
        if (dead == ctx.caster()) {
            return Component.literal("You can't speak your own rite over your own bones.");
        }
        // Being dead here means being a ghost or a purgatory monster; any other online player is
        // alive.
        if (!GhostUtil.isGhost(dead) && !inPurgatory(dead)) {
            return Component.literal(dead.getName().getString() + " is not dead.");
        }
        // A missing tag reads as an empty string. The old-bones check runs only when both ids are
        // non-empty, so remains from an earlier death no longer match after a new death id is
        // rolled.
        String current = dead.getPersistentData().getString("waywardcraft:death_id");
        if (!death.deathId().isEmpty() && !current.isEmpty()
                && !death.deathId().equals(current)) {
            return Component.literal("These are old bones: "
                    + dead.getName().getString() + " has died since.");
        }
        if (PossessionAPI.isPossessing(dead)) {
            return Component.literal("They are wearing someone else's body.");
        }
        return null;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // Everything is looked up again and canCast is re-run, so a failed check returns before
        // anything is consumed.
        RemainsTarget remains = RemainsTarget.find(caster, level, getRange());
        if (remains == null || remains.death() == null || canCast(ctx) != null) {
            return SpellResult.FAILED;
        }
        RemainsComponent death = remains.death();
        // The body shape and position are read before consume() spends the remains.
        RemainsBody body = FleshItems.bodyOf(remains.parts());
        BlockPos pos = remains.where(caster);

        // The rite finally spends the kept pieces.
        List<ItemStack> carried = remains.consume(caster, level);
        // Forty soul particles centred on the remains' block, one block up.
        level.sendParticles(ParticleTypes.SOUL,
                pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 40, 0.4, 0.6, 0.4, 0.02);

        if (death.isNpc()) {
            // Restored: the person rises again, bound to the very parts that were kept.
            LivingEntity risen = raisePerson(level, death, pos, carried);
            if (risen == null) {
                for (ItemStack stack : carried) {
                    Block.popResource(level, pos, stack);
                }
                return SpellResult.FAILED;
            }
            // The risen entity takes on the body shape built from the kept parts.
            BodyParts.becomeBody(risen, body);
            // The ghoul and zombie rites change their race; human mode leaves them as they were.
            SupernaturalRace race = mode == Mode.GHOUL ? WaywardRaces.GHOUL.get()
                    : mode == Mode.ZOMBIE ? WaywardRaces.ZOMBIE.get() : null;
            if (race != null) {
                RaceAPI.getRaceFrom(risen).setRace(race, false);
            }
            VengefulGhosts.raised(level.getServer(), death.ownerUuid());
            String name = risen.getName().getString();
            // An exhaustive switch over the three modes picks the caster's message.
            String action = switch (mode) {
                case HUMAN -> " breathes again.";
                case GHOUL -> " claws up out of the dark, a ghoul.";
                case ZOMBIE -> " gets up, dead, and walks.";
            };
            ctx.message(Component.literal(name + action));
            return SpellResult.SUCCESS;
        }

        ServerPlayer ghost = level.getServer().getPlayerList().getPlayer(death.ownerUuid());
        if (ghost == null) {
            return SpellResult.FAILED;
        }
        // A player held in purgatory is not a ghost: their ghost binding and free-realm state
        // are left untouched, and the human rite keeps their race.
        boolean purgatory = !GhostUtil.isGhost(ghost) && inPurgatory(ghost);
        // Taken before the binding and the free-realm entry are cleared below; only a
        // non-purgatory ghost in the free realm comes back soulless.
        boolean afterlife = !purgatory && GhostUtil.isInFreeRealm(ghost);
        if (!purgatory) {
            GhostUtil.getGhostInstance(ghost).ifPresent(GhostData::clearBinding);
            ghost.getPersistentData().remove("waywardcraft:free_realm");
        }
        // Rolling a new death id makes canCast reject any remaining bones from this death as old.
        GhostConversion.rerollDeathId(ghost);
        // The human rite keeps a purgatory player's race and otherwise makes them human; ghoul and
        // zombie always set their race.
        SupernaturalRace race = switch (mode) {
            case HUMAN -> purgatory ? null : WaywardRaces.HUMAN.get();
            case GHOUL -> WaywardRaces.GHOUL.get();
            case ZOMBIE -> WaywardRaces.ZOMBIE.get();
        };
        if (race != null) {
            RaceAPI.getRaceFrom(ghost).setRace(race, false);
        }
        // Restored to full health, then moved to the centre of the remains' block with the same
        // facing.
        ghost.setHealth(ghost.getMaxHealth());
        ghost.teleportTo(level, pos.getX() + 0.5,
                pos.getY(), pos.getZ() + 0.5, ghost.getYRot(), ghost.getXRot());
        BodyParts.becomeBody(ghost, body);

        // Items that don't fit in the inventory are dropped at the remains.
        for (ItemStack stack : carried) {
            if (!ghost.getInventory().add(stack)) {
                Block.popResource(level, pos, stack);
            }
        }

        switch (mode) {
            case HUMAN -> {
                if (purgatory) {
                    ghost.sendSystemMessage(Component.literal(
                                    "The dark between the trees lets go of you. You live.")
                            .withStyle(ChatFormatting.GREEN));
                } else if (afterlife) {
                    // The flag and the modifier are set together.
                    ghost.getPersistentData().putBoolean(SOULLESS_KEY, true);
                    applySoulless(ghost, true);
                    ghost.sendSystemMessage(Component.literal(
                                    "You are pulled back into the world... but something did not come with you.")
                            .withStyle(ChatFormatting.DARK_GRAY));
                } else {
                    ghost.sendSystemMessage(Component.literal("Breath fills your lungs. You live.")
                            .withStyle(ChatFormatting.GREEN));
                }
                // The suffix is ", soulless." only for a player taken from the free realm.
                ctx.message(Component.literal(ghost.getName().getString()
                        + " returns to life" + (afterlife ? ", soulless." : ".")));
            }
            case GHOUL -> {
                ghost.sendSystemMessage(Component.literal(
                                "You claw your way up out of the dark, hungry. You are a Ghoul.")
                        .withStyle(ChatFormatting.DARK_RED));
                ctx.message(Component.literal(ghost.getName().getString()
                        + " rises as a ghoul."));
            }
            case ZOMBIE -> {
                ghost.sendSystemMessage(Component.literal(
                                "Something moves you that is not breath. You are dead, and you walk.")
                        .withStyle(ChatFormatting.DARK_GREEN));
                ctx.message(Component.literal(ghost.getName().getString()
                        + " rises as a zombie."));
            }
        }
        return SpellResult.SUCCESS;
    }

    /** Raise a fresh body of the dead and give it back the property it wore. */
    private static LivingEntity raisePerson(ServerLevel level, RemainsComponent death,
            BlockPos pos, List<ItemStack> carried) {
        // Works on a copy, so the stored NPC tag is left as it was.
        CompoundTag npcData = death.npc().copy();
        Entity entity = EntityType.create(npcData, level).orElse(null);
        // An unknown type or a non-living entity yields null, and the caller then drops the items.
        if (!(entity instanceof LivingEntity person)) {
            return null;
        }
        // Two entities can't share a UUID: if the saved one is still in the world, take a new one.
        if (level.getEntity(person.getUUID()) != null) {
            person.setUUID(UUID.randomUUID());
        }
        // Clear the death markers the saved entity carried.
        person.getPersistentData().remove("waywardcraft:died_headless");
        person.getPersistentData().remove("waywardcraft:death_record");
        // Centred on the block with a random yaw between 0 and 360 and level pitch.
        person.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0);
        person.setHealth(person.getMaxHealth());
        level.addFreshEntity(person);
        // Their property comes back with them: worn gear into its slot, carried kit into theirs.
        for (ItemStack stack : carried) {
            // Each item goes to its natural slot if that slot is empty, then to a HumanEntity's
            // kit if there is room, and is dropped otherwise. With two helmets, the first is worn
            // and the second goes to the kit or the ground.
            EquipmentSlot slot = person.getEquipmentSlotForItem(stack);
            if (person.getItemBySlot(slot).isEmpty()) {
                person.setItemSlot(slot, stack);
            } else if (person instanceof HumanEntity human && human.kit.canAddItem(stack)) {
                human.kit.addItem(stack);
            } else {
                Block.popResource(level, pos, stack);
            }
        }
        return person;
    }

    /**
     * Does nothing for a player without MAX_SOUL. Removing first means repeated calls with true
     * still leave one −1000 modifier, and false lifts it.
     */
    public static void applySoulless(ServerPlayer player, boolean soulless) {
        AttributeInstance instance = player.getAttribute(SupernaturalAttributes.MAX_SOUL);
        if (instance == null) {
            return;
        }
        instance.removeModifier(SOULLESS_MOD);
        if (soulless) {
            instance.addPermanentModifier(new AttributeModifier(
                    SOULLESS_MOD, -1000.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
