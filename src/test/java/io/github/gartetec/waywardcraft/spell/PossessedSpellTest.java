/*
 * Drives possession through the same ability-action packet a key press sends. While a body is
 * worn, it casts appearance magic; it also has an archangel enter a second player who must first
 * consent. `press` returns what the server said in answer to the press. `npcAhead` places a still
 * mob in the line of sight that the press looks along. `restore` ends any possession and discards
 * every non-player entity within 60 blocks, including bodies left behind. It then resets race,
 * energy, health, position and cooldowns.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Spells and wear while wearing another's body. */
class PossessedSpellTest {
    static final Start S = Start.boot("--op");
    /**
     * The ability id the possession key packet carries.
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
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.setHealth(p.getMaxHealth());
        p.teleportTo(S.server.overworld(), 0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        S.take();
    }

    /** The player presses its possession key. */
    static List<String> press() {
        // The zeros are passed exactly as given. The replies are read right away, so each press
        // returns only its own messages.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        return S.take();
    }

    /** A still NPC of the given kind two blocks ahead of the player, who faces it. */
    static Mob npcAhead(net.minecraft.world.entity.EntityType<? extends Mob> type) {
        ServerPlayer p = S.player();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        // `setNoAi` keeps the mob from wandering out of the player's sight before the press.
        Mob mob = type.create(p.serverLevel());
        mob.setNoAi(true);
        mob.moveTo(0.5, 64, 2.5, 180, 0);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    @Test
    void appearanceMagicPutsTheRidersFaceOnAHumanBodyAndBack() {
        ServerPlayer p = S.player();
        // A demon caster, so the press can take an ordinary NPC body.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        Mob vampire = npcAhead(WaywardEntities.HUMAN.get());
        // A vampire race on a human-shaped body; appearance magic refuses any body whose race
        // isn't human.
        RaceAPI.getRaceFrom(vampire).setRace(WaywardRaces.VAMPIRE.get(), false);
        press();
        assertTrue(PossessionAPI.isPossessing(p));
        assertEquals(List.of("This body isn't human. It won't take your face."), S.run("/waywardcraft spell appearance_magic"));
        press();                                                   // leaves it
        assertFalse(PossessionAPI.isPossessing(p));
        // The vampire body left standing is cleared so the next press can't pick it instead of the
        // new human NPC.
        p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10)).forEach(Entity::discard);

        npcAhead(WaywardEntities.HUMAN.get());
        press();
        assertEquals(List.of("The body takes on your face."), S.run("/waywardcraft spell appearance_magic"));
        assertTrue(PossessionAPI.showsOwnFace(p));
        // Appearance magic toggles; its cooldown is reset so the second cast can undo the first.
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.APPEARANCE_MAGIC.get(), 0);
        assertEquals(List.of("The body wears its own face again."), S.run("/waywardcraft spell appearance_magic"));
        assertFalse(PossessionAPI.showsOwnFace(p));
    }

    @Test
    void anArchangelEntersAPlayerOnlyByConsentAndBurnsThatVesselOut() {
        ServerPlayer p = S.player();
        // A second real player, standing two blocks ahead and facing the caster, to serve as the
        // vessel.
        ServerPlayer host = new ServerPlayer(S.server, S.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Vessel".getBytes(StandardCharsets.UTF_8)), "Vessel"),
                ClientInformation.createDefault());
        host.moveTo(0.5, 64, 2.5, 180, 0);
        S.server.getPlayerList().placeNewPlayer(host);
        try {
            RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ARCH_ANGEL.get(), false);
            p.moveTo(0.5, 64, 0.5, 0, 0);
            // Without consent the press is refused and no possession starts.
            assertTrue(press().contains("Vessel has not consented to you."));
            assertFalse(PossessionAPI.isPossessing(p));
            S.run("tick 20");                                      // a running server, past its first tick
            // The host runs the consent command as itself, naming the caster "Player".
            S.server.getCommands().performPrefixedCommand(host.createCommandSourceStack(), "/waywardcraft giveconsent Player");
            press();
            assertTrue(PossessionAPI.isPossessing(p));
            // 5980 ticks is 299 seconds, just short of five minutes, so the vessel still holds.
            // The 40 ticks after it pass the mark.
            S.run("tick 5980");                                    // 10 integrity every 30 s: five minutes
            assertTrue(PossessionAPI.isPossessing(p));
            assertTrue(S.run("tick 40").contains("The vessel burns out under your grace."));
            assertFalse(PossessionAPI.isPossessing(p));
            assertTrue(host.isDeadOrDying());
        } finally {
            // In `finally`, so Vessel leaves the player list even when an assertion fails, and
            // later tests never meet it.
            S.server.getPlayerList().remove(host);
        }
    }
}
