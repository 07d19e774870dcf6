/*
 * Spawns a crossroads demon next to the client player and uses it to open the deal screen. The
 * test then adds Wealth, removes it with [x], adds it again and seals the deal on the next page,
 * checking the redrawn screen line that each click returns. After sealing, the screen closes and
 * the client's deal list holds that one deal, summarised by its term. The class has no per-test
 * restore.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** The deal contract screen: opened by the server's payload, its terms kept in step by the state payload, the sealed deal listed. A sealed soul stays sold: its own JVM. */
class DealScreenTest {
    static final Start START = Start.boot("--client", "--op");

    static { FirstLogin.answer(START); }

    @Test
    void usingACrossroadsDemonOpensTheDealWhoseTermsFollowTheServerUntilItIsSealed() {
        var demon = WaywardEntities.HUMAN_CROSSROADS_DEMON.get().create(START.player().level());
        demon.moveTo(1.5, 64, 1.5, 0, 0);
        START.player().level().addFreshEntity(demon);
        RaceAPI.getRaceFrom(demon).setRace(WaywardRaces.CROSSROADS_DEMON.get(), false); // as its spawn does
        START.run("tick 1");
        START.player().interactOn(demon, InteractionHand.MAIN_HAND);
        // The screen line is the second thing shown after the use.
        assertEquals("[A Deal] | [+ Add] | Next Page", START.take().get(1));
        assertTrue(START.run("click [+ Add]").get(0).startsWith("[A Deal] | Wealth | Fame"));
        // An added term gets an [x] beside it, and pressing that brings back the empty contract.
        assertEquals(List.of("[A Deal] | [x] | [+ Add] | Next Page"), START.run("click Wealth"));
        assertEquals(List.of("[A Deal] | [+ Add] | Next Page"), START.run("click [x]"));
        START.run("click [+ Add]");
        START.run("click Wealth");
        START.run("click Next Page");
        List<String> sealed = START.run("click [Seal it]");
        assertEquals("It is sealed.", sealed.get(0));
        // The last line after sealing reports that no screen is open.
        assertEquals("[no screen]", sealed.get(sealed.size() - 1));
        // A tick lets the sealed deal reach ClientDeals before its views are read.
        START.run("tick 1");
        assertEquals(1, ClientDeals.views().size());
        assertEquals("Wealth", ClientDeals.views().get(0).summary());
    }
}
