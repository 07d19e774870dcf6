/*
 * Connects WaywardCraft's races, magic schools, monster ranks and config to the skill tree
 * library. It registers condition and reward factories, each built from a node's JSON, along with
 * config-backed evolution chances. init() runs the registrations and also hooks ability
 * activation, successful spell casts, deaths, logins and ticks, so that using powers and killing
 * add progress to tree currencies through SkillAPI. Spell upgrade rewards write one entry per
 * reward id into a compound in player persistent data, and upgradeLevels resolves each id back to
 * its tree node to sum them. LAST_POWER, keyed by player UUID, links the combat power a player
 * last used to a kill that follows within KILL_WINDOW ticks.
 */
package io.github.gartetec.waywardcraft.skill;

import com.google.gson.JsonObject;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillCondition;
import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillReward;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.item.AncientWritingsItem;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChildSystem;
import io.github.gartetec.waywardcraft.races.special_child.SpecialType;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * AkosEvilSkillTree integration: the conditions, rewards and chances only WaywardCraft
 * can evaluate, plus skill progress from practicing powers and from kills.
 */
public final class WaywardSkills {
    public static final int EXPERIENCE_PER_POINT = 100;
    /**
     * Holds the same string as the first legacy key that migrateCarries drains on login.
     */
    private static final String CARRY_KEY = "waywardcraft:skill_xp_carry";
    private WaywardSkills() {}

