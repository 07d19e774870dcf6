/*
 * Checks two edges of proximity chat on a booted server: which deaf or hearing listeners get a
 * /shout, and that whisper commands from a source with no entity are refused. Extra players are
 * placed at chosen spots and headings and kept in a list so the after-each hook can remove them.
 * Their queued messages are drained before the action, so each assertion sees only the new lines.
 */
package io.github.gartetec.waywardcraft.chat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A shout reaches the deaf only by lip-reading; a command block's whispers never carry. */
class ChatMoreTest {
    private final Start s = Start.boot("--op");
    private final List<ServerPlayer> joined = new java.util.ArrayList<>();

    @AfterEach
    void leave() {
        // Removes every player joinAt added, then returns the main player to its starting spot and
        // heading and drains its output, so nothing carries into the next test.
        joined.forEach(s.server.getPlayerList()::remove);
        s.player().moveTo(0.5, 64, 0.5, 0, 0);
        s.take();
    }

    /**
     * Builds a player with a random UUID and sets its z position and yaw before placing it, so it
     * joins already facing the right way, then records it for removal.
     */
    private ServerPlayer joinAt(String name, double z, float yRot) {
        ServerPlayer p = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        p.moveTo(0.5, 64, z, yRot, 0);
        s.server.getPlayerList().placeNewPlayer(p);
        joined.add(p);
        return p;
    }

    /**
     * Returns a player's queued system messages as plain strings; taking them empties the queue,
     * which is why calling it once beforehand discards the messages from joining.
     */
    private static List<String> said(ServerPlayer p) {
        return p.connection.takeSystemMessages().stream().map(Component::getString).toList();
    }

    @Test
    void aDeafListenerHearsAShoutOnlyWhenEyesMeet() {
        s.player().moveTo(0.5, 64, 0.5, 0, 0);                  // facing south
        ServerPlayer facing = joinAt("Facing", 6.5, 180);       // face to face with the shouter
        ServerPlayer behind = joinAt("Behind", -6.5, 0);        // looks at the shouter's back
        ServerPlayer hearing = joinAt("Hearing", -30.5, 90);    // far and turned away, but not deaf
        // Only facing and behind are deaf, for 2000 ticks. Facing stands at z 6.5 turned 180,
        // looking north at the shouter; behind stands at z -6.5 turned 0 and sees only the
        // shouter's back.
        for (ServerPlayer p : List.of(facing, behind)) p.addEffect(new MobEffectInstance(WaywardEffects.DEAF, 2000));
        joined.forEach(ChatMoreTest::said);
        s.run("tick 601");
        // The shout comes back upper-cased, and the shouter gets it as well.
        assertTrue(s.run("/shout look at me").contains("<Player> LOOK AT ME"));
        assertEquals(List.of("<Player> LOOK AT ME"), said(facing));
        assertEquals(List.of(), said(behind));
        assertEquals(List.of("<Player> LOOK AT ME"), said(hearing));
    }

    @Test
    void aCommandBlockCannotWhisperWhileProximityChatIsOn() {
        List<String> told = new java.util.ArrayList<>();
        // Records every message sent to it; because it accepts failures, the refusal lands in the
        // list.
        CommandSource block = new CommandSource() {   // a command block: told of its failures, no entity
            public void sendSystemMessage(Component m) { told.add(m.getString()); }
            public boolean acceptsSuccess() { return true; }
            public boolean acceptsFailure() { return true; }
            public boolean shouldInformAdmins() { return false; }
        };
        // Permission level 2 and a null entity, so the whisper has no player as its sender.
        CommandSourceStack source = new CommandSourceStack(block, s.server.overworld(), 2, "@", Component.literal("@"), s.server, null);
        s.server.getCommands().performPrefixedCommand(source, "/w Player psst");
        s.server.getCommands().performPrefixedCommand(source, "minecraft:teammsg psst");
        // Both the plain /w and the namespaced teammsg are refused, and each adds one copy of the
        // same line.
        assertEquals(List.of("Whispers don't carry here. Walk over, or /shout.", "Whispers don't carry here. Walk over, or /shout."), told);
    }
}
