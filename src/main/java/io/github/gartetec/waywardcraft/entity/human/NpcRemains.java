package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.waywardcraft.entity.VengefulGhosts;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.races.ghost.RemainsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * A Human's remains: the death record kept on the NPC, the belongings stripped at death, and what
 * the body becomes — a placed body block when a vengeful ghost rises, otherwise a remains item.
 */
public final class NpcRemains {
    /** Holds the one death record per NPC. */
    private static final String RECORD = "waywardcraft:death_record";
    /** Read at death to decide what the body becomes. */
    public static final String HEADLESS = "waywardcraft:died_headless";

    private NpcRemains() {}

    /**
     * Writes (once) the death record — full as-alive serialization — onto the NPC's persistent
     * data, and returns it.
     */
    public static RemainsComponent record(HumanEntity person) {
        CompoundTag data = person.getPersistentData();
        // Written once: later calls return the stored record, keeping its random id. A stored tag
        // that fails to parse is replaced by a fresh one.
        if (data.contains(RECORD)) {
            RemainsComponent c = RemainsComponent.CODEC.parse(NbtOps.INSTANCE,
                    data.getCompound(RECORD)).result().orElse(null);
            if (c != null) return c;
        }
        CompoundTag self = new CompoundTag();
        // saveWithoutId leaves out the type id, so it is added below to rebuild the same type.
        person.saveWithoutId(self);
        self.putString("id", EntityType.getKey(person.getType()).toString());
        // Gear rides along as items and the transients would warp the copy — only core state goes in.
        for (String key : new String[]{"ArmorItems", "HandItems", "HunterKit", "Pos", "Motion",
                "Rotation", "DeathTime", "HurtTime", "Fire", "FallDistance", "HurtByTimestamp",
                "ActiveEffects"}) {
            self.remove(key);
        }
        // Alive in the record: a fully healed copy.
        self.putFloat("Health", person.getMaxHealth());
        // Strips the record from the copy's own persistent data under both keys so it never nests
        // itself; an absent compound makes this a no-op.
        self.getCompound("ForgeData").remove(RECORD);
        self.getCompound("NeoForgeData").remove(RECORD);
        RemainsComponent c = new RemainsComponent(person.getUUID(), UUID.randomUUID().toString(), self);
        // If encoding fails nothing is stored, and the next call builds a new record with a new
        // random id.
        RemainsComponent.CODEC.encodeStart(NbtOps.INSTANCE, c).result()
                .ifPresent(t -> data.put(RECORD, t));
        return c;
    }

    /** Empties the NPC's gear and belongings and returns everything they carried. */
    public static List<ItemStack> strip(HumanEntity person) {
        List<ItemStack> carried = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = person.getItemBySlot(slot);
            if (!s.isEmpty()) {
                // Equipment is copied before its slot is emptied; pack stacks are taken out
                // directly below.
                carried.add(s.copy());
                person.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < person.kit.getContainerSize(); i++) {
            ItemStack s = person.kit.removeItemNoUpdate(i);
            if (!s.isEmpty()) carried.add(s);
        }
        return carried;
    }

    /**
     * Handles a Human's death: strips their belongings; if a vengeful ghost rises, the body is
     * placed as a block holding them (leftovers pop out), otherwise a remains item carrying them is
     * dropped.
     */
    public static void onDeath(HumanEntity person, DamageSource source) {
        List<ItemStack> carried = strip(person);
        // Belongings are stripped first so the same list goes to the ghost hook and then into the
        // body block or remains item.
        boolean ghost = VengefulGhosts.onDeath(person, source, carried) != null;
        boolean headless = person.getPersistentData().getBoolean(HEADLESS);
        RemainsBody body = RemainsBody.of(person, headless);
        // Headless dead get no death record.
        RemainsComponent death = headless ? null : record(person);

        // If the ghost rose but placement fails or the block entity isn't flesh, this falls
        // through to dropping the remains item with everything carried.
        if (ghost && person.level() instanceof ServerLevel level) {
            BlockPos at = RemainsHelper.placeBody(
                    level, person.blockPosition(), person.getDirection(), false, death, body, false);
            if (at != null && level.getBlockEntity(at) instanceof FleshBlockEntity be) {
                // Belongings that don't fit in the block pop out at its position.
                for (ItemStack left : be.addBelongings(carried)) {
                    Block.popResource(level, at, left);
                }
                return;
            }
        }

        // The dropped remains always lie facing north.
        person.spawnAtLocation(FleshItems.remains(FleshLayout.lying(
                body, Direction.NORTH, death, false), carried));
    }
}
