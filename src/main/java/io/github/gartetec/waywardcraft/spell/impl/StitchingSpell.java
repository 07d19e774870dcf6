package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyHealth;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Body-part surgery. Hold an arm, leg or torso (or remains without a head) and cast to sew it onto
 * the target: the caster's... rather the target's own flesh regrows, anyone else's is grafted. Cast
 * crouching to cut off the part you are aiming at instead. Cast empty-handed at one of your own
 * constructs to trade the aimed arm or leg with it. Foreign flesh turns a human into a Frankenstein.
 */
public class StitchingSpell extends Spell {

  public StitchingSpell() {
    super(new Spell.Properties()
        .category(SpellCategory.HEALING)
        .alignment(SpellAlignment.NEGATIVE)
        .level(4)
        .tags(SpellTags.WITCHCRAFT)
        .targeting(SpellTargeting.LOOK_ENTITY_OR_SELF)
        .range(4.0)
        .cooldown(100)
        .costs(new EnergyCost(30)));
  }

  /** The hand holding the parts, each part with its source, and whether they come as a whole body. */
  private record Held(InteractionHand hand, java.util.Map<BodyPart, LimbSource> parts, boolean body) {}

  /** The first usable part in hand, off hand before main: a single limb item other than a skull, or remains with a torso but no head. */
  @Nullable
  private static Held held(LivingEntity caster) {
    // The off hand is checked first, so a part there wins over one in the main hand.
    for (InteractionHand hand : new InteractionHand[] {InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND}) {
      ItemStack stack = caster.getItemInHand(hand);
      LimbComponent limb = LimbItem.limb(stack);
      // A skull carries a limb component too, but it is never sewn on.
      if (limb != null && limb.part().isLimb() && !stack.is(WaywardItems.SKULL.get())) {
        java.util.Map<BodyPart, LimbSource> one = new java.util.EnumMap<>(BodyPart.class);
        one.put(limb.part(), limb.source());
        return new Held(hand, one, false);
      }
      // Remains with a torso but no head: every limb they still have comes along.
      if (stack.is(WaywardItems.REMAINS_ITEM.get())) {
        io.github.gartetec.waywardcraft.races.ghost.RemainsBody body = io.github.gartetec.waywardcraft.flesh.FleshItems.bodyOf(
            io.github.gartetec.waywardcraft.flesh.FleshItems.arrangement(stack));
        // Remains count only with a torso and no head. Otherwise the main hand is checked next.
        if (body.has(BodyPart.TORSO) && !body.has(BodyPart.HEAD)) {
          java.util.Map<BodyPart, LimbSource> all = new java.util.EnumMap<>(BodyPart.class);
          for (BodyPart p : BodyPart.LIMBS) if (body.has(p)) all.put(p, body.get(p));
          return new Held(hand, all, true);
        }
      }
    }
    return null;
  }

  /** null if the aimed part on target may be severed by you now; else the reason it won't. */
  @Nullable
  private static String cutRefusal(LivingEntity caster, LivingEntity target) {
    // The checks run in order, so the first reason that applies is the one shown.
    BodyPart part = AimSystem.aim(caster);
    if (part == null || !part.isLimb()) return "Aim at the part to cut off first (the aim key), then speak it crouching.";
    if (!BodyParts.canLoseLimb(target, part)) return "That won't come off.";
    if (BodyParts.removed(target, part)) return "There's nothing there to cut.";
    if (target instanceof ConstructEntity c && c.master() != null && !c.master().equals(caster.getUUID()))
      return "It answers to someone else.";
    // Cutting yourself needs no sedation, but another player must be sedated.
    if (target instanceof net.minecraft.world.entity.player.Player
        && target != caster && !target.hasEffect(WaywardEffects.SEDATED))
      return "They won't hold still for it. Sedate them first.";
    // A torso can come off someone else only after every breakable, removable limb is gone. This
    // is the same test as limbless(). Cutting your own torso skips it.
    if (part == BodyPart.TORSO && target != caster) {
      for (BodyPart limb : BodyPart.LIMBS) {
        if (limb.breaks() && BodyParts.canLoseLimb(target, limb) && !BodyParts.removed(target, limb))
          return "Cut their arms and legs off first.";
      }
    }
    return null;
  }

