/*
 * Writes a common config file into a fresh temporary game folder, then boots the server with that
 * folder so the file is read at start. The file disables one ability, forbids ghost possession and
 * allows natural arch angels. One server is shared by all tests in the class, so each test undoes
 * the abilities, race and game rule it changes.
 */
package io.github.gartetec.waywardcraft.config;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The common config file an admin writes in the game folder's config/ is read at start. */
class ConfigFileTest {
    /**
     * A static field boots the server once for the whole class with the written config.
     */
    static final Start start = boot();

    static Start boot() {
        try {
            Path game = Files.createTempDirectory("waywardcraft-config");
            Files.createDirectories(game.resolve("config"));
            // The file goes under config/ in the game folder, named waywardcraft-common.toml.
            Files.writeString(game.resolve("config/waywardcraft-common.toml"), """
                    [abilities]
                    disabled = ["waywardcraft:djinn_invisibility"]
                    [possession]
                    ghostAllowed = false
                    [angel]
                    allowNaturalArchAngel = true
                    """);
            // "--gameDir" points the boot at the temporary folder that holds the config.
            return Start.boot("--op", "--gameDir", game.toString());
        } catch (IOException e) {
            // A static initialiser cannot throw a checked exception, so the IOException is
            // rethrown unchecked.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void aDisabledAbilityNeverActivates() {
        ServerPlayer p = start.player();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.DJINN_INVISIBILITY.get());
        // Sends the activation as the client would. The ability is learned, so only the config can
        // stop it.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.DJINN_INVISIBILITY.get().getRegistryName(), 2, 0, 0));
        // One tick lets the packet be handled before the effect is checked.
        start.run("tick 1");
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY));
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(WaywardAbilities.DJINN_INVISIBILITY.get());
    }

    @Test
    void aGhostMayNotPossessWhenTheFileForbidsIt() {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.POSSESSION.get());
        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        // With AI off the human stays where it is placed.
        man.setNoAi(true);
        // The human stands two blocks south at yaw 180, facing the player.
        man.moveTo(p.getX(), 64, p.getZ() + 2, 180, 0);
        p.level().addFreshEntity(man);
        p.moveTo(p.getX(), 64, p.getZ(), 0, 0); // facing south, towards him
        start.take();
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.POSSESSION.get().getRegistryName(), 0, 0, 0));
        // The refusal comes from the config's possession setting.
        assertTrue(start.take().contains("Possession is not allowed here."));
        // Possession did not go through, so the human is still in the world.
        assertFalse(man.isRemoved());
        man.discard();
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(WaywardAbilities.POSSESSION.get());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
    }

    @Test
    void naturalArchAngelsAllowedHereStillWaitForTheGameRule() {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.SERAPHIM.get(), false);
        // The config allows natural arch angels, but the game rule is still off, so the unlock is
        // refused and the race stays Seraphim.
        assertTrue(start.run("/skilltree unlock Player waywardcraft:angel arch_angel").contains("This world does not allow that."));
        assertSame(WaywardRaces.SERAPHIM.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        start.run("/skilltree reset Player waywardcraft:angel");
        // With the game rule on, the candidate node is unlocked and 20 points are given. Then the
        // arch_angel unlock is sent as the client's own packet.
        start.run("/gamerule waywardcraft:allowarchangel true");
        start.run("/skilltree unlock Player waywardcraft:angel archangel_candidate");
        start.run("/skilltree points Player waywardcraft:angel 20");
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel"), "arch_angel"));
        assertSame(WaywardRaces.ARCH_ANGEL.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        // Puts the game rule, the angel tree and the race back for the other tests on the shared
        // server.
        start.run("/gamerule waywardcraft:allowarchangel false");
        start.run("/skilltree reset Player waywardcraft:angel");
        start.run("/waywardcraft reset Player");
    }
}
