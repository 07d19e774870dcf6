/*
 * Exercises effects and care through the paths a player triggers: drinking poppy extract, a
 * lingering poppy poison, the biokinesis spell on a still mob, a sneaking bandage use, ancient
 * writings carried in the inventory, and the resurrection of a player who became a ghost. One
 * static boot serves all the tests, and the static block makes the player a human named Player
 * once. restore() undoes what the tests change: stray entities, race, effects, inventory, max
 * health, energy, spell cooldowns, extra players, the soulless state and position, then waits out
 * the hurt cooldown.
 */
package io.github.gartetec.waywardcraft.effect;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.item.AncientWritingsItem;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.network.C2SBecomeGhostPacket;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;
import io.github.gartetec.waywardcraft.spell.impl.ResurrectionSpell;
import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.neoforged.neoforge.network.PacketDistributor;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardPotions;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The poppy and heart-attack effects as they land, limb care on another, writings settling while carried, a soulless return. */
class EffectsAndCareTest {
    /**
     * Static so the boot and the first-login choice in the static block happen once for the whole
     * class.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(60), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setShiftKeyDown(false);
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20);
        p.setHealth(p.getMaxHealth());
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        // Resets the cooldown of every registered spell so a spell cast in one test can be cast
        // again in the next.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        // Iterates over a copy because removing players changes the live list.
        for (ServerPlayer other : List.copyOf(S.server.getPlayerList().getPlayers())) {
            if (other != p) S.server.getPlayerList().remove(other);
        }
        p.getPersistentData().remove(ResurrectionSpell.SOULLESS_KEY);
        // Calls applySoulless with false after removing the key, so the soulless state is undone
        // as well as the flag.
        ResurrectionSpell.applySoulless(p, false);
        p.teleportTo(S.server.overworld(), 0.5, 64, 0.5, 0, 0);
        S.run("tick 25"); // the hurt cooldown runs out
    }

    /** Drinks a bottle of poppy extract to the end, as a player holding right-click does. */
    private static void drinkPoppy() {
        ServerPlayer p = S.player();
        ItemStack bottle = new ItemStack(Items.POTION);
        bottle.set(DataComponents.POTION_CONTENTS, new PotionContents(WaywardPotions.POPPY_EXTRACT));
        p.setItemInHand(InteractionHand.MAIN_HAND, bottle);
        // useItem starts the drink, and the 40 ticks outlast the 32 a potion takes to drink.
        p.gameMode.useItem(p, p.level(), bottle, InteractionHand.MAIN_HAND);
        S.run("tick 40");
    }