    /**
     * Builds ids in the waywardcraft namespace, such as chance ids and the demon and angel tree
     * ids passed to markRolled.
     */
    private static ResourceLocation wc(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    /**
     * Registers everything only WaywardCraft can evaluate: config-tuned chances,
     * races, magic schools, the Ancient Writings, monster ranks, effects and flags.
     */
    public static void init() {
        // Sets up the practice and kill listeners and the evolution chances before the JSON-driven
        // condition and reward factories below.
        initPractice();
        initEvolutions();

        // Each factory gets the node's JSON and returns a Simple holding a predicate and the
        // requirement text. Server players are tested through SpellSupport.isAngelic, while other
        // players fall back to their race from RaceAPI, which is null when none is set.
        SkillCondition.register("waywardcraft:angelic", json -> new SkillCondition.Simple(json,
                p -> p instanceof ServerPlayer sp ? SpellSupport.isAngelic(sp) : RaceUtil.isAngelicRace(RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null)),
                Component.literal("Be an angel")));
        SkillCondition.register("waywardcraft:demonic", json -> new SkillCondition.Simple(json,
                p -> RaceUtil.isDemonRace(RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null)),
                Component.literal("Be a demon")));
        SkillCondition.register("waywardcraft:ghost", json -> new SkillCondition.Simple(json,
                p -> RaceUtil.isGhostRace(RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null)),
                Component.literal("Be a ghost")));
        // A player counts as a monster only while MonsterUtil resolves a monster race for them.
        SkillCondition.register("waywardcraft:monster", json -> new SkillCondition.Simple(json,
                p -> MonsterUtil.monsterRace(p) != null,
                Component.literal("Be a monster")));

        // A magic school is open to its own kind, or after 8 pages of Ancient Writings.
        SkillCondition.register("waywardcraft:school", json -> {
            // The school id is looked up once, when the condition is built. An unknown id yields
            // null, so the condition never passes and its text says "that magic" instead of
            // failing.
            var school = MagicSchool.byId(json.get("school").getAsString());
            return new SkillCondition.Simple(json, p -> school != null && school.open(p),
                    Component.literal("Know " + (school == null ? "that magic" : school.title()) + " (your own kind's, or 8 pages of Ancient Writings)"));
        });
        SkillCondition.register("waywardcraft:demon_tier", json -> {
            // min defaults to 1 and is compared with the race's demon tier. With {"min":2} a
            // tier-2 demon passes, and the text reads "crossroads demon or higher".
            int min = json.has("min") ? json.get("min").getAsInt() : 1;
            return new SkillCondition.Simple(json,
                    p -> RaceUtil.demonTier(RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null)) >= min,
                    Component.literal(min >= 2 ? "Be a crossroads demon or higher" : "Be a demon"));
        });
        SkillCondition.register("waywardcraft:monster_kind", json -> {
            // As with schools, an unknown kind id leaves kind null, so no player meets the
            // condition.
            var kind = MonsterKind.byId(json.get("kind").getAsString());
            return new SkillCondition.Simple(json,
                    p -> kind != null && MonsterUtil.isKind(p, kind),
                    Component.literal("Be a " + (kind == null ? "monster" : kind.displayName())));
        });
        SkillCondition.register("waywardcraft:special_type", json -> {
            // Same pattern with the special_type key: an unknown type never matches and is
            // described generically.
            var type = SpecialType.byId(json.get("special_type").getAsString());
            return new SkillCondition.Simple(json,
                    p -> type != null && io.github.gartetec.waywardcraft.races.special_child.SpecialChild.hasType(p, type),
                    Component.literal("Be a " + (type == null ? "special child" : type.title())));
        });
        SkillCondition.register("waywardcraft:hell_knight", json -> new SkillCondition.Simple(json,
                p -> io.github.gartetec.waywardcraft.races.mark.MarkOfCain.isHellKnight(p),
                Component.literal("Be a Knight, Prince or White Eyes of Hell")));
        // Read from the currency MarkOfCain mirrors the Mark into.
        SkillCondition.register("waywardcraft:mark_of_cain", json -> new SkillCondition.Simple(json,
                p -> SkillAPI.getPoints(p, io.github.gartetec.waywardcraft.races.mark.MarkOfCain.CUR_MARK) > 0,
                Component.literal("Bear the Mark of Cain")));

        SkillCondition.register("waywardcraft:config", json -> {
            // The key is read once, but the switch runs on every check, so a config change applies
            // without rebuilding trees. Unknown keys fall through to true, which means only
            // naturalArchAngel can block here.
            String key = json.get("key").getAsString();
            return new SkillCondition.Simple(json,
                    p -> switch (key) {
                        case "naturalArchAngel" -> WaywardConfig.allowNaturalArchAngel();
                        default -> true;
                    },
                    Component.literal("Allowed by the server (" + key + ")"));
        });

        SkillReward.register("waywardcraft:become_race", (json, uid) -> {
            // The race id is parsed when the reward is built, while the registry lookup waits
            // until apply, so a race that is missing from the registry simply does nothing.
            ResourceLocation race = ResourceLocation.parse(json.get("race").getAsString());
            return new SkillReward() {
                public void apply(ServerPlayer player) {
                    var r = RaceAPI.getRaceRegistry().get(race);
                    var current = RaceAPI.getRaceFrom(player).getRace().map(i -> i.getRace()).orElse(null);
                    // Nothing happens if the race is unknown or the player already has it, so
                    // applying twice has no effect. The arch angel check matches on the path
                    // alone, whatever the namespace.
                    if (r != null && current != r) {
                        if (race.getPath().equals("arch_angel") && !io.github.gartetec.waywardcraft.config.WaywardConfig.allowNaturalArchAngel())
                            return;
                        // The world's game rule can lock top-tier races.
                        if (io.github.gartetec.waywardcraft.registry.WaywardGameRules.isTopTierLocked(player.serverLevel(), race)) {
                            // The true flag sends the refusal to the action bar instead of chat.
                            player.displayClientMessage(Component.literal("This world does not allow that.")
                                    .withStyle(net.minecraft.ChatFormatting.RED), true);
                            return;
                        }
                        RaceAPI.getRaceFrom(player).setRace(r, false);
                    }
                }
                // Revoking the skill leaves the granted race in place.
                public void revoke(ServerPlayer player) {}
                public Component describe() {
                    // The translation key is built from the id, so waywardcraft:arch_angel becomes
                    // "waywardcraft.race.arch_angel".
                    return Component.literal("Become ").append(Component.translatable(race.getNamespace() + ".race." + race.getPath()));
                }
                public JsonObject toJson() { return json; }
            };
        });

        SkillCondition.register("waywardcraft:read_writings", json -> new SkillCondition.Simple(json,
                p -> SkillAPI.getPoints(p, READ_WRITINGS) > 0 || SkillAPI.getPoints(p, io.github.gartetec.waywardcraft.races.special_child.SpecialChild.currencyFor(io.github.gartetec.waywardcraft.races.special_child.SpecialType.WITCH)) > 0,
                Component.literal("Read the Ancient Writings")));
        SkillCondition.register("waywardcraft:read_page", json -> {
            ResourceLocation spell = ResourceLocation.parse(json.get("spell").getAsString());
            // Each spell page has its own read currency, resolved once here; the witch currency
            // satisfies every page.
            ResourceLocation cur = AncientWritingsItem.readCurrency(spell);
            return new SkillCondition.Simple(json,
                    p -> SkillAPI.getPoints(p, cur) > 0 || SkillAPI.getPoints(p, io.github.gartetec.waywardcraft.races.special_child.SpecialChild.currencyFor(io.github.gartetec.waywardcraft.races.special_child.SpecialType.WITCH)) > 0,
                    Component.literal("Read the page of ").append(Component.translatable(spell.getNamespace() + ".spell." + spell.getPath())));
        });

        SkillCondition.register("waywardcraft:angel_tier", json -> {
            // The text indexes names by min clamped to 0..4. The default min 1 reads "a Rit Zien",
            // min 9 reads "God", and a negative min reads "an angel".
            int min = json.has("min") ? json.get("min").getAsInt() : 1;
            String[] names = {"an angel", "a Rit Zien", "a Seraphim", "an Arch Angel", "God"};
            return new SkillCondition.Simple(json,
                    p -> RaceUtil.angelTier(RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null)) >= min,
                    Component.literal("Be at least " + names[Math.max(0, Math.min(4, min))]));
        });

        SkillReward.register("waywardcraft:spell_upgrade", (json, uid) -> {
            ResourceLocation spell = ResourceLocation.parse(json.get("spell").getAsString());
            // levels defaults to 1 when the JSON omits it.
            int levels = json.has("levels") ? json.get("levels").getAsInt() : 1;
            return new SkillReward() {
                // Keyed by the reward's id, so re-applying never stacks and
                // revoking removes the right entry.
                public void apply(ServerPlayer player) {
                    // getCompound hands back a fresh empty tag when the key is absent, so the tag
                    // is put back to make sure the new entry is stored.
                    var tag = player.getPersistentData().getCompound(UPGRADES_KEY);
                    // The entry's key is the reward uid string; upgradeLevels later splits it to
                    // find the reward and check which spell it targets.
                    tag.putInt(uid.toString(), levels);
                    player.getPersistentData().put(UPGRADES_KEY, tag);
                }
                public void revoke(ServerPlayer player) {
                    var tag = player.getPersistentData().getCompound(UPGRADES_KEY);
                    // Only this reward's entry is removed, which leaves upgrades from other skills
                    // on the same spell intact.
                    tag.remove(uid.toString());
                    player.getPersistentData().put(UPGRADES_KEY, tag);
                }
                public Component describe() {
                    // With levels 2 the text reads "+2 levels to " followed by the translated
                    // spell name; with 1 the plural s is dropped.
                    return Component.literal("+" + levels + " level" + (levels == 1 ? "" : "s") + " to ")
                            .append(Component.translatable(spell.getNamespace() + ".spell." + spell.getPath()));
                }
                public JsonObject toJson() { return json; }
            };
        });

        SkillReward.register("waywardcraft:flag", (json, uid) -> {
            // key is used directly as the persistent data key, and name, which defaults to key, is
            // only the display text.
            String key = json.get("key").getAsString();
            String name = json.has("name") ? json.get("name").getAsString() : key;
            return new SkillReward() {
                public void apply(ServerPlayer player) {
                    // Revoke removes the key instead of writing false; either way, getBoolean
                    // reads false afterwards.
                    player.getPersistentData().putBoolean(key, true);
                }
                public void revoke(ServerPlayer player) {
                    player.getPersistentData().remove(key);
                }
                public Component describe() { return Component.literal(name); }
                public JsonObject toJson() { return json; }
            };
        });

        SkillReward.register("waywardcraft:passive_effect", (json, uid) -> {
            ResourceLocation effect = ResourceLocation.parse(json.get("effect").getAsString());
            // amplifier defaults to 0, and the text shows amplifier + 1, so 0 displays as level 1.
            int amplifier = json.has("amplifier") ? json.get("amplifier").getAsInt() : 0;
            return new SkillReward() {
                public void apply(ServerPlayer player) {
                    // Apply and revoke pass the same effect and amplifier pair, so revoke targets
                    // exactly what apply added.
                    SpecialChildSystem.addPassiveEffect(player, effect, amplifier);
                }
                public void revoke(ServerPlayer player) {
                    SpecialChildSystem.removePassiveEffect(player, effect, amplifier);
                }
                public Component describe() {
                    return Component.literal("Permanent ")
                            .append(Component.translatable("effect." + effect.getNamespace() + "." + effect.getPath()))
                            .append(Component.literal(" " + (amplifier + 1)));
                }
                public JsonObject toJson() { return json; }
            };
        });

        SkillCondition.register("waywardcraft:monster_counter", json -> {
            // The count is read from the monster instance's tag under key, and it is 0 for
            // non-monsters or instances without a tag. what defaults to key and labels the
            // requirement.
            String key = json.get("key").getAsString();
            int min = json.get("min").getAsInt();
            String what = json.has("what") ? json.get("what").getAsString() : key;
            java.util.function.ToIntFunction<net.minecraft.world.entity.player.Player> count =
                    p -> MonsterUtil.monsterInstance(p)
                            .map(i -> i.getTag() == null ? 0 : i.getTag().getInt(key)).orElse(0);
            // The fourth argument is a per-player label showing progress. The count is capped at
            // min there, so a count of 7 against min 5 shows "(5/5)".
            return new SkillCondition.Simple(json, p -> count.applyAsInt(p) >= min,
                    Component.literal(what + " (" + min + ")"),
                    p -> Component.literal(what + " (" + Math.min(min, count.applyAsInt(p)) + "/" + min + ")"));
        });

        SkillCondition.register("waywardcraft:monster_tier", json -> {
            // The tier name is upper-cased in the root locale, so "alpha" parses as ALPHA. The
            // comparison uses ordinals, so declaration order in MonsterTier sets the ranking, and
            // every min other than ALPHA is labelled "Elite".
            MonsterTier min = MonsterTier.valueOf(json.get("min").getAsString().toUpperCase(java.util.Locale.ROOT));
            return new SkillCondition.Simple(json, p -> {
                MonsterRace r = MonsterUtil.monsterRace(p);
                return r != null && r.getTier().ordinal() >= min.ordinal();
            }, Component.literal("Be " + (min == MonsterTier.ALPHA ? "an Alpha" : "Elite")));
        });

        // Met once the player's remaining soul is at or below the given amount.
        SkillCondition.register("waywardcraft:soul_left", json -> {
            // The remaining soul is the MAX_SOUL attribute minus the damaged soul, or 100 when the
            // attribute is absent. With max 30, a max soul of 100 and 75 damaged, 25 is left, so
            // the condition is met and the label shows "(25 left)", rounded up.
            double max = json.get("max").getAsDouble();
            java.util.function.ToDoubleFunction<net.minecraft.world.entity.player.Player> left = p -> {
                var a = p.getAttribute(io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes.MAX_SOUL);
                return a == null ? 100.0 : a.getValue() - io.github.gartetec.waywardcraft.races.ghost.GhostUtil.getDamagedSoul(p);
            };
            return new SkillCondition.Simple(json, p -> left.applyAsDouble(p) <= max,
                    Component.literal("Soul worn down to " + (int) max),
                    p -> Component.literal("Soul worn down to " + (int) max + " ("
                            + (int) Math.ceil(left.applyAsDouble(p)) + " left)"));
        });

        // Revoke is empty, so the awakening stays even if the skill is taken back.
        SkillReward.register("waywardcraft:rit_zien", (json, uid) -> new SkillReward() {
            public void apply(ServerPlayer player) { io.github.gartetec.waywardcraft.races.angel.AngelTypes.awakenRitZien(player); }
            public void revoke(ServerPlayer player) {}
            public Component describe() { return Component.literal("Become a Rit Zien"); }
            public JsonObject toJson() { return json; }
        });
        SkillReward.register("waywardcraft:arch_candidate", (json, uid) -> new SkillReward() {
            public void apply(ServerPlayer player) {
                // The candidate is created only when the player is not one yet, so applying again
                // does not repeat makeCandidate.
                if (!io.github.gartetec.waywardcraft.races.special_child.SpecialChild.isCandidate(player))
                    io.github.gartetec.waywardcraft.races.special_child.SpecialChild.makeCandidate(player);
            }
            public void revoke(ServerPlayer player) {}
            public Component describe() { return Component.literal("Become an Arch Angel Candidate"); }
            public JsonObject toJson() { return json; }
        });
    }

    /** Currency that marks the Ancient Writings as read. */
    public static final ResourceLocation READ_WRITINGS =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "read_writings");
    private static final String UPGRADES_KEY = "waywardcraft:spell_upgrades";

    /** Extra levels this player has on the spell, from trained skills. */
    public static int upgradeLevels(ServerPlayer player, ResourceLocation spell) {
        // Each entry key is a reward uid. For example, "waywardcraft:fire/bolt/0" resolves to tree
        // waywardcraft:fire, node bolt and reward index 0. Entries whose id, tree, node or index
        // no longer resolve are skipped. The levels of those whose reward JSON names this spell
        // are added together.
        var tag = player.getPersistentData().getCompound(UPGRADES_KEY);
        int total = 0;
        for (String key : tag.getAllKeys()) {
            ResourceLocation uid = ResourceLocation.tryParse(key);
            if (uid == null) continue;
            // Reward ids are <tree>/<skill>/<reward index>.
            String[] parts = uid.getPath().split("/");
            if (parts.length < 3) continue;
            var tree = io.github.gartetec.akosevilskilltree.SkillTreeManager.get(
                    ResourceLocation.fromNamespaceAndPath(uid.getNamespace(), parts[0]), false);
            if (tree == null) continue;
            var node = tree.skills().get(parts[1]);
            if (node == null) continue;
            int idx = Integer.parseInt(parts[2]);
            // An index past the node's reward list is skipped, which covers trees whose rewards
            // were edited after the entry was stored.
            if (idx >= node.rewards().size()) continue;
            var rj = node.rewards().get(idx).toJson();
            // The spell is matched as the full namespaced string from the reward JSON.
            if (rj.has("spell") && spell.toString().equals(rj.get("spell").getAsString()))
                total += tag.getInt(key);
        }
        return total;
    }

    /**
     * Only read by migrateCarries, which moves its contents into SkillAPI currencies.
     */
    private static final String PRACTICE_CARRY_KEY = "waywardcraft:practice_carry";
    public static final double PRACTICE_PER_USE = 1.0;
    /**
     * One qualifying kill is worth as much practice as twenty uses.
     */
    public static final double PRACTICE_PER_KILL = 20.0;

    /**
     * Using a power trains the skill trees that reward it; toggled abilities train
     * once a second while they are on.
     */
    private static void initPractice() {
        // SpellAbility activations are left to the POST_CAST hook below, which credits spells
        // under their spell id. Every activation returns pass.
        io.github.gartetec.supernaturalcore.ability.api.AbilityEvents.ACTIVATE_ABILITY.register((storage, instance, entity, key, mode) -> {
            if (entity instanceof ServerPlayer player
                    && !(instance.getAbility() instanceof io.github.gartetec.supernaturalcore.spell.SpellAbility)) {
                practiceAbility(player, instance.getAbility(), PRACTICE_PER_USE);
                ResourceLocation id = AbilityAPI.getAbilityRegistry().getId(instance.getAbility());
                // Only abilities that report themselves combat-usable become the last power that a
                // following kill can credit.
                if (id != null && instance.getAbility().isCombatUsable(instance, entity)) notePower(player, id, false);
            }
            return io.github.gartetec.supernaturalcore.event.EventResult.pass();
        });
        io.github.gartetec.supernaturalcore.spell.SpellEvents.POST_CAST.register((ctx, result) -> {
            // Only successful casts by a player caster count; failed casts and non-player casters
            // give no practice.
            if (result == SpellResult.SUCCESS && ctx.casterPlayer() != null) {
                ResourceLocation id = SpellAPI.getSpellRegistry().getId(ctx.spell());
                if (id != null) {
                    practice(ctx.casterPlayer(), id, true, PRACTICE_PER_USE);
                    // Only spells that declare themselves combat-usable count towards kill practice.
                    if (ctx.spell().isCombatAllowed()) {
                        notePower(ctx.casterPlayer(), id, true);
                    }
                }
            }
        });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WaywardSkills::onKill);
        // Kills also give progress to every available tree.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WaywardSkills::onKillProgress);
        // Progress stored under older carry keys moves into SkillAPI on login.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WaywardSkills::onLoginMigrate);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // This runs once every 20 server ticks, so each toggled learned ability practises once
            // a second at the normal tick rate.
            if (e.getServer().getTickCount() % 20 != 0) return;
            for (ServerPlayer player : e.getServer().getPlayerList().getPlayers())
                for (var inst : AbilityAPI.getAbilitiesFrom(player).getLearnedAbilities().values())
                    if (inst.isToggled()) practiceAbility(player, inst.getAbility(), PRACTICE_PER_USE);
        });
    }

    /** The combat power a player last used, and when. */
    private record LastPower(ResourceLocation id, boolean spell, long time) {}
    /**
     * Holds one entry per player, and each newly used combat power overwrites it, so only the most
     * recent one can earn kill credit.
     */
    private static final java.util.Map<java.util.UUID, LastPower> LAST_POWER = new java.util.HashMap<>();
    /**
     * Measured in game ticks: 200 is ten seconds at 20 ticks a second.
     */
    private static final long KILL_WINDOW = 200L;

    private static void notePower(ServerPlayer player, ResourceLocation id, boolean spell) {
        // The time is stamped from the player's level game time, which is the clock onKill
        // compares against.
        LAST_POWER.put(player.getUUID(), new LastPower(id, spell, player.level().getGameTime()));
    }

    /**
     * A kill by supernatural damage, made within the kill window after using a combat
     * power, trains that power.
     */
    private static void onKill(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // Only kills by a server player count, and killing oneself is ignored.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || event.getEntity() == killer) return;
        LastPower last = LAST_POWER.get(killer.getUUID());
        // If the power was used at tick 1000, a death at tick 1200 still counts because the gap is
        // not over 200, while a death at tick 1201 does not.
        if (last == null || killer.level().getGameTime() - last.time() > KILL_WINDOW) return;
        var source = event.getSource();
        // The killing damage must fall under one of these tags or types. Fire, freezing, lightning
        // and magic damage qualify, while ordinary melee does not.
        boolean supernatural = source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.TAG_SUPERNATURAL)
                || source.is(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.TAG_MAGIC)
                || source.is(net.minecraft.world.damagesource.DamageTypes.MAGIC)
                || source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)
                || source.is(net.minecraft.world.damagesource.DamageTypes.LIGHTNING_BOLT)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FREEZING);
        if (!supernatural) return;
        // The credit goes to the last recorded power, even if a different source dealt the final
        // blow.
        practice(killer, last.id(), last.spell(), PRACTICE_PER_KILL);
    }

    /** Training an ability: advances the trees that reward it. */
    public static void practiceAbility(ServerPlayer player, io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility ability, double amount) {
        // An ability missing from the registry has no id, so it trains nothing.
        ResourceLocation id = AbilityAPI.getAbilityRegistry().getId(ability);
        if (id != null) practice(player, id, false, amount);
    }

    /**
     * Training a power: adds progress to every available tree that has a reward
     * for this spell or ability.
     */
    public static void practice(ServerPlayer player, ResourceLocation rewardId, boolean spell, double amount) {
        // Zero or negative amounts are ignored.
        if (amount <= 0) return;
        // The field names both the reward JSON's "type" and the key holding the id, so a spell
        // matches {"type":"spell","spell":"<id>"}.
        String field = spell ? "spell" : "ability";
        // Every tree is checked on its own, so one use can add progress to several trees at once.
        for (SkillTree tree : SkillTreeManager.serverTrees())
            if (rewards(tree, field, rewardId) && tree.isAvailable(player))
                SkillAPI.addProgress(player, tree.pointsId(), amount);
    }

    /**
     * Moves the progress stored under the old carry keys into the SkillAPI currencies
     * they name, then removes the keys.
     */
    public static void migrateCarries(ServerPlayer player) {
        var data = player.getPersistentData();
        // Each legacy compound maps a currency id to a double amount. Keys that don't parse as ids
        // are dropped, and the compound is removed afterwards, so a second login finds nothing to
        // move.
        for (String carry : new String[] {"waywardcraft:skill_xp_carry", PRACTICE_CARRY_KEY, "waywardcraft:monster_growth"}) {
            if (!data.contains(carry)) continue;
            var tag = data.getCompound(carry);
            for (String key : tag.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id != null) SkillAPI.addProgress(player, id, tag.getDouble(key));
            }
            data.remove(carry);
        }
    }

    /**
     * What one death is worth: angels and demons 20, monsters and undead 15,
     * hunters 10, other humans 3, anything else nothing.
     */
    public static double killProgress(net.minecraft.world.entity.LivingEntity dead) {
        // The checks run in order and the first match wins: angelic or demonic races first, then
        // monster and undead races, then human entities by role. The race is read from any living
        // entity, players included.
        var race = RaceAPI.getRaceFrom(dead).getRace().map(io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance::getRace).orElse(null);
        if (io.github.gartetec.waywardcraft.races.RaceUtil.isAngelicRace(race)
                || io.github.gartetec.waywardcraft.races.RaceUtil.isDemonRace(race)) return 20;
        if (race instanceof MonsterRace || race instanceof io.github.gartetec.waywardcraft.races.undead.UndeadRace) return 15;
        if (dead instanceof io.github.gartetec.waywardcraft.entity.human.HumanEntity h)
            return h.getRole() == io.github.gartetec.waywardcraft.entity.human.HumanRole.HUNTER ? 10 : 3;
        return 0;
    }

    private static void onKillProgress(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || event.getEntity() == killer) return;
        // This listener runs alongside onKill on the same death, so a power kill can add both the
        // general kill progress and the power's practice.
        double amount = killProgress(event.getEntity());
        if (amount > 0) SkillAPI.addProgressToAvailable(killer, amount);
    }

    private static void onLoginMigrate(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) migrateCarries(p);
    }

    /**
     * Scans every reward of every node and returns true at the first whose JSON has the right type
     * and id. Rewards with null JSON are skipped.
     */
    private static boolean rewards(SkillTree tree, String field, ResourceLocation id) {
        String want = id.toString();
        for (SkillNode node : tree.skills().values())
            for (io.github.gartetec.akosevilskilltree.SkillReward reward : node.rewards()) {
                var json = reward.toJson();
                if (json != null && json.has("type") && field.equals(json.get("type").getAsString())
                        && json.has(field) && want.equals(json.get(field).getAsString()))
                    return true;
            }
        return false;
    }

    // --- Evolution chances (registered in init()) -------------------

    private static void initEvolutions() {
        // Each chance re-reads the config through its lambda whenever it is asked, so config
        // changes take effect. The player argument is not used.
        SkillAPI.registerChance(wc("prince_chance"), p -> WaywardConfig.princeChance());
        SkillAPI.registerChance(wc("azazel_prince_chance"), p -> WaywardConfig.azazelPrinceChance());
        SkillAPI.registerChance(wc("rit_zien_chance"), p -> WaywardConfig.ritZienChance());
        SkillAPI.registerChance(wc("seraphim_chance"), p -> WaywardConfig.seraphimEvolveChance());
        SkillAPI.registerChance(wc("arch_candidate_chance"), p -> WaywardConfig.archCandidateChance());

        // Persistent roll flags mark the matching tree nodes as already rolled.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) -> {
            // Checked on every tick for each server player: a set persistent roll flag marks the
            // matching awakening node in the demon or angel tree as rolled.
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            var pd = sp.getPersistentData();
            if (pd.getBoolean("waywardcraft:prince_rolled"))
                SkillAPI.markRolled(sp, wc("demon"), "prince_awakening");
            if (pd.getBoolean("waywardcraft:rit_zien_rolled"))
                SkillAPI.markRolled(sp, wc("angel"), "rit_zien_awakening");
        });
    }

    /**
     * Forwards to the same available-tree progress call that kill progress uses, adding the amount
     * to every tree the player can currently advance.
     */
    public static void grantExperience(ServerPlayer player, long amount) {
        SkillAPI.addProgressToAvailable(player, amount);
    }
}
