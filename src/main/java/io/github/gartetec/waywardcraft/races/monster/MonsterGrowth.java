/*
 * Turns player activity into progress on a species Skill Tree. init registers the class's static
 * handlers on the NeoForge bus, plus listeners for ability activation and spell casts, so nothing
 * here fires until init has run. Every handler picks a tree name, either from treeOf or from the
 * player's MonsterKind, and hands it to feed. feed looks the tree up under the waywardcraft
 * namespace and adds the amount to that tree's points. Ghoul and zombie players grow only through
 * kills and abilities, because the eating and timed handlers need a monster race.
 */
package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.ability.api.AbilityEvents;
import io.github.gartetec.supernaturalcore.event.EventResult;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellEvents;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.waywardcraft.item.HeartItem;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Feeds progress into a player's species Skill Tree: killing human-likes and enemies, using
 * abilities, successful spell casts, eating the right items, and time spent shifted or flying.
 */
public final class MonsterGrowth {
    private MonsterGrowth() {
    }

    public static final double PER_POINT = 100.0;

    public static void init() {
        NeoForge.EVENT_BUS.register(MonsterGrowth.class);

        // Using a power (SupernaturalCore ability activation) feeds the player's tree.
        AbilityEvents.ACTIVATE_ABILITY.register((storage, instance, entity, key, mode) -> {
            if (entity instanceof ServerPlayer p) {
                String tree = treeOf(p);
                if (tree != null) {
                    // Every activation by a player who has a tree earns a flat 4, whatever the
                    // ability or mode.
                    feed(p, tree, 4.0);
                }
            }
            return EventResult.pass();
        });

        // A witch learns with every successful casting.
        SpellEvents.POST_CAST.register((ctx, result) -> {
            // Only a success result counts, and the caster must be a Wicked Witch kind.
            if (result == SpellResult.SUCCESS && ctx.casterPlayer() != null
                    && MonsterUtil.isKind(ctx.casterPlayer(), MonsterKind.WICKED_WITCH)) {
                // The literal name equals the id of MonsterKind.WICKED_WITCH, so it reaches the
                // same tree that the kind overload would.
                feed(ctx.casterPlayer(), "wicked_witch", 8.0);
            }
        });
    }


    /**
     * Monster races take priority; only without one does the RaceAPI race give "ghoul" or
     * "zombie", and any other case yields null, which callers treat as nothing to feed.
     */
    public static @Nullable String treeOf(Player p) {
        MonsterRace race = MonsterUtil.monsterRace(p);
        if (race != null) {
            return race.getKind().id();
        }
        var r = RaceAPI.getRaceFrom(p).getRace().map(raceInstance -> raceInstance.getRace()).orElse(null);
        if (r == WaywardRaces.GHOUL.get()) {
            return "ghoul";
        }
        if (r == WaywardRaces.ZOMBIE.get()) {
            return "zombie";
        }
        return null;
    }

    public static void feed(ServerPlayer player, String treeName, double amount) {
        if (amount <= 0) {
            return;
        }
        var tree = SkillTreeManager.get(ResourceLocation.fromNamespaceAndPath("waywardcraft", treeName), false);
        // A name with no registered tree silently adds nothing.
        if (tree == null) {
            return;
        }
        SkillAPI.addProgress(player, tree.pointsId(), amount);
    }

    public static void feed(ServerPlayer player, MonsterKind kind, double amount) {
        feed(player, kind.id(), amount);
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // The entity credited with the kill must be a server player, and killing oneself earns
        // nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || event.getEntity() == killer) {
            return;
        }
        String tree = treeOf(killer);
        if (tree == null) {
            return;
        }
        LivingEntity dead = event.getEntity();
        // Players and humanlike-tagged entities both count as a person, and this is tested before
        // Enemy, so a humanlike enemy pays the person rate.
        boolean person = dead instanceof Player || dead.getType().is(SpeciesTags.HUMANLIKE);
        MonsterRace race = MonsterUtil.monsterRace(killer);

        // Amazons earn on every kill: 30 for a person, 15 for an enemy, 5 for anything else such
        // as a passive animal; the return skips the general rates below.
        if (race != null && race.getKind() == MonsterKind.AMAZON) {
            feed(killer, tree, person ? 30.0 : dead instanceof Enemy ? 15.0 : 5.0);
            return;
        }

        // Other kinds get 25 for a person, 6 for an enemy, and nothing for other kills.
        if (person) {
            feed(killer, tree, 25.0);
        } else if (dead instanceof Enemy) {
            feed(killer, tree, 6.0);
        }
    }

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        MonsterRace race = MonsterUtil.monsterRace(p);
        if (race == null) {
            return;
        }
        ItemStack s = event.getItem();
        switch (race.getKind()) {
            case WEREWOLF -> {
                if (s.is(WaywardItems.HEART.get())) {
                    // The heart's component sets the rate: 30 for a humanlike heart, 8 otherwise.
                    feed(p, race.getKind(), HeartItem.component(s).humanlike() ? 30.0 : 8.0);
                }
            }
            case KITSUNE -> {
                if (s.is(WaywardItems.PITUITARY_GLAND.get())) {
                    feed(p, race.getKind(), 40.0);
                }
            }
            case RUGARU -> {
                if (s.is(WaywardItems.HUMAN_FLESH.get())) {
                    feed(p, race.getKind(), 25.0);
                }
            }
            case VAMPIRE, VETALA -> {
                if (s.is(WaywardItems.BLOOD_BOTTLE.get())) {
                    feed(p, race.getKind(), 10.0);
                }
            }
            default -> {
            }
        }
    }


    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs only on ticks that are multiples of 20, so at the normal 20 ticks per second the
        // rates below accrue once a second.
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            MonsterRace race = MonsterUtil.monsterRace(p);
            if (race == null) {
                continue;
            }
            MonsterKind kind = race.getKind();
            // A mimic shape or a stored shift name means the player is currently shifted.
            boolean shifted = MimicShapeService.currentShape(p) != null
                    || p.getPersistentData().contains("waywardcraft:shift_name");
            // Only these four kinds profit from being shifted; at 1.5 per check that is about 90
            // per minute.
            if (shifted && (kind == MonsterKind.SHAPESHIFTER || kind == MonsterKind.CHANGELING
                    || kind == MonsterKind.SKINWALKER || kind == MonsterKind.KITSUNE)) {
                feed(p, kind, 1.5);
            }
            // A Tink earns 1 per check while its flying flag is set, roughly 60 per minute.
            if (kind == MonsterKind.TINK && p.getAbilities().flying) {
                feed(p, kind, 1.0);
            }
        }
    }
}
