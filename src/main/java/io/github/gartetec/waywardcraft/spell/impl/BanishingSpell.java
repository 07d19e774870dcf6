/*
 * Throws every living creature of one Kind near the caster 500 to 999 blocks away. The Kind given
 * to the constructor fixes four things: the extra spell tag, the predicate that picks targets, the
 * noun in the caster's report and the line shown to thrown players. cast gathers living entities
 * in the caster's bounding box grown by RADIUS and ends possession for any player among them. It
 * then plays a death effect, picks a random destination and lands each creature at
 * SafeLanding.top. Players are teleported with their facing kept and are told why; other entities
 * get a plain teleport. The result is always SUCCESS.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.HealthCost;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Banishing rites that hurl every creature of one kind within 32 blocks 500–1000 blocks away
 *  (BANISHING 6), paid in health. One class, two kinds: demons (Enochian) and fairies (Latin). */
public class BanishingSpell extends Spell {

    /**
     * Applied with inflate, so the search area is a box reaching 32 blocks past the caster's box
     * on each axis; its corners lie farther than 32 blocks away.
     */
    private static final double RADIUS = 32.0;

    /** Which creatures the rite reaches: who answers it, the tag it carries, and how it reads
     *  in chat when the throw lands. */
    public enum Kind {
        /** Anything of a demon race. */
        DEMON("demon", SpellTags.ENOCHIAN, e -> RaceUtil.isDemonRace(e), "Enochian fire throws you out of this world's air!"),
        /** Monsters whose kind is a fairy kind. */
        FAIRY("fairy", SpellTags.LATIN,
                e -> MonsterUtil.monsterRace(e) != null && MonsterUtil.monsterRace(e).getKind().fairy(),
                "Iron and salt in the old words: you are cast out of the glade!");

        /**
         * noun is put into the caster's report, for example "Banished 3 demon(s)."
         */
        private final String noun;
        /**
         * tag is added to the spell's tags next to SIGIL and NEUTRAL in the constructor.
         */
        private final ResourceLocation tag;
        /**
         * who is the only target filter besides "not the caster" and "alive".
         */
        private final Predicate<LivingEntity> who;
        /**
         * felt is sent only to thrown players; other creatures get no message.
         */
        private final String felt;

        Kind(String noun, ResourceLocation tag,
                Predicate<LivingEntity> who, String felt) {
            this.noun = noun;
            this.tag = tag;
            this.who = who;
            this.felt = felt;
        }
    }

    /**
     * Fixed for each instance, so demons and fairies need separate BanishingSpell objects.
     */
    private final Kind kind;

    public BanishingSpell(Kind kind) {
        super(new Spell.Properties()
                .category(SpellCategory.BANISHING).alignment(SpellAlignment.NEGATIVE).level(6)
                .tags(SpellTags.SIGIL, SpellTags.NEUTRAL, kind.tag)
                .targeting(SpellTargeting.NONE)
                .cooldown(400)
                .costs(new HealthCost(4f)));
        this.kind = kind;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        var caster = ctx.caster();
        ServerLevel level = ctx.level();

        int banished = 0;
        // The filter runs inside getEntitiesOfClass, so the caster and dead entities never reach
        // the loop body.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(RADIUS),
                o -> o != caster && o.isAlive() && kind.who.test(o))) {
            // For player targets, possession is ended before the effect and teleport.
            if (e instanceof ServerPlayer p && PossessionAPI.isPossessing(p)) {
                PossessionAPI.stopPossessing(p, false);
            }
            // Demons get the demon death effect; any other kind, fairies included, gets the angel
            // one.
            S2CPlayFxPayload.sendToArea(level, e.position(),
                    kind == Kind.DEMON ? WaywardEffects.DEMON_DEATH : WaywardEffects.ANGEL_DEATH);

            // somewhere else entirely: 500–1000 blocks out at a random bearing, onto SafeLanding's top
            double angle = e.getRandom().nextDouble() * Math.PI * 2;
            // nextInt(500) yields 0 to 499, so dist spans 500 to 999 blocks.
            double dist = 500 + e.getRandom().nextInt(500);
            int x = (int) (e.getX() + Math.cos(angle) * dist);
            int z = (int) (e.getZ() + Math.sin(angle) * dist);
            // The height comes from SafeLanding.top at the destination column, with no minimum
            // height.
            int y = SafeLanding.top(level, x, z).getY();
            // Players use the teleportTo overload that takes a level and keeps rotation; other
            // entities use the coordinates-only overload in the same level.
            if (e instanceof ServerPlayer p) {
                p.teleportTo(level, x + 0.5, y, z + 0.5, p.getYRot(), p.getXRot());
                p.sendSystemMessage(Component.literal(kind.felt).withStyle(ChatFormatting.YELLOW));
            } else {
                e.teleportTo(x + 0.5, y, z + 0.5);
            }
            banished++;
        }
        // Two fairies found give "Banished 2 fairy(s)."
        ctx.message(Component.literal(banished == 0
                ? "The sigil flares, but no " + kind.noun + " was near."
                : "Banished " + banished + " " + kind.noun + "(s)."));
        return SpellResult.SUCCESS;
    }
}