  @Override
  @Nullable
  public Component canCast(SpellCastContext ctx) {
    // LOOK_ENTITY_OR_SELF may give no target, and then the caster is the target.
    LivingEntity target = ctx.target() == null ? ctx.caster() : ctx.target();
    // Crouching is checked before the held item, so a crouching caster cuts even while holding a
    // part.
    if (ctx.caster().isShiftKeyDown()) {
      String why = cutRefusal(ctx.caster(), target);
      return why == null ? null : Component.literal(why);
    }
    Held held = held(ctx.caster());
    // Empty-handed: trading with your own construct takes the aim on your own part, not a held one.
    if (held == null && target instanceof ConstructEntity c) {
      String why = swapRefusal(ctx.caster(), c);
      return why == null ? null : Component.literal(why);
    }
    if (held == null) return Component.literal("Hold the arm, leg or torso you mean to sew on (or a body without its head).");
    if (held.body() && !BodyParts.removed(target, BodyPart.TORSO)) return Component.literal("That body still has its own. Only a head takes a whole body.");
    String why = refusal(ctx.caster(), target);
    return why == null ? null : Component.literal(why);
  }

  /** null if stitching the held limb onto target is allowed now; else the reason it won't be. */
  @Nullable
  private static String refusal(LivingEntity caster, LivingEntity target) {
    // For a construct, ownership is the only test. An ownerless construct accepts any part, and
    // spirit, sedation and race checks do not apply.
    if (target instanceof ConstructEntity c) {
      return c.master() != null && !c.master().equals(caster.getUUID()) ? "It answers to someone else." : null;
    }
    if (BodyParts.isSpirit(target)) return "That body can't take a limb.";
    if (!BodyParts.canLoseLimbs(target)) return "That body can't take a limb.";
    if (target instanceof net.minecraft.world.entity.player.Player
        && target != caster && !target.hasEffect(WaywardEffects.SEDATED))
      return "They won't hold still for it. Sedate them first.";
    // Non-human races other than Frankenstein reject the stitch; a target without a race accepts it.
    SupernaturalRace race = RaceAPI.getRaceFrom(target).getRace()
        .map(SupernaturalRaceInstance::getRace).orElse(null);
    if (race != null && !RaceUtil.isHumanSpecies(race) && race != WaywardRaces.FRANKENSTEIN.get())
      return "The flesh rejects someone else's.";
    return null;
  }

