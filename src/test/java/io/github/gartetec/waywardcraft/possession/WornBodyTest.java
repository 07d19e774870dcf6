/*
 * Checks how a spirit that wears a body meets the outside world, through a second operator player,
 * `other`, set up fresh before each test. `other` strikes with salt, which drives out a demon but
 * not an angel, and spends one salt only when it does. `other` casts exorcism spells, which cast
 * out only their own kind of spirit and fling it away. A player whose left-behind body is worn,
 * and whose energy is kept at zero, loses part of its energy ceiling. `wearAnNpc` puts the player
 * into a new NPC of a chosen race, and `otherCasts` resets `other`'s cooldowns and returns only
 * that cast's messages. `restore()` removes `other`, clears nearby entities and puts back race,
 * body, position, health and cooldowns.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A spirit wearing a body is the body others strike and look at; a worn left body starves its owner. */
class WornBodyTest {
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    ServerPlayer other;

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @BeforeEach
    void second() { // a second player, an operator, six blocks south of the player and facing it
        other = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Other"), ClientInformation.createDefault());
        // `other` is made an operator so `otherCasts` can run `/waywardcraft spell` as that
        // player.
        s.server.getPlayerList().op(other.getGameProfile());
        other.moveTo(0.5, 64, 6.5, 180, 0);
        s.server.getPlayerList().placeNewPlayer(other);
    }

    @AfterEach
    void restore() {
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        s.server.getPlayerList().remove(other);
        // Every non-player entity within 30 blocks is discarded, which clears NPCs, sleeping
        // bodies and dropped items alike.
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(30), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // The race reset may leave the player disembodied, so it is given a body again.
        PossessionAPI.embody(p);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        p.setHealth(p.getMaxHealth());
        // Every registered spell's cooldown is set to 0, so a spell cast here doesn't block the
        // next test.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        s.take();
    }

    List<String> press() {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        return s.take();
    }

    /** The player, of the given race, presses its possession key at a (new) human NPC two blocks south. */
    void wearAnNpc(SupernaturalRace race) {
        // Older mobs are discarded so the press can only target the new NPC.
        p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(30)).forEach(Entity::discard);
        RaceAPI.getRaceFrom(p).setRace(race, false);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        Mob man = WaywardEntities.HUMAN.get().create(p.level());
        man.setNoAi(true);
        man.moveTo(0.5, 64, 2.5, 180, 0);
        p.level().addFreshEntity(man);
        press();
        assertTrue(PossessionAPI.isPossessing(p));
    }

    List<String> otherCasts(String spell) {
        // The cooldowns are cleared so the same spell can be cast again within a test.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(other).setCooldown(SpellAPI.getSpell(id), 0));
        // Messages from before the cast are drained, so the returned list holds only this cast's
        // replies.
        other.connection.takeSystemMessages();
        s.server.getCommands().performPrefixedCommand(other.createCommandSourceStack(), "/waywardcraft spell " + spell);
        return other.connection.takeSystemMessages().stream().map(Component::getString).toList();
    }

    @Test
    void aSaltStrikeDrivesADemonOutOfTheShapeItWearsButNotAnAngel() {
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SALT_ITEM.get(), 3));
        wearAnNpc(WaywardRaces.ANGEL.get());
        s.run("tick 20"); // a full swing
        other.attack(p);
        assertTrue(PossessionAPI.isPossessing(p), "salt drives out only ghosts and demons");
        // Still 3 means a salt strike that drives nothing out costs no salt.
        assertEquals(3, other.getMainHandItem().getCount());
        // The press while wearing the NPC leaves it, so the next `wearAnNpc` can take a new one.
        press(); // leaves

        wearAnNpc(WaywardRaces.DEMON.get());
        s.run("tick 20");
        other.attack(p);
        assertFalse(PossessionAPI.isPossessing(p));
        // One salt was spent on the strike that drove the demon out.
        assertEquals(2, other.getMainHandItem().getCount());
        s.run("tick 20");
        other.attack(p); // no longer wearing anything: nothing to drive out
        assertEquals(2, other.getMainHandItem().getCount());
    }

    @Test
    void exorcismCastsADemonOutOfTheShapeItWearsAndAngelicExorcismAnAngel() {
        wearAnNpc(WaywardRaces.RIT_ZIEN.get());
        // Plain exorcism fails on this race, and the angelic one succeeds, as its message calls
        // the spirit an angel.
        assertTrue(otherCasts("exorcism").contains("The rite finds no unclean spirit to cast out."));
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(otherCasts("angelic_exorcism").contains("The angel is cast out of Player."));
        assertFalse(PossessionAPI.isPossessing(p));

        // 400 ticks are 20 s at 20 ticks a second.
        s.run("tick 400"); // a cast-out spirit takes no host for 20 s
        wearAnNpc(WaywardRaces.DEMON.get());
        otherCasts("exorcism");
        assertFalse(PossessionAPI.isPossessing(p));
        // The caster stands at z = 6.5, south of the player, so flung away means moving toward -z.
        assertTrue(p.getDeltaMovement().z < -1, "flung away from the caster");
        s.run("tick 400");
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0); // facing the host, left where it was cast out
        // The 20 s wait from the earlier line has passed, yet the host it was cast out of still
        // refuses it.
        assertTrue(press().get(0).endsWith("before you can take that host again."));
    }

    @Test
    void theOwnerOfAWornLeftBodyStarvesAtNoEnergy() {
        // The ceiling is read before the test so the drop can be measured.
        double max = EnergyAPI.getMaxEnergy(other);
        // The player stands at z = 3.5, facing south toward `other` at 6.5.
        p.teleportTo(s.server.overworld(), 0.5, 64, 3.5, 0, 0);
        s.run("/waywardcraft spell sedation"); // the other player's body is left asleep before the player
        // The test fails here unless the sedation left a body within 10 blocks.
        BodyEntity body = p.level().getEntitiesOfClass(BodyEntity.class, p.getBoundingBox().inflate(10)).stream().findFirst().orElseThrow();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        press();
        assertTrue(body.isRemoved(), "the body is worn");
        // The owner's energy is held at 0 (ahead of the once-a-second check, past its regeneration).
        Consumer<ServerTickEvent.Post> empty = e -> EnergyAPI.getEnergyFrom(other).setEnergy(0);
        // `HIGHEST` priority runs the listener before other tick handlers, so the zero is in place
        // for the check and not undone by regeneration first.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, empty);
        try {
            // 100 ticks give the energy check several passes at zero.
            s.run("tick 100");
        } finally {
            // The listener is always removed, so `other`'s energy isn't pinned in any later test.
            NeoForge.EVENT_BUS.unregister(empty);
        }
        assertTrue(EnergyAPI.getMaxEnergy(other) < max, "the starved owner's ceiling is hurt");
    }
}
