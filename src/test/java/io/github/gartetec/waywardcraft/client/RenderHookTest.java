/*
 * Checks three client-side choices about what gets drawn: whether a dropped sulfur item passes the
 * renderer's shouldRender test, whether a RenderLivingEvent.Pre for an entity is cancelled, and
 * whether the left-arm model parts are hidden between Pre and Post after the arm is severed. One
 * client game with operator rights is booted in a static field and shared by every test, and
 * FirstLogin.answer runs once on it before any test. Each test builds its entities on the server
 * player's level, ticks once so the client catches up, then asks the client's renderer or event
 * bus. restore runs after each test so that no race or entity carries over to the next one.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.hell.Sulfur;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the client leaves undrawn: a demon's sulfur trail for a demon viewer, fairies for those who can't see them, lost limbs. */
class RenderHookTest {
    /**
     * Static, so all tests share one game and anything a test leaves behind is seen by the tests
     * after it.
     */
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        ServerPlayer p = START.player();
        // Tests turn the player into a demon or a changeling, and the next test expects a human
        // viewer again.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Discards everything within 16 blocks except the player, including the demon, its sulfur
        // drop and the changeling.
        p.serverLevel().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(16), e -> e != p).forEach(Entity::discard);
        // One tick lets the client hear of the race change and the removals before the next test
        // starts.
        START.run("tick 1");
    }

    /** Whether the host draws that dropped item this frame (vanilla's item renderer keeps EntityRenderer's check; the stand-in has none). */
    private static boolean drawn(ItemEntity e) {
        // NoopRenderer draws nothing but keeps the base shouldRender test, so the answer comes
        // from that test alone, measured from the client player's eye position.
        return new NoopRenderer<ItemEntity>(MC.getEntityRenderDispatcher().context())
                .shouldRender(e, new Frustum(), MC.player.getX(), MC.player.getEyeY(), MC.player.getZ());
    }

    @Test
    void aDemonsSulfurTrailIsNotDrawnForADemonButPlainSulfurIs() {
        ServerPlayer p = START.player();
        // No AI keeps the demon standing where the drop is searched for.
        Mob demon = WaywardEntities.HUMAN_DEMON.get().create(p.level());
        demon.moveTo(2.5, 64, 2.5, 0, 0);
        demon.setNoAi(true);
        p.level().addFreshEntity(demon);
        Sulfur.trail(demon); // what a walking demon leaves behind now and then
        // get(0) throws if Sulfur.trail dropped no item within one block of the demon's box.
        ItemEntity dropped = p.serverLevel().getEntitiesOfClass(ItemEntity.class, demon.getBoundingBox().inflate(1)).get(0);
        // The client's copies of that drop and of a plain sulfur item.
        ItemEntity trail = new ItemEntity(MC.level, 2.5, 64, 2.5, dropped.getItem().copy());
        ItemEntity plain = new ItemEntity(MC.level, 2.5, 64, 2.5, Sulfur.stack(1));
        // While the viewer is still human, the trail is drawn like any other item.
        assertTrue(drawn(trail));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        // The tick sends the new race to the client, where the render check reads it.
        START.run("tick 1");
        // Both items are sulfur at the same spot, so only the trail's stack data can explain why
        // one is hidden and the other is drawn.
        assertFalse(drawn(trail));
        assertTrue(drawn(plain));
    }

    @Test
    void fairiesAreHiddenFromThoseWhoCannotSeeThemAndShownToAFairy() {
        ServerPlayer p = START.player();
        Mob changeling = WaywardEntities.HUMAN_CHANGELING.get().create(p.level());
        changeling.moveTo(2.5, 64, 2.5, 0, 0);
        changeling.setNoAi(true);
        p.level().addFreshEntity(changeling);
        // Without this call the entity is only of the changeling type and has not become a monster
        // kind.
        MonsterUtil.become(changeling, MonsterKind.CHANGELING, MonsterTier.NORMAL); // as its spawn does
        // Created but never added to the level; it only has to pass through the render event.
        LivingEntity human = WaywardEntities.HUMAN.get().create(p.level());
        START.run("tick 1");
        assertTrue(cancelled(changeling));
        assertFalse(cancelled(human));
        // Once the viewer is a changeling too, the same changeling is drawn again.
        MonsterUtil.become(p, MonsterKind.CHANGELING, MonsterTier.NORMAL);
        START.run("tick 1");
        assertFalse(cancelled(changeling));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aSeveredArmIsHiddenWhileThePlayerIsDrawnAndShownAgainAfter() {
        ServerPlayer p = START.player();
        // Saved before the arm is cut off, so the finally block can put the body back even if an
        // assertion fails.
        CompoundTag whole = BodyParts.snapshot(p);
        BodyParts.sever(p, BodyPart.LEFT_ARM);
        START.run("tick 1");
        // The model belongs to the renderer and is reused each frame, so the visibility flags seen
        // here are the ones left behind by the event handlers.
        LivingEntityRenderer renderer = (LivingEntityRenderer) MC.getEntityRenderDispatcher().getRenderer(MC.player);
        PlayerModel<?> model = (PlayerModel<?>) renderer.getModel();
        try {
            // Partial tick 1 and packed light 0xF000F0 are just values the event needs; the
            // handlers are expected to switch off only the severed side.
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(MC.player, renderer, 1F, new PoseStack(), MC.renderBuffers().bufferSource(), 0xF000F0));
            assertFalse(model.leftArm.visible || model.leftSleeve.visible);
            assertTrue(model.rightArm.visible);
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(MC.player, renderer, 1F, new PoseStack(), MC.renderBuffers().bufferSource(), 0xF000F0));
            // Post has to turn both parts back on, or the arm would stay hidden for every later
            // use of this model.
            assertTrue(model.leftArm.visible && model.leftSleeve.visible);
        } finally {
            BodyParts.restore(p, whole);
        }
    }

    /** Whether the client's render of that entity is called off, as the host asks before drawing a living entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean cancelled(LivingEntity e) {
        LivingEntityRenderer renderer = (LivingEntityRenderer) MC.getEntityRenderDispatcher().getRenderer(e);
        // Posts a Pre event as drawing does and reports whether a handler cancelled it.
        return NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(e, renderer, 1F, new PoseStack(), MC.renderBuffers().bufferSource(), 0xF000F0)).isCanceled();
    }
}
