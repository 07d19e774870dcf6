/*
 * Checks what a borrowed identity changes on the client of one shared boot. A shapeshifter masking
 * as a fake player named Bob takes on Bob's name, display name, tab-list name and skin, then gets
 * its own back on a second press. A demon possessing a hunter makes ClientPossessedHosts report
 * "demon" for that host until he leaves it. bindToSlot1 binds each ability through the journal,
 * and restore stops any possession, unbinds both abilities, makes the player Human, clears nearby
 * entities and returns the player to spawn.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.ClientPossessedHosts;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A borrowed identity's name, tab-list name and skin; a possessed host's soul on the client. */
class IdentityClientTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        MC.setScreen(null);
        // The flag true is passed when ending a possession left running by a failed test.
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        for (ResourceLocation id : new ResourceLocation[] {WaywardAbilities.SHAPESHIFT.get().getRegistryName(), WaywardAbilities.POSSESSION.get().getRegistryName()})
            KeybindAPI.getDataFrom(p).unbindEverywhere(id);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Discards every entity within 16 blocks except the player, including the fake player and
        // the hunter.
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(16), e -> e != p).forEach(Entity::discard);
        p.teleportTo(p.serverLevel(), 0.5, 64, 0.5, 0, 0);
        START.run("tick 1");
        START.take();
    }

    /**
     * Binds the named ability to slot 1 through the journal, then ticks before the slot key is
     * used.
     */
    static void bindToSlot1(String ability) {
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        START.run("click   " + ability);
        START.run("click Bind Slot 1");
        MC.screen.keyPressed(256, 0, 0);
        START.run("tick 1");
    }

    @Test
    void shapeshiftingIntoAnotherPlayerShowsTheirNameSkinAndTabNameOnTheClientUntilUnmasked() {
        ServerPlayer p = START.player();
        MonsterUtil.become(p, MonsterKind.SHAPESHIFTER, MonsterTier.NORMAL);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        // Another player, Bob, stands in front (the player looks south); the client knows him from the tab list.
        GameProfile bob = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()), "Bob");
        FakePlayer other = new FakePlayer(p.serverLevel(), bob);
        other.moveTo(0.5, 64, 3.5, 180, 0);
        p.serverLevel().addFreshEntity(other);
        // Gives the client a tab-list entry for Bob, from which his skin is read.
        PlayerInfo bobInfo = MC.getConnection().addPlayer(bob);
        START.run("tick 1");
        bindToSlot1(WaywardAbilities.SHAPESHIFT.get().getName().getString());
        String own = MC.player.getName().getString();
        PlayerInfo ownInfo = MC.getConnection().getPlayerInfo(p.getUUID());
        var ownSkin = MC.player.getSkin();
        // The two skins must differ, or the skin check after masking would prove nothing.
        assertNotEquals(ownSkin, bobInfo.getSkin());
        START.run("press key.waywardcraft.active_1");
        START.run("tick 1");
        assertEquals("Bob", MC.player.getName().getString());
        assertEquals("Bob", MC.player.getDisplayName().getString());
        // The player's own tab-list entry now shows Bob.
        assertEquals("Bob", new PlayerTabOverlay().getNameForDisplay(ownInfo).getString());
        assertEquals(bobInfo.getSkin(), MC.player.getSkin());
        // Unmasked: the own name and skin again.
        START.run("press key.waywardcraft.active_1");
        START.run("tick 1");
        assertEquals(own, MC.player.getName().getString());
        assertEquals(ownSkin, MC.player.getSkin());
        // Removes Bob's tab-list entry, which restore does not clear.
        MC.getConnection().removePlayer(bob.getId());
    }

    @Test
    void aDemonTakingABodyMarksItOnTheClientAsADemonsHostUntilHeLeaves() {
        ServerPlayer p = START.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        var human = WaywardEntities.HUMAN_HUNTER.get().create(p.level());
        // The hunter stands two blocks south, facing the player, with no AI.
        human.moveTo(0.5, 64, 2.5, 180, 0);
        human.setNoAi(true);
        p.level().addFreshEntity(human);
        START.run("tick 1");
        // The ability is bound by its literal shown name.
        bindToSlot1("Possession");
        START.run("press key.waywardcraft.active_1");
        START.run("tick 1");
        assertTrue(PossessionAPI.isPossessing(p));
        assertEquals("demon", ClientPossessedHosts.get(human.getUUID()));
        START.run("press key.waywardcraft.active_1");
        START.run("tick 1");
        assertFalse(PossessionAPI.isPossessing(p));
        // Once the demon leaves, the host's entry reads as the empty string.
        assertEquals("", ClientPossessedHosts.get(human.getUUID()));
    }
}
