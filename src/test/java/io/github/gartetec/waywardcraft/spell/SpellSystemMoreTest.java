/*
 * Checks what keeps running after certain casts, by casting through the command and then advancing
 * the server with "tick". It covers an angel's revealed true form and its grace drain, the limits
 * on an astral projection, the protective charm's filter on damage, and servants that attack
 * whatever their master hits. The angel cases first possess an NPC through the same possession
 * ability action a client sends. Restore ends projection, possession and the reveal before
 * resetting race, energy, effects, health, position and cooldowns, so none of these carries into
 * the next test.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the spell systems keep doing after a cast: true forms, projection rules, the charm's shield, servants' rally. */
class SpellSystemMoreTest {
    static final Start S = Start.boot("--op");
    /**
     * The id of the possession ability, sent in angelInAVessel's action payload.
     */
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // Projection and possession are ended and the form veiled before anything else is reset.
        // The 20 ticks that follow let the per-tick systems run with the player human again before
        // energy, effects and health are restored.
        if (AstralProjection.isProjecting(p)) AstralProjection.endProjection(p, true);
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        SpellSystem.veil(p);
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        S.run("tick 20");
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        p.moveTo(0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    static Mob npcAt(double z, float yRot) {
        Mob mob = WaywardEntities.HUMAN.get().create(S.player().serverLevel());
        // No AI, so the NPC stays where it was placed.
        mob.setNoAi(true);
        // With the player at z 0.5 facing positive z, yaw 180 turns an NPC ahead toward the
        // player, and yaw 0 turns an NPC behind toward the player's back.
        mob.moveTo(0.5, 64, z, yRot, 0);
        S.player().serverLevel().addFreshEntity(mob);
        return mob;
    }

    /** The player becomes an angel (a Rit Zien: a plain angel may roll into one) and takes the body of an NPC ahead with its possession power. */
    static void angelInAVessel() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.RIT_ZIEN.get(), false);
        GraceAPI.getGraceFrom(p).setGrace(GraceAPI.getMaxGrace(p));
        // The vessel stands at z 2.5, in front of the player, and grace is already full when the
        // possession action is sent.
        npcAt(2.5, 180);
        // The payload carries the possession id and zeros. The assertion right after it requires
        // the possession to be in place by the time the call returns.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        assertTrue(PossessionAPI.isPossessing(p));
        S.take();
    }

    @Test
    void aRevealedAngelBlazesForGraceUntilVeiled() {
        ServerPlayer p = S.player();
        angelInAVessel();
        Mob onlooker = npcAt(5.5, 180);                        // looking the angel in the eye
        S.run("tick 1");                                       // its grace bonuses settle first
        // Armor and flight are read after the settle tick. They are the baseline the reveal adds
        // to and the veil must return to.
        double armor = p.getAttributeValue(Attributes.ARMOR);
        boolean flew = p.getAbilities().mayfly;
        assertEquals(List.of("You let your true form show."), S.run("/waywardcraft spell astral_projection"));
        assertTrue(AstralAPI.isRevealed(p));
        double grace = GraceAPI.getGrace(p);
        p.setHealth(10);
        // Over these 20 ticks the reveal drains 1 grace, heals, adds 8 armor, grants flight,
        // places a light block at the eyes, and blinds and burns the onlooker who faces the angel.
        S.run("tick 20");
        assertEquals(grace - 1, GraceAPI.getGrace(p), 0.01);
        assertTrue(p.getHealth() > 10);
        assertEquals(armor + 8, p.getAttributeValue(Attributes.ARMOR), 0.01);
        assertTrue(p.getAbilities().mayfly);
        // The eye block is kept so the very same position can be checked for the light after
        // veiling.
        BlockPos eyes = BlockPos.containing(p.getEyePosition());
        assertTrue(p.serverLevel().getBlockState(eyes).is(Blocks.LIGHT));
        assertTrue(onlooker.hasEffect(MobEffects.BLINDNESS));
        assertTrue(onlooker.getRemainingFireTicks() > 0);

        // Cooldown cleared so the second cast, which veils instead of revealing, is not refused.
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.ASTRAL_PROJECTION.get(), 0);
        assertEquals(List.of("You veil your true form again."), S.run("/waywardcraft spell astral_projection"));
        S.run("tick 20");
        assertEquals(armor, p.getAttributeValue(Attributes.ARMOR), 0.01);
        assertEquals(flew, p.getAbilities().mayfly);
        assertFalse(p.serverLevel().getBlockState(eyes).is(Blocks.LIGHT));
    }

    @Test
    void aRevealWithoutGraceGuttersAndABodilessAngelCannotReveal() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.RIT_ZIEN.get(), false);
        // A Rit Zien that possesses no body is refused the reveal.
        assertEquals(List.of("You have no body to show your true form through."), S.run("/waywardcraft spell astral_projection"));
        angelInAVessel();
        S.run("/waywardcraft spell astral_projection");
        // 0.5 grace is less than the 1 that a reveal drains over 20 ticks, so the light gutters
        // and the form is hidden again.
        GraceAPI.getGraceFrom(p).setGrace(0.5);
        assertTrue(S.run("tick 20").contains("Your grace gutters; the light fades."));
        assertFalse(AstralAPI.isRevealed(p));
    }

    @Test
    void aProjectionCannotAttackBreakOrBeHurtByMundaneThings() {
        ServerPlayer p = S.player();
        Mob npc = npcAt(2.5, 180);
        // Cast by a human, the same spell projects the player rather than revealing anything.
        S.run("/waywardcraft spell astral_projection");
        assertTrue(AstralProjection.isProjecting(p));
        // While projecting, the player's attack, the player's block breaking and a mob's blow all
        // do nothing, but fire still deals its 4.
        p.attack(npc);
        assertEquals(npc.getMaxHealth(), npc.getHealth(), 0.01);
        assertFalse(p.gameMode.destroyBlock(new BlockPos(0, 63, 0)));
        assertTrue(p.serverLevel().getBlockState(new BlockPos(0, 63, 0)).is(Blocks.STONE));
        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(npc), 4);
        assertEquals(health, p.getHealth(), 0.01);
        p.hurt(p.damageSources().onFire(), 4);                 // fire is not mundane
        assertEquals(health - 4, p.getHealth(), 0.01);
    }

    @Test
    void aProtectiveCharmStopsMundaneHarmOnly() {
        ServerPlayer p = S.player();
        Mob npc = npcAt(-2.5, 0);                              // behind: the charm goes on the caster
        S.run("/waywardcraft spell protective_charm");
        // The mob's blow is absorbed and fire is not. invulnerableTime is reset so the fire hit's
        // hurt cooldown does not decide the last blow, and genericKill then passes the charm for 4
        // more, leaving health 8 below max.
        p.hurt(p.damageSources().mobAttack(npc), 4);
        assertEquals(p.getMaxHealth(), p.getHealth(), 0.01);
        p.hurt(p.damageSources().onFire(), 4);
        assertEquals(p.getMaxHealth() - 4, p.getHealth(), 0.01);
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().genericKill(), 4);            // what bypasses invulnerability bypasses the charm
        assertEquals(p.getMaxHealth() - 8, p.getHealth(), 0.01);
    }

    @Test
    void servantsFallOnWhomeverTheirMasterStrikesButNotOnEachOther() {
        ServerPlayer p = S.player();
        Mob servant = npcAt(3.5, 180);
        // The cooldown is cleared and the first servant moved to the side, so the second cast
        // binds the new NPC at z 3.5 rather than the first servant.
        S.run("/waywardcraft spell servitude");
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.SERVITUDE.get(), 0);
        servant.moveTo(3.5, 64, 0.5);
        Mob fellow = npcAt(3.5, 180);
        S.run("/waywardcraft spell servitude");
        assertEquals(p.getUUID(), ServitudeSystem.masterOf(fellow));
        // When the master strikes one of its own servants, no other servant turns on it.
        fellow.hurt(p.damageSources().playerAttack(p), 1);
        assertNull(servant.getTarget());
        Mob victim = npcAt(-3.5, 0);
        // When the master strikes an outsider, placed behind the player, both servants take it as
        // their target.
        victim.hurt(p.damageSources().playerAttack(p), 1);
        assertSame(victim, servant.getTarget());
        assertSame(victim, fellow.getTarget());
    }

    @Test
    void anImmuneBodyShrugsOffMindAndBodyTricksOnly() {
        Mob npc = npcAt(3.5, 180);
        npc.setCustomName(net.minecraft.network.chat.Component.literal("Sam"));
        npc.getPersistentData().putBoolean("waywardcraft:immunity", true);   // a special child's immunity
        // For an immune NPC, sedation and servitude are refused by name, leave no effect or master
        // and take no energy. Pyrokinesis still sets the NPC on fire.
        assertTrue(S.run("/waywardcraft spell sedation").contains("Sam doesn't so much as sway."));
        assertFalse(npc.hasEffect(io.github.gartetec.waywardcraft.registry.WaywardEffects.SEDATED));
        assertTrue(S.run("/waywardcraft spell servitude").contains("Sam doesn't so much as sway."));
        assertNull(ServitudeSystem.masterOf(npc));
        assertEquals(100, EnergyAPI.getEnergy(S.player()), 0.01);
        S.run("/waywardcraft spell pyrokinesis");                          // no trick of the mind: it burns
        assertTrue(npc.getRemainingFireTicks() > 0);
    }
}
