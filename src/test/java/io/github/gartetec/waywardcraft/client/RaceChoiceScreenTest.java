package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The race choice (sent at the first login) and the name choice. */
class RaceChoiceScreenTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    @Test
    void firstLoginAsksTheRaceThenTheNameAndEscCannotSkipEither() {
        assertEquals("[Who are you?] | Human | Monster", START.take().get(0));
        assertTrue(START.player().isInvulnerable());
        MC.screen.keyPressed(256, 0, 0); // Esc
        assertEquals("Who are you?", MC.screen.getTitle().getString());
        // A human may also be told of the small chance of being born a Special Child between the two.
        List<String> chosen = START.run("click Human");
        assertEquals("You walk the world as a Human. Stay sharp.", chosen.get(0));
        assertEquals("[What are you called?] | First name | Last name | That's me", chosen.get(chosen.size() - 1));
        assertSame(WaywardRaces.HUMAN.get(), RaceAPI.getRaceFrom(START.player()).getRace().orElseThrow().getRace());
        MC.screen.keyPressed(256, 0, 0);
        MC.screen.keyPressed(257, 0, 0); // Enter with no first name: nothing is sent
        assertEquals("What are you called?", MC.screen.getTitle().getString());
        START.run("click First name");
        "Ann 2".chars().forEach(c -> MC.screen.charTyped((char) c, 0)); // space and digit are refused
        MC.screen.keyPressed(257, 0, 0);
        assertEquals(List.of("Then Ann it is. The world has your name now.", "[no screen]"), START.take());
        assertEquals("Ann", START.player().getCustomName().getString());
        assertFalse(START.player().isInvulnerable());
    }
}
