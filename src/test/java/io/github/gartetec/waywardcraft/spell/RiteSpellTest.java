/*
 * Speaks the rites over remains and the stitching spell, as the player types them. Mobs are
 * killed, cut or spawned in front of the player, and their dropped items are picked up by hand.
 * The tests check each requirement's refusal in turn, then the result of success. `restore`
 * discards nearby entities and clears aim, crouch, inventory, experience and energy. It then
 * resets position, cooldowns, the player's own body parts and race, since the last test sews horse
 * limbs onto the player.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.network.C2SAimPartPayload;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rites over remains and the surgeon's stitching, as the player speaks them. */
class RiteSpellTest {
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
        // Aim and crouch change what stitching does, so both are cleared before the next test.
        AimSystem.setAim(p, null);
        p.setShiftKeyDown(false);
        p.getInventory().clearContent();
        // Giving the negative of the current level brings it to 0; the resurrection test relies on
        // this when it checks that exactly 30 levels were spent.
        p.giveExperienceLevels(-p.experienceLevel);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.moveTo(0.5, 64, 0.5, 0, 0);
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        // Resets the player's own body parts from an empty tag, so limbs sewn on in one test don't
        // change the size or reach seen in the next.
        BodyParts.restore(p, new net.minecraft.nbt.CompoundTag());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        S.take();
    }

    /** A still person of the given kind three blocks ahead of the player, who faces it. */
    static Mob personAhead(EntityType<? extends Mob> type, String name) {
        ServerPlayer p = S.player();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        Mob mob = type.create(p.serverLevel());
        mob.setNoAi(true);
        mob.setCustomName(Component.literal(name));
        mob.moveTo(0.5, 64, 3.5, 180, 0);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Finds the first dropped item within 3 blocks of the mob that matches, and fails the test if
     * none dropped. The entity is discarded so it can't be found again, and a copy of its stack is
     * returned for the player to hold.
     */
    static ItemStack pickUp(Mob near, java.util.function.Predicate<ItemStack> what) {
        ItemEntity drop = near.level().getEntitiesOfClass(ItemEntity.class, near.getBoundingBox().inflate(3)).stream()
                .filter(i -> what.test(i.getItem())).findFirst().orElseThrow();
        drop.discard();
        return drop.getItem().copy();
    }

    @Test
    void resurrectionRaisesAKilledPersonFromTheirRemains() {
        ServerPlayer p = S.player();
        ServerLevel level = p.serverLevel();
        // not a plain HUMAN, who may rise as a vengeful ghost
        Mob ada = personAhead(WaywardEntities.HUMAN_AMAZON.get(), "Ada");
        // The killing blow is aimed at the head.
        AimSystem.setAim(p, BodyPart.HEAD);
        ada.hurt(p.damageSources().playerAttack(p), 1000);
        assertFalse(ada.isAlive());
        // Cleared at once so the aim doesn't sway anything that follows.
        AimSystem.setAim(p, null);
        p.setItemInHand(InteractionHand.MAIN_HAND, pickUp(ada, s -> s.is(WaywardItems.SKULL.get())));  // the head at least

        String rite = "/waywardcraft spell resurrection";
        // Takes the messages from the kill, so the rite's first reply is the only line returned.
        S.take();
        // The requirements are checked in order: experience first, then a heart, then the rite
        // itself.
        assertEquals(List.of("You need 30 levels of experience (1395 XP)."), S.run(rite));
        p.giveExperienceLevels(30);
        assertTrue(S.run(rite).get(0).startsWith("You need 1 "));        // and a heart
        p.getInventory().add(new ItemStack(WaywardItems.HEART.get()));
        assertEquals(List.of("Ada breathes again."), S.run(rite));
        Mob risen = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(8), m -> m.isAlive()
                && m.hasCustomName() && m.getCustomName().getString().equals("Ada")).get(0);
        assertSame(WaywardEntities.HUMAN_AMAZON.get(), risen.getType());
        // Risen at full health, its type kept, with all 30 levels spent.
        assertEquals(risen.getMaxHealth(), risen.getHealth(), 0.01);
        assertEquals(0, p.experienceLevel);
        assertTrue(p.getMainHandItem().isEmpty());                        // the remains are spent
    }

    @Test
    void stitchingCutsAnAimedLimbOffAndSewsItOntoAnother() {
        ServerPlayer p = S.player();
        Mob donor = personAhead(WaywardEntities.HUMAN.get(), "Donor");
        // The refusal shows that crouching selects cutting a part off, and that cutting needs an
        // aimed part first.
        p.setShiftKeyDown(true);
        assertEquals(List.of("Aim at the part to cut off first (the aim key), then speak it crouching."),
                S.run("/waywardcraft spell stitching"));
        // Sends the aim-key packet that picks the left arm by its ordinal.
        PacketDistributor.sendToServer(new C2SAimPartPayload(BodyPart.LEFT_ARM.ordinal()));
        assertEquals(List.of("You cut off Donor's left arm."), S.run("/waywardcraft spell stitching"));
        assertTrue(BodyParts.removed(donor, BodyPart.LEFT_ARM));
        // The severed arm drops as a limb item near the donor.
        ItemStack arm = pickUp(donor, s -> s.is(WaywardItems.LIMB.get()));
        donor.discard();
        p.setShiftKeyDown(false);

        p.setItemInHand(InteractionHand.MAIN_HAND, arm);
        Mob vampire = personAhead(WaywardEntities.HUMAN.get(), "Vlad");
        RaceAPI.getRaceFrom(vampire).setRace(WaywardRaces.VAMPIRE.get(), false);
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.STITCHING.get(), 0);
        // A human's arm is refused by a vampire's flesh.
        assertEquals(List.of("The flesh rejects someone else's."), S.run("/waywardcraft spell stitching"));
        vampire.discard();

        Mob patient = personAhead(WaywardEntities.HUMAN.get(), "Patient");
        assertEquals(List.of("You sew Donor's left arm on to Patient."), S.run("/waywardcraft spell stitching"));
        assertTrue(p.getMainHandItem().isEmpty());
        // The human patient keeps the arm, and its race becomes Frankenstein.
        assertSame(WaywardRaces.FRANKENSTEIN.get(), RaceAPI.getRaceFrom(patient).getRace()
                .map(SupernaturalRaceInstance::getRace).orElseThrow());
    }

    @Test
    void horseLegsSewnOnGrowThePlayerAsTheDatapackShapesThem() {
        // The test's datapack (data/waywardcraft/data_maps/entity_type/body_shapes.json) gives a
        // horse legs 18 px long, 6 more than a player's, and leaves its arms out.
        ServerPlayer p = S.player();
        // The limb source is taken from a horse made with `create` only, never added to the world.
        LimbSource horse = LimbSource.of(EntityType.HORSE.create(p.serverLevel()));
        for (BodyPart part : List.of(BodyPart.RIGHT_ARM, BodyPart.RIGHT_LEG, BodyPart.LEFT_LEG)) {
            // Stitching is cast three times in the loop, so its cooldown is reset before each
            // cast.
            SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.STITCHING.get(), 0);
            p.setItemInHand(InteractionHand.MAIN_HAND, LimbItem.of(part, horse));
            S.run("/waywardcraft spell stitching");
            assertTrue(p.getMainHandItem().isEmpty(), "sewn on: " + part);
            if (part.isArm()) { // an arm the data leaves out reaches no further
                assertEquals(3.0, p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 1e-6);
                assertEquals(1.8f, p.getBbHeight(), 1e-6f);
            }
        }
        // Two horse legs at 18 px against a player's 12 px add 6 px, which is 6/16 = 0.375 block,
        // so the height becomes 1.8 + 0.375 = 2.175.
        assertEquals(1.8f + 6 / 16f, p.getBbHeight(), 1e-5f);
    }
}
