package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.supernaturalcore.material.MaterialAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.monster.Weakness;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * A hunter's gear and its choice rules: this class fills the kit and picks the best item for a
 * given quarry.
 */
public final class HunterKit {
    private HunterKit() {}

    /**
     * Fills the hunter's backpack with one of each weapon. If they already hold a ranged weapon it
     * stays in hand; otherwise the iron blade is wielded and a spare ranged weapon may be packed.
     */
    public static void equip(HumanEntity hunter, RandomSource random) {
        SimpleContainer kit = hunter.kit;
        // Cleared first so equipping again doesn't stack a second set of blades.
        kit.clearContent();
        kit.addItem(new ItemStack(WaywardItems.SILVER_SWORD.get()));
        kit.addItem(new ItemStack(Items.WOODEN_SWORD));
        kit.addItem(new ItemStack(Items.IRON_SWORD));
        kit.addItem(new ItemStack(Items.GOLDEN_SWORD));
        kit.addItem(new ItemStack(WaywardItems.BRASS_SWORD.get()));
        // A second IRON_SWORD, told apart from the plain one only by being enchanted; see
        // isFireSword.
        kit.addItem(fireSword(hunter));

        ItemStack hand = hunter.getMainHandItem();
        // A held ranged weapon stays and the plain iron sword remains packed.
        if (hand.getItem() instanceof ProjectileWeaponItem) return;

        // Not armed with a ranged weapon: wield the iron blade and maybe carry a spare ranged one.
        hunter.setItemSlot(EquipmentSlot.MAINHAND, take(kit, s -> s.is(Items.IRON_SWORD)));
        // 40% chance of a spare bow or crossbow, split evenly.
        if (random.nextFloat() < 0.4F) {
            kit.addItem(new ItemStack(random.nextBoolean() ? Items.BOW : Items.CROSSBOW));
        }
    }

    /** Iron sword with Fire Aspect, looked up through the enchantment registry. */
    private static ItemStack fireSword(HumanEntity hunter) {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // If the lookup finds nothing, the sword stays unenchanted and then counts as plain iron.
        hunter.level().registryAccess().lookup(Registries.ENCHANTMENT)
                .flatMap(l -> l.get(Enchantments.FIRE_ASPECT))
                .ifPresent(h -> sword.enchant(h, 1));
        return sword;
    }

    /** Each tick: if the hand doesn't hold the best weapon for the target, pull it from the pack. */
    public static void tick(HumanEntity hunter) {
        LivingEntity target = hunter.getTarget();
        if (target == null || !target.isAlive()) return;

        Predicate<ItemStack> want = choose(hunter, target);
        ItemStack hand = hunter.getMainHandItem();
        // Testing the hand first avoids a swap every tick once the right item is held.
        if (want.test(hand)) return; // already the best we carry for this quarry

        ItemStack pick = take(hunter.kit, want);
        if (pick.isEmpty()) return; // nothing of the right kind; keep what we have

        // The old item goes back in the pack so a later choice can pick it again.
        if (!hand.isEmpty()) hunter.kit.addItem(hand); // stow the old one
        hunter.setItemSlot(EquipmentSlot.MAINHAND, pick);
    }

    /** Item-selection rules for the current quarry: distance first, then the melee preference. */
    private static Predicate<ItemStack> choose(HumanEntity hunter, LivingEntity target) {
        // distanceTo is in blocks, not squared, so the threshold below is 9 blocks.
        double dist = hunter.distanceTo(target);
        // The main hand counts too, so a bow already held keeps ranged available.
        boolean hasRanged = has(hunter, s -> s.getItem() instanceof ProjectileWeaponItem);

        Predicate<ItemStack> melee = meleeFor(hunter, target);
        if (dist > 9.0 && hasRanged) {
            // Farther than 9 blocks: use a ranged weapon.
            return s -> s.getItem() instanceof ProjectileWeaponItem;
        }

        // In range (or no ranged option): use the preferred melee weapon if carried, else plain iron.
        if (has(hunter, melee)) return melee;
        // Plain iron only; if none is carried, take returns EMPTY and tick keeps the current item.
        return s -> s.is(Items.IRON_SWORD) && !isFireSword(s);
    }

    /**
     * Melee preference: an unknown monster kind gets plain iron; a known monster gets its weakness
     * (fire sword for fire, silver, brass or gold for those materials, else iron); an unstaked
     * zombie gets wood; everything else gets iron.
     */
    private static Predicate<ItemStack> meleeFor(HumanEntity hunter, LivingEntity target) {
        MonsterRace monster = MonsterUtil.monsterRace(target);
        // Kind knowledge is checked before any weakness, so an unknown kind gets plain iron
        // whatever it is weak to.
        if (monster != null && !hunter.knowsKind(monster.getKind())) {
            // The hunter doesn't know this monster's kind: fall back to plain iron.
            return s -> s.is(Items.IRON_SWORD) && !isFireSword(s);
        }
        if (monster != null) {
            // Fire weakness wins over a material weakness.
            if (Weakness.fire(monster.getKind())) {
                return HunterKit::isFireSword; // the fire-aspect blade
            }
            Material m = Weakness.material(monster.getKind());
            if (m == Material.SILVER) {
                return s -> s.is(WaywardItems.SILVER_SWORD.get());
            }
            if (m == Material.BRASS) {
                // Brass matches by material content, not one item, unlike the other cases.
                return s -> MaterialAPI.contains(s, Material.BRASS);
            }
            if (m == Material.GOLD) {
                return s -> s.is(Items.GOLDEN_SWORD);
            }
            return s -> s.is(Items.IRON_SWORD) && !isFireSword(s);
        }
        SupernaturalRace race = RaceAPI.getRaceFrom(target).getRace()
                .map(SupernaturalRaceInstance::getRace)
                .orElse(null);
        // A staked zombie falls through to plain iron.
        if (race == WaywardRaces.ZOMBIE.get() && !UndeadRace.isStaked(target)) {
            return s -> s.is(Items.WOODEN_SWORD);
        }
        return s -> s.is(Items.IRON_SWORD) && !isFireSword(s);
    }

    /** The enchanted blade specifically — unenchanted iron is {@code IRON_SWORD} without it. */
    private static boolean isFireSword(ItemStack s) {
        // Any enchantment on an iron sword counts, not only Fire Aspect.
        return s.is(Items.IRON_SWORD) && s.isEnchanted();
    }

    /** True if the main hand or the pack holds a matching stack. */
    private static boolean has(HumanEntity hunter, Predicate<ItemStack> p) {
        if (p.test(hunter.getMainHandItem())) return true;
        for (int i = 0; i < hunter.kit.getContainerSize(); i++) {
            if (p.test(hunter.kit.getItem(i))) return true;
        }
        return false;
    }

    /** Removes and returns the first matching stack from the pack, or EMPTY. */
    private static ItemStack take(SimpleContainer kit, Predicate<ItemStack> p) {
        for (int i = 0; i < kit.getContainerSize(); i++) {
            ItemStack s = kit.getItem(i);
            // First match in slot order wins; the slot is left empty.
            if (!s.isEmpty() && p.test(s)) return kit.removeItemNoUpdate(i);
        }
        return ItemStack.EMPTY;
    }
}
