/*
 * Exercises server chat handling: delivery limited by range, listeners flagged to hear everything,
 * the deaf, custom speaker names, the proximity game rule, refusal of private messages unless the
 * sender knows telepathy, angel radio and a shared inner world. Before each test two extra players
 * join on the x axis, Near at 10.5 and Far at 65.5, and pending output is drained. The after-each
 * hook removes them and undoes every change a test can make to the main player and the game rule.
 */
package io.github.gartetec.waywardcraft.chat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Proximity chat, the angel radio and the private-message gate. */
class ChatSystemTest {
    private final Start s = Start.boot("--op");
    private ServerPlayer near, far;

    @BeforeEach
    void join() {
        near = joinAt("Near", 10.5);
        far = joinAt("Far", 65.5); // just beyond the 64 blocks chat carries
        // Drains the main player's output so no test starts with lines left over from the joins.
        s.take();
    }

    @AfterEach
    void leave() {
        s.server.getPlayerList().remove(near);
        s.server.getPlayerList().remove(far);
        // The custom name, the radio sending flag and the game rule are each changed by a test
        // below; resetting them here keeps one test's state out of the next.
        s.player().setCustomName(null);
        s.player().getPersistentData().remove("waywardcraft:radio_sending");
        s.server.getGameRules().getRule(ChatSystem.PROXIMITY_CHAT).set(true, s.server);
        s.take();
    }

    private ServerPlayer joinAt(String name, double x) {
        ServerPlayer p = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        p.moveTo(x, 64, 0.5, 0, 0);
        s.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /**
     * Taking the messages empties the queue, so calling heard on its own works as a drain.
     */
    private static List<Component> heard(ServerPlayer p) {
        return p.connection.takeSystemMessages();
    }

    private static List<String> said(ServerPlayer p) {
        return heard(p).stream().map(Component::getString).toList();
    }

    @Test
    void chatCarriesOnlyWithinRange() {
        // run returns the speaker's own echo; near gets the same line and far gets nothing.
        assertEquals(List.of("<Player> hello"), s.run("hello"));
        assertEquals(List.of("<Player> hello"), said(near));
        assertEquals(List.of(), said(far));
        // a far listener who hears everything gets the line in red
        far.getPersistentData().putBoolean("waywardcraft:bypass_proximity", true);
        // With the bypass flag, far receives the line despite the range, and its colour is checked
        // by value against red.
        s.run("again");
        List<Component> got = heard(far);
        assertEquals("<Player> again", got.get(0).getString());
        assertEquals(ChatFormatting.RED.getColor(), got.get(0).getStyle().getColor().getValue());
        // another level is never near
        heard(near);
        // Near keeps the same coordinates but moves to the HEAVEN level, so distance alone can no
        // longer explain its silence.
        near.teleportTo(s.server.getLevel(io.github.gartetec.waywardcraft.possession.HeavenHelper.HEAVEN), 0.5, 64, 0.5, 0, 0);
        s.run("third");
        assertEquals(List.of(), said(near));
    }

    @Test
    void customNameSpeaksWithRepeatsCollapsedAndTheDeafHearNothing() {
        s.player().setCustomName(Component.literal("Wolf wolf  Cat"));
        near.addEffect(new MobEffectInstance(WaywardEffects.DEAF, 200));
        // Worked trace: in "Wolf wolf  Cat" the second word repeats the first apart from case and
        // is dropped, and the double space goes, giving "Wolf Cat". The deaf near listener gets
        // nothing.
        assertEquals(List.of("<Wolf Cat> hi"), s.run("hi"));
        assertEquals(List.of(), said(near));
    }

    @Test
    void proximityOffLetsChatThroughUnchanged() {
        // With the rule off, far gets ordinary chat despite the distance, and /msg is no longer
        // refused.
        s.server.getGameRules().getRule(ChatSystem.PROXIMITY_CHAT).set(false, s.server);
        s.run("everyone");
        assertEquals(List.of("<Player> everyone"), said(far));
        s.run("/msg Far psst");
        assertFalse(said(far).contains("Whispers don't carry here. Walk over, or /shout."));
    }

    @Test
    void privateMessagesAreRefusedWithoutTelepathy() {
        // Without telepathy both /msg and a mixed-case, namespaced tell produce the refusal, so
        // the gate does not depend on the command's case or namespace.
        assertEquals(List.of("Whispers don't carry here. Walk over, or /shout."), s.run("/msg Far psst"));
        assertEquals(List.of("Whispers don't carry here. Walk over, or /shout."), s.run("/Minecraft:TELL Far psst"));
        var abilities = AbilityAPI.getAbilitiesFrom(s.player());
        abilities.learnAbility(WaywardAbilities.TELEPATHY.get());
        // The finally block forgets telepathy even if the assertion fails, so later tests still
        // see the refusal.
        try {
            assertFalse(s.run("/msg Far psst").contains("Whispers don't carry here. Walk over, or /shout."));
        } finally {
            abilities.forgetAbility(WaywardAbilities.TELEPATHY.get());
        }
    }

    @Test
    void angelRadioReachesListeningAngelsAnywhere() {
        // Once sending is toggled on, the player's plain chat lines come out in the radio format.
        assertEquals(List.of("Everything you say now goes out on angel radio."),
                s.run("/waywardcraft spell angel_radio togglesending"));
        // With no angel listening, the sender also gets the static line, and near, who is not an
        // angel, hears nothing.
        assertEquals(List.of("[Angel Radio] Player: anyone?", "Static. No angel is listening."), s.run("anyone?"));
        assertEquals(List.of(), said(near));
        // Making far an angel turns it into a listener even though it sits outside chat range; its
        // queue is drained first.
        RaceAPI.getRaceFrom(far).setRace(WaywardRaces.ANGEL.get(), false);
        heard(far);
        assertEquals(List.of("[Angel Radio] Player: come in"), s.run("come in"));
        assertEquals(List.of("[Angel Radio] Player: come in"), said(far));
        // The muted flag takes far out of the listeners again, so the static line returns.
        far.getPersistentData().putBoolean("waywardcraft:radio_muted", true);
        assertEquals(List.of("[Angel Radio] Player: muted", "Static. No angel is listening."), s.run("muted"));
    }

    @Test
    void aSharedInnerWorldCarriesEveryWord() {
        // The command moves the player into its inner world, which is read back through
        // serverLevel; running the same command in finally takes the player out.
        s.run("/waywardcraft innerworld Player");
        ServerLevel mind = s.player().serverLevel();
        try {
            // Far is moved into that same level at 100.5, 100.5 and then hears the player, while
            // near, left in the overworld, does not.
            far.teleportTo(mind, 100.5, 64, 100.5, 0, 0);      // far off, but in the same mind
            heard(far);
            s.run("can you hear me");
            assertEquals(List.of("<Player> can you hear me"), said(far));
            assertEquals(List.of(), said(near));                // outside it, in the overworld
        } finally {
            s.run("/waywardcraft innerworld Player");
        }
    }
}
