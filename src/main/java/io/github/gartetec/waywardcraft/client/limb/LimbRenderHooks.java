package io.github.gartetec.waywardcraft.client.limb;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.Crawling;
import io.github.gartetec.waywardcraft.combat.GraftSize;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Hide the entity's own parts while a limb is removed, grafted or rotting, and restore
 * them after the render.
 */
public final class LimbRenderHooks {

    private LimbRenderHooks() {}

    /** Parts this subscriber turned off, and what they were before it did. */
    private record Hidden(ModelPart part, boolean wasVisible) {}

    // Parts hidden per render: pushed in Pre, popped in Post.
    private static final Deque<List<Hidden>> STACK = new ArrayDeque<>();
    // Whether Pre raised the pose stack, so Post can pop it.
    private static final Deque<Boolean> RAISED = new ArrayDeque<>();

    /** The entity whose armour is being drawn. */
    private static @Nullable LivingEntity armourOf;

    public static void init() {
        // Lowest priority, and no cancelled events: when another listener cancels Pre, nothing is
        // pushed, matching the Post that is then never fired.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LimbRenderHooks::onPre);
        NeoForge.EVENT_BUS.addListener(LimbRenderHooks::onPost);
        NeoForge.EVENT_BUS.addListener(LimbRenderHooks::onClientTick);
        // GeckoLib support only when that mod is loaded.
        if (ModList.get().isLoaded("geckolib"))
            GeoLimbs.init();
    }

    private static void onPre(RenderLivingEvent.Pre<?, ?> event) {
        List<Hidden> hidden = new ArrayList<>();
        // Pushed before any early return, so each Post pops the entry its own Pre pushed, even
        // when one render is nested inside another.
        STACK.push(hidden);
        LivingEntity e = event.getEntity();
        // Before every early return, so grown bodies are raised whatever their limbs.
        float raise = GraftSize.extraHeight(e);
        // Pushed every time, for the same pairing; false means Post pops nothing.
        RAISED.push(raise > 0F);
        if (raise > 0F) {
            event.getPoseStack().pushPose();
            // raise is in blocks and applies to the entity's whole render.
            event.getPoseStack().translate(0F, raise, 0F);
        }
        int id = e.getId();
        if (!ClientBodyParts.anyRemoved(id) && ClientBodyParts.grafts(id).isEmpty()
                && !ClientBodyParts.anyRotting(id)) return;
        // Ghost races are left whole.
        if (RaceUtil.isGhostRace(RaceAPI.getRaceFrom(e)
                .getRace().map(SupernaturalRaceInstance::getRace).orElse(null))) return;
        EntityModel<?> model = event.getRenderer().getModel();
        if (model instanceof HumanoidModel<?> h) {
            for (BodyPart p : BodyPart.LIMBS) {
                if (ClientBodyParts.removed(id, p)
                        || ClientBodyParts.graft(id, p) != null
                        || GraftLayer.rotting(id, p)) {
                    // Removed, grafted and rotting parts all go, because GraftLayer draws the
                    // graft or the rotting own limb in their place.
                    hide(hidden, LimbModels.part(h, p));
                    // Hide the matching outer layer too, or it floats alone.
                    ModelPart outer = LimbModels.overlay(h, p);
                    if (outer != null) hide(hidden, outer);
                }
            }
        } else if (model instanceof HierarchicalModel<?> m) {
            // Models with a named part tree: hide removed parts by name.
            boolean armGone = false;
            // Named-part models only lose removed parts; grafts and rot leave them shown.
            for (BodyPart p : BodyPart.LIMBS) {
                if (ClientBodyParts.removed(id, p)) {
                    ModelPart mp = LimbModels.named(m.root(), p);
                    if (mp != null) hide(hidden, mp);
                    armGone |= p.isArm();
                }
            }
            // A shared "arms" part goes when either arm does.
            if (armGone && m.root().hasChild("arms"))
                hide(hidden, m.root().getChild("arms"));
        }
    }

    private static void hide(List<Hidden> hidden, ModelPart part) {
        // Keeps the prior value, so a part already hidden by someone else stays hidden afterwards.
        hidden.add(new Hidden(part, part.visible));
        part.visible = false;
    }

    private static void onPost(RenderLivingEvent.Post<?, ?> event) {
        // poll returns null on an empty stack rather than throwing.
        List<Hidden> hidden = STACK.poll();
        Boolean raised = RAISED.poll();
        if (raised != null && raised) event.getPoseStack().popPose();
        // Restoring newest first matters when a part is hidden twice. TORSO and HEART both map to
        // the body, so the second record holds false and the first restores the original value.
        if (hidden == null) return;
        // Restore in reverse order.
        for (int i = hidden.size() - 1; i >= 0; i--)
            hidden.get(i).part().visible = hidden.get(i).wasVisible();
    }

    /**
     * Remember which entity's armour is about to be drawn.
     */
    public static void beginArmour(LivingEntity entity) {
        // Stays set until the next call; trimArmour reads whatever was set last.
        armourOf = entity;
    }

    /** Hide the armour pieces over that entity's removed limbs. */
    public static void trimArmour(HumanoidModel<?> armour) {
        LivingEntity e = armourOf;
        if (e == null || !ClientBodyParts.anyRemoved(e.getId())) return;
        for (BodyPart part : BodyPart.LIMBS)
            if (ClientBodyParts.removed(e.getId(), part))
                LimbModels.part(armour, part).visible = false;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Crawling is not updated while paused or with no level.
        if (mc.level == null || mc.isPaused()) return;
        // Update crawling for each player from whether they have legs.
        for (Player p : mc.level.players())
            Crawling.update(p, ClientBodyParts.legless(p.getId()));
    }
}