  @Override
  public SpellResult cast(SpellCastContext ctx) {
    LivingEntity caster = ctx.caster();
    LivingEntity target = ctx.target() == null ? caster : ctx.target();

    // Sneak-cast: cut off the aimed part instead of sewing one on.
    if (caster.isShiftKeyDown()) {
      // The canCast refusals are checked again here, so cast never severs what canCast would
      // refuse.
      if (cutRefusal(caster, target) != null) return SpellResult.FAILED;
      BodyPart part = AimSystem.aim(caster);
      // This is decided before severing, from the body as it was when aimed at.
      boolean wholeBody = part == BodyPart.TORSO && !limbless(target);
      BodyParts.sever(target, part);
      // Every cut costs 2 health (one heart) of generic damage.
      target.hurt(target.damageSources().generic(), 2f);
      effects(target, false);
      ctx.message(Component.literal(wholeBody
              ? (target == caster ? "You cut your body away from your head." : "You cut " + target.getName().getString() + "'s body away from their head.")
              : (target == caster ? "You cut your own " + part.lowerName() + " off." : "You cut off " + target.getName().getString() + "'s " + part.lowerName() + "."))
          .withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
      // The aim is cleared after every success, so the next cut or trade needs a fresh aim.
      AimSystem.clearAim(caster);
      return SpellResult.SUCCESS;
    }

    // Trade with your own construct: hold no part, aim your own arm or leg, cast at it.
    Held held = held(caster);
    if (held == null && target instanceof ConstructEntity c) {
      if (swapRefusal(caster, c) != null) return SpellResult.FAILED;
      BodyPart part = AimSystem.aim(caster);
      swap(caster, c, part);
      effects(caster, true);
      effects(c, true);
      ctx.message(Component.literal("You trade your " + part.lowerName() + " with " + c.getName().getString() + ".")
          .withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
      AimSystem.clearAim(caster);
      return SpellResult.SUCCESS;
    }
    // The refusal is rechecked here as well, for the same reason as the cut path.
    if (held == null || refusal(caster, target) != null) return SpellResult.FAILED;

    // A whole body only goes onto a target whose torso is gone.
    if (held.body() && !BodyParts.removed(target, BodyPart.TORSO)) return SpellResult.FAILED;

    // Each held part takes its slot: a part still attached comes off first and drops as a limb item;
    // the target's own flesh regrows, anyone else's is grafted.
    LimbSource own = LimbSource.of(target);
    boolean foreign = false;
    for (java.util.Map.Entry<BodyPart, LimbSource> e : held.parts().entrySet()) {
      BodyPart part = e.getKey();
      // Body health is read again for each part because earlier passes change it. A null value is
      // treated as every part still attached.
      BodyHealth h = BodyParts.peek(target);
      // A whole body only fills in the parts the target is missing.
      if (held.body() && h != null && !h.removed(part)) continue;
      if (h == null || !h.removed(part)) {
        // The dropped limb keeps its graft source if it had one, otherwise it is marked as the
        // target's own.
        LimbSource old = h != null && h.graft(part) != null ? h.graft(part) : own;
        BodyParts.removeLimb(target, part);
        // The drop appears 0.8 blocks above the feet, and only on the server.
        if (target.level() instanceof ServerLevel level) {
          net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(
              level, target.getX(), target.getY() + 0.8, target.getZ(), LimbItem.of(part, old));
          drop.setDefaultPickUpDelay();
          level.addFreshEntity(drop);
        }
        // Each replaced part costs 2 health. A whole body only fills missing slots, so it deals
        // none.
        target.hurt(target.damageSources().generic(), 2f);
      }
      // The target's own flesh regrows rather than being grafted, and it never counts as foreign.
      if (e.getValue().sameAs(own)) BodyParts.regrow(target, part);
      else {
        BodyParts.graft(target, part, e.getValue());
        foreign = true;
      }
    }

    ItemStack stack = caster.getItemInHand(held.hand());
    // Only one item is used up, even for a whole body held as one remains item. Creative players
    // keep it, and non-player casters always use it up.
    if (!(caster instanceof Player p) || !p.getAbilities().instabuild) stack.shrink(1);

    // Foreign flesh turns a human (or raceless) target into a Frankenstein; constructs stay as they are.
    SupernaturalRace race = RaceAPI.getRaceFrom(target).getRace()
        .map(SupernaturalRaceInstance::getRace).orElse(null);
    // Constructs and existing Frankensteins are left alone. Any other non-human has already been
    // refused.
    if (foreign && !(target instanceof ConstructEntity)
        && (race == null || RaceUtil.isHumanSpecies(race)) && race != WaywardRaces.FRANKENSTEIN.get()) {
      RaceAPI.getRaceFrom(target).setRace(WaywardRaces.FRANKENSTEIN.get(), false);
      if (target instanceof net.minecraft.server.level.ServerPlayer sp)
        sp.sendSystemMessage(Component.literal("It takes. It moves when you tell it to. You are something stitched together now.")
            .withStyle(net.minecraft.ChatFormatting.DARK_GREEN, net.minecraft.ChatFormatting.ITALIC));
    }

    effects(target, true);
    String what;
    if (held.body()) {
      what = "a body";
    } else {
      // A single-part Held has exactly one entry, so next() cannot fail. An empty source name
      // reads "the arm" instead of "'s arm".
      java.util.Map.Entry<BodyPart, LimbSource> e = held.parts().entrySet().iterator().next();
      String from = e.getValue().name();
      what = (from.isEmpty() ? "the" : from + "'s") + " " + e.getKey().lowerName();
    }
    ctx.message(Component.literal("You sew " + what + " on" + (target == caster ? "." : " to " + target.getName().getString() + "."))
        .withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
    AimSystem.clearAim(caster);
    return SpellResult.SUCCESS;
  }

  /** null if the aimed arm or leg may be traded with your construct now; else the reason it won't.
   *  Both sides must still have the part, and a foreign part must be acceptable to the caster. */
  @Nullable
  private static String swapRefusal(LivingEntity caster, ConstructEntity c) {
    if (c.master() == null || !c.master().equals(caster.getUUID())) return "It answers to someone else.";
    BodyPart part = AimSystem.aim(caster);
    if (part == null || (!part.isArm() && !part.isLeg()))
      return "Aim at the arm or leg to trade (the aim key), or hold a part to sew on.";
    if (!BodyParts.canLoseLimb(caster, part) || BodyParts.isSpirit(caster))
      return "Yours won't come off.";
    // Both sides need the part to trade it.
    if (BodyParts.removed(caster, part)) return "You have no " + part.lowerName() + " to give.";
    if (BodyParts.removed(c, part)) return "It has no " + part.lowerName() + " to give.";
    LimbSource its = graftOrOwn(c, part);
    // Taking a foreign part onto yourself meets the same refusal as sewing one on.
    if (!its.sameAs(LimbSource.of(caster))) {
      String why = refusal(caster, caster);
      if (why != null) return why;
    }
    return null;
  }

  /** The source of the part: its graft if it has one, else the entity's own. */
  private static LimbSource graftOrOwn(LivingEntity e, BodyPart part) {
    BodyHealth h = BodyParts.peek(e);
    return h != null && h.graft(part) != null ? h.graft(part) : LimbSource.of(e);
  }

  /** Exchanges the part between caster and construct. A part that is the caster's own regrows;
   *  a foreign one is grafted and turns a human (or raceless) caster into a Frankenstein. */
  private static void swap(LivingEntity caster, ConstructEntity c, BodyPart part) {
    // Both sources are read before either part is removed, so each side gets what the other had.
    LimbSource mine = graftOrOwn(caster, part);
    LimbSource its = graftOrOwn(c, part);
    // Clear both parts before putting the traded ones on.
    LimbSource own = LimbSource.of(caster);
    BodyParts.removeLimb(caster, part);
    BodyParts.removeLimb(c, part);
    // Getting back your own flesh regrows it and leaves your race unchanged.
    if (its.sameAs(own)) BodyParts.regrow(caster, part);
    else {
      BodyParts.graft(caster, part, its);
      SupernaturalRace race = RaceAPI.getRaceFrom(caster).getRace()
          .map(SupernaturalRaceInstance::getRace).orElse(null);
      if ((race == null || RaceUtil.isHumanSpecies(race)) && race != WaywardRaces.FRANKENSTEIN.get()) {
        RaceAPI.getRaceFrom(caster).setRace(WaywardRaces.FRANKENSTEIN.get(), false);
        if (caster instanceof net.minecraft.server.level.ServerPlayer sp)
          sp.sendSystemMessage(Component.literal("It takes. It moves when you tell it to. You are something stitched together now.")
              .withStyle(net.minecraft.ChatFormatting.DARK_GREEN, net.minecraft.ChatFormatting.ITALIC));
      }
    }
    // The construct always takes the caster's part as a graft. It has no regrow path.
    BodyParts.graft(c, part, mine);
  }

  /** True when no breakable, removable limb is still attached to the body. */
  private static boolean limbless(LivingEntity target) {
    // This is the same condition cutRefusal uses before allowing a torso cut.
    for (BodyPart limb : BodyPart.LIMBS)
      if (limb.breaks() && BodyParts.canLoseLimb(target, limb) && !BodyParts.removed(target, limb)) return false;
    return true;
  }

  private static void effects(LivingEntity target, boolean sewn) {
    if (target.level() instanceof ServerLevel level) {
      // Six particles spread 0.3 by 0.4 by 0.3 around chest height, on the server only.
      level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + 1.0, target.getZ(),
          6, 0.30, 0.40, 0.30, 0.05);
      // Sewing plays the slime place sound, and cutting plays the break sound.
      level.playSound(null, target.blockPosition(),
          sewn ? SoundEvents.SLIME_BLOCK_PLACE : SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.9f, 0.6f);
    }
  }
}
