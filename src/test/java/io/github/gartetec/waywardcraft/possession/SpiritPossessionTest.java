package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** §17 possession by the other spirits: a ghost buys it in its tree, an angel needs a player's consent. */
class SpiritPossessionTest {
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");
    static final ResourceLocation GHOST_TREE = ResourceLocation.fromNamespaceAndPath("waywardcraft", "ghost");
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        s.run("/waywardcraft revokeconsent");
        s.run("/skilltree reset Player waywardcraft:ghost");
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.level().getEntitiesOfClass(HumanEntity.class, p.getBoundingBox().inflate(10)).forEach(HumanEntity::discard);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    @Test
    void aGhostBuysPossessionInItsTreeAndRidesAPerson() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        man.setNoAi(true);
        man.moveTo(0.5, 64, 2.5, 180, 0); // ahead of the player, who faces south
        p.level().addFreshEntity(man);
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        assertFalse(PossessionAPI.isPossessing(p), "not learned yet");

        s.run("/skilltree points Player waywardcraft:ghost 1");
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(GHOST_TREE, "possession"));
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(man.isRemoved());
    }

    @Test
    void anAngelEntersAPlayerOnlyWithThatPlayersConsent() {
        ServerPlayer angel = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Angel"), ClientInformation.createDefault());
        angel.moveTo(0.5, 64, -1.5, 0, 0); // facing the player
        s.server.getPlayerList().placeNewPlayer(angel);
        RaceAPI.getRaceFrom(angel).setRace(WaywardRaces.ANGEL.get(), false);
        angel.connection.takeSystemMessages();

        AbilityAPI.getAbilitiesFrom(angel).press(POSSESSION, 0, 0); // the angel's own key press
        assertTrue(angel.connection.takeSystemMessages().stream().map(Component::getString)
                .anyMatch("Player has not consented to you."::equals));
        assertFalse(PossessionAPI.isPossessing(angel));

        s.run("tick 1"); // consent stamped at game time 0 reads as none
        s.run("/waywardcraft giveconsent Angel");
        AbilityAPI.getAbilitiesFrom(angel).press(POSSESSION, 0, 0);
        assertTrue(PossessionAPI.isPossessing(angel));
        assertTrue(PossessionAPI.get(p).isInInnerWorld());
        s.server.getPlayerList().remove(angel);
        assertFalse(PossessionAPI.get(p).isInInnerWorld());
    }
}
