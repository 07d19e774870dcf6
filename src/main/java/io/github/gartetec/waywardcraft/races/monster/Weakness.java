package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.supernaturalcore.material.MaterialAPI;
import io.github.gartetec.waywardcraft.combat.BodyPart;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import org.jetbrains.annotations.Nullable;

/**
 * One thing that hurts a given {@link MonsterKind}: a body part, a material,
 * a special kind of damage, or a combination of these.
 * <p>
 * A material only counts when it is on the damage itself, on the attacker's
 * main-hand item or on the arrow that hit. A body-part-only weakness needs no
 * material at all.
 */
public record Weakness(@Nullable BodyPart part, @Nullable Material material, Special special, String text) {

	public enum Special {
		NONE,
		FIRE,
		STARVING,
		ANGEL_BLADE,
		IRIDIUM,
		/** A hit from a werewolf's claws, as recognised by {@link MonsterSystem#isClawSource}. */
		CLAWS,
		/** Dead man's blood, vamptonite, fire or holy fire damage; only vampires use it. */
		LEGACY_POISON,
		RADIATION,
		POPPY
	}

	private static Weakness at(BodyPart part, String text) {
		return new Weakness(part, null, Special.NONE, text);
	}

	private static Weakness of(Material material, String text) {
		return new Weakness(null, material, Special.NONE, text);
	}

	private static Weakness both(BodyPart part, Material material, String text) {
		return new Weakness(part, material, Special.NONE, text);
	}

	private static Weakness special(Special s, String text) {
		return new Weakness(null, null, s, text);
	}

	/**
	 * The weaknesses of {@code kind}. An empty list means nothing in
	 * particular hurts it.
	 */
	public static List<Weakness> of(MonsterKind kind) {
		// The switch expression must cover every MonsterKind, so a new kind needs a case here.
		// List order matters: weakSpot and material return the first match, e.g. HEART for
		// WEREWOLF and IRON for CHANGELING.
		return switch (kind) {
			case VAMPIRE -> List.of(
					at(BodyPart.HEAD, "take the head"),
					special(Special.LEGACY_POISON, "dead man's blood, vamptonite or sacred fire"));
			case WEREWOLF -> List.of(
					both(BodyPart.HEART, Material.SILVER, "silver through the heart"),
					new Weakness(BodyPart.HEART, null, Special.IRIDIUM, "iridium through the heart"),
					special(Special.ANGEL_BLADE, "an angel blade"));
			case SHAPESHIFTER -> List.of(
					of(Material.SILVER, "silver"),
					special(Special.IRIDIUM, "iridium"),
					special(Special.CLAWS, "a werewolf's claws"),
					special(Special.ANGEL_BLADE, "an angel blade"));
			case SKINWALKER -> List.of(of(Material.SILVER, "silver"));
			case KITSUNE -> List.of(at(BodyPart.HEART, "destroy the heart"));
			case ARACHNE -> List.of(at(BodyPart.HEAD, "take the head"));
			case VETALA -> List.of(both(BodyPart.HEART, Material.SILVER, "silver through the heart"));
			case DJINN -> List.of(
					both(BodyPart.HEART, Material.SILVER, "silver through the heart"),
					at(BodyPart.HEAD, "take the head"));
			case AMAZON -> List.of();
			case RUGARU -> List.of(special(Special.FIRE, "fire"), special(Special.STARVING, "starve it"));
			case RAKSHASA -> List.of(of(Material.BRASS, "brass, anywhere"), at(BodyPart.HEAD, "take the head"));
			case BANSHEE -> List.of(of(Material.GOLD, "gold"));
			case CHANGELING -> List.of(
					of(Material.IRON, "cold iron"),
					of(Material.SILVER, "silver"),
					special(Special.FIRE, "fire"));
			case TINK -> List.of(
					of(Material.IRON, "cold iron"),
					of(Material.SILVER, "silver"),
					special(Special.RADIATION, "anything radioactive"));
			case WICKED_WITCH -> List.of(
					of(Material.IRON, "cold iron"),
					of(Material.SILVER, "silver"),
					special(Special.POPPY, "poppy extract"));
		};
	}

	/** The first body-part weak spot of this kind, or null if it has none. */
	@Nullable
	public static BodyPart weakSpot(MonsterKind kind) {
		// The result depends on list order; a kind with no part-bearing weakness gives null.
		for (Weakness w : of(kind)) {
			if (w.part() != null) {
				return w.part();
			}
		}
		return null;
	}

	/** The first material weakness of this kind, or null if it has none. */
	@Nullable
	public static Material material(MonsterKind kind) {
		for (Weakness w : of(kind)) {
			if (w.material() != null) {
				return w.material();
			}
		}
		return null;
	}