    /** A still person three blocks ahead of the player, who faces it. */
    private static Mob personAhead() {
        ServerPlayer p = S.player();
        // Yaw 0 faces +z, so the player looks at the mob at z 3.5, which faces back with yaw 180.
        // With no AI it stays put, and 40 health leaves room for several hits.
        p.moveTo(0.5, 64, 0.5, 0, 0);
        Mob mob = WaywardEntities.HUMAN_AMAZON.get().create(p.serverLevel());
        mob.setNoAi(true);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        mob.setHealth(40);
        mob.moveTo(0.5, 64, 3.5, 180, 0);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    @Test
    void poppyExtractHurtsAsItIsDrunkAndFourfoldAWickedWitch() {
        ServerPlayer p = S.player();
        // Max health is raised to 100 so the larger witch damage can be read without killing the
        // player.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        p.setHealth(100);
        drinkPoppy();
        assertEquals(94, p.getHealth(), 0.01);                     // 6, the opposite of healing
        assertTrue(p.getMainHandItem().is(Items.GLASS_BOTTLE));
        MonsterUtil.become(p, MonsterKind.WICKED_WITCH, MonsterTier.NORMAL);
        p.setHealth(100);
        drinkPoppy();
        assertEquals(76, p.getHealth(), 5);   // poppy is the witch's bane: 24, less what she regrew while drinking
    }

    @Test
    void poppyLingeringOnAnEntityHurtsOnItsTick() {
        ServerPlayer p = S.player();
        // Duration 1 with amplifier 1 makes a level II effect that applies on its one tick. From
        // 20 health after restore, 12 damage leaves 8.
        p.addEffect(new MobEffectInstance(WaywardEffects.POPPY_POISON, 1, 1)); // as a tipped arrow leaves it
        S.run("tick 1");
        assertEquals(8, p.getHealth(), 0.01);                      // level II: 12
    }

    @Test
    void biokinesisStopsTheHeartOncePerSecondInTheCastersName() {
        Mob npc = personAhead();
        S.run("/waywardcraft spell biokinesis");
        // 100 ticks is five seconds, so the mob goes from 40 to 30 health and the effect has worn
        // off by then.
        S.run("tick 100");
        assertEquals(30, npc.getHealth(), 0.01);                   // five seconds of 2
        assertSame(S.player(), npc.getLastHurtByMob());
        assertFalse(npc.hasEffect(WaywardEffects.HEART_ATTACK));
    }

    @Test
    void aBandageOnAnotherTendsThemOnlyWhenSneaking() {
        ServerPlayer p = S.player();
        Mob npc = personAhead();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.BANDAGE.get(), 2));
        // Without sneaking the bandage passes on the NPC; with sneaking the click is consumed.
        assertEquals(InteractionResult.PASS, p.interactOn(npc, InteractionHand.MAIN_HAND));
        p.setShiftKeyDown(true);
        assertEquals(InteractionResult.CONSUME, p.interactOn(npc, InteractionHand.MAIN_HAND)); // the tend screen opens
        assertEquals(2, p.getMainHandItem().getCount());           // nothing is used until a part is tended
    }

    @Test
    void carriedWritingsSettleOnASchool() {
        ServerPlayer p = S.player();
        ItemStack faded = new ItemStack(WaywardItems.ANCIENT_WRITINGS.get());
        CompoundTag old = new CompoundTag();
        // The second writings carry a spell id under custom data, while "faded" carries no data at
        // all.
        old.putString("waywardcraft:spell", "waywardcraft:fireball");
        ItemStack older = new ItemStack(WaywardItems.ANCIENT_WRITINGS.get());
        older.set(DataComponents.CUSTOM_DATA, CustomData.of(old));
        p.getInventory().add(faded);
        p.getInventory().add(older);
        // One tick of being carried is enough for both stacks to settle.
        S.run("tick 1");
        ItemStack a = p.getInventory().getItem(0), b = p.getInventory().getItem(1);
        assertNotNull(AncientWritingsItem.schoolOf(a));
        assertEquals(MagicSchool.HUMAN, AncientWritingsItem.schoolOf(b));  // the old tag reads as human arcana
        // The old key is removed once it has been read.
        assertFalse(b.get(DataComponents.CUSTOM_DATA).contains("waywardcraft:spell"));
    }

    @Test
    void aPlayerCalledBackFromTheFreeRealmComesBackSoulless() {
        ServerPlayer p = S.player();
        // The player dies at 8.5, 8.5 so the guest can stand three blocks away, looking down at
        // the remains.
        p.moveTo(8.5, 64, 8.5);
        p.hurt(p.damageSources().generic(), 1000);
        PacketDistributor.sendToServer(new C2SBecomeGhostPacket());   // "Become a ghost" on the death screen
        // respawn returns a new ServerPlayer, so p is rebound to it.
        p = S.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        S.run("/waywardcraft goto waywardcraft:heaven");                // off into the free realm
        ServerPlayer guest = new ServerPlayer(S.server, S.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Guest".getBytes()), "Guest"), ClientInformation.createDefault());
        S.server.getPlayerList().placeNewPlayer(guest);
        RaceChoice.choose(guest, false);
        RaceChoice.chooseName(guest, "Guest", "");
        guest.moveTo(8.5, 64, 5.5, 0, 35);                                // looking down at the remains
        // The guest gets the spell, 30 levels and a heart before casting.
        SpellAPI.learn(guest, WaywardSpells.RESURRECTION.get());
        guest.giveExperienceLevels(30);
        guest.getInventory().add(new ItemStack(WaywardItems.HEART.get()));
        // Drains both players' chat so each later check sees only the cast's messages.
        guest.connection.takeSystemMessages();
        S.take();
        // The cast runs from the guest's own command source, so the guest is the caster.
        S.server.getCommands().performPrefixedCommand(guest.createCommandSourceStack(), "/waywardcraft spell resurrection");
        assertEquals(List.of("Player returns to life, soulless."),
                guest.connection.takeSystemMessages().stream().map(Component::getString).toList());
        assertTrue(S.take().contains("You are pulled back into the world... but something did not come with you."));
        assertTrue(p.getPersistentData().getBoolean(ResurrectionSpell.SOULLESS_KEY));
        // A max soul at or below zero shows that no soul came back.
        assertTrue(SoulAPI.getMaxSoul(p) <= 0, "no soul came back: " + SoulAPI.getMaxSoul(p));
        // Removes the remains block at the death spot, which restore does not clear.
        S.server.overworld().removeBlock(new BlockPos(8, 64, 8), false);
    }
}