	/** Whether fire is among this kind's weaknesses. */
	public static boolean fire(MonsterKind kind) {
		return of(kind).stream().anyMatch(w -> w.special() == Special.FIRE);
	}

	/** A body-part-only weakness fires on zone alone. A combined material+zone weakness
	 * also needs a matching carried material and special source. */
	public boolean matches(LivingEntity victim, DamageSource source, BodyPart hit) {
		// A null part matches any hit zone; a declared part must equal the zone struck before
		// materials or specials are considered.
		if (this.part != null && this.part != hit) {
			return false;
		}
		// A weakness with only a body part fires on the zone alone. One with neither part,
		// material nor special never matches.
		if (this.material == null && this.special == Special.NONE) {
			return this.part != null;
		}
		// Past this point a declared part has already matched, so silver through the heart needs
		// both the heart hit and silver on the source.
		return carriedBy(victim, source);
	}

	/** True exactly when this weakness has declared attacker-carried requirements
	 * and {@code source} satisfies every declared requirement. */
	public boolean carriedBy(LivingEntity victim, DamageSource source) {
		// Zone-only weaknesses carry nothing, so bane ignores them wherever the hit lands.
		if (this.material == null && this.special == Special.NONE) {
			return false;
		}
		// When both a material and a special are declared, both must hold.
		if (this.material != null && !hasMaterial(source, this.material)) {
			return false;
		}
		return switch (this.special) {
			case NONE -> true;
			// Fire counts as fire-tagged damage, as on-fire ticks while the victim is still
			// burning, or as any hit from a Fire Aspect main-hand weapon whatever its damage type.
			case FIRE -> source.is(DamageTypeTags.IS_FIRE)
					|| victim.isOnFire() && source.is(DamageTypes.ON_FIRE)
					|| firesword(source);
			case STARVING -> source.is(DamageTypes.STARVE);
			case ANGEL_BLADE -> source.is(io.github.gartetec.waywardcraft.item.AngelBladeItem.ANGEL_BLADE_DAMAGE);
			case IRIDIUM -> source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.IRIDIUM);
			case CLAWS -> MonsterSystem.isClawSource(source);
			case LEGACY_POISON -> source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.VAMPTONITE)
					|| source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.DEAD_MAN_BLOOD)
					|| source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.FIRE)
					|| source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.HOLY_FIRE);
			// A radioactive material on the weapon or arrow is enough, even without radiation
			// damage.
			case RADIATION -> source.is(io.github.gartetec.waywardcraft.registry.WaywardDamage.RADIATION)
					|| hasMaterial(source, Material.RADIOACTIVE);
			case POPPY -> source.is(io.github.gartetec.waywardcraft.registry.WaywardDamage.POPPY);
		};
	}

	/** Whether {@code source} carries any of {@code kind}'s material or special weaknesses, regardless of where it hit. */
	public static boolean bane(MonsterKind kind, LivingEntity victim, DamageSource source) {
		for (Weakness w : of(kind)) {
			if (w.carriedBy(victim, source)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the damage type, the attacker's main-hand item or the arrow's
	 * item carries {@code material}. */
	public static boolean hasMaterial(DamageSource source, Material material) {
		// A damage type bound to the material matches whatever the direct entity is.
		if (material.damageType() != null && source.is(material.damageType())) {
			return true;
		}
		// A living direct attacker decides by its main-hand item alone, with no fallback to other
		// checks.
		if (source.getDirectEntity() instanceof LivingEntity attacker) {
			return MaterialAPI.contains(attacker.getMainHandItem(), material);
		}
		// For an arrow, the item stack it was fired from is checked.
		if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow) {
			return MaterialAPI.contains(arrow.getPickupItemStackOrigin(), material);
		}
		return false;
	}

	/** True when the direct attacker's main-hand weapon is enchanted with Fire Aspect. */
	private static boolean firesword(DamageSource source) {
		if (source.getDirectEntity() instanceof LivingEntity attacker) {
			ItemStack weapon = attacker.getMainHandItem();
			if (weapon.isEmpty()) {
				return false;
			}
			HolderLookup.RegistryLookup<Enchantment> registry = attacker.level().registryAccess()
					.lookup(Registries.ENCHANTMENT).orElse(null);
			// Without an enchantment registry the Fire Aspect check cannot run, so it counts as no
			// fire.
			if (registry == null) {
				return false;
			}
			return registry.get(Enchantments.FIRE_ASPECT)
					.map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, weapon) > 0)
					.orElse(false);
		}
		return false;
	}
}
