package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.network.S2CNamePromptPayload;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.registry.WaywardGameRules;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * First-choice gate: the first time a player joins, species is chosen before anything
 * else, and until then they are held invulnerable. Persisted on the player's persistent
 * data so it survives restarts; an optional name prompt follows.
 */
public final class RaceChoice {
    /**
     * These keys name saved persistent data; renaming one loses what existing players already have
     * stored.
     */
    public static final String CHOSEN_KEY = "waywardcraft:race_chosen";
    public static final String NAME_KEY = "waywardcraft:character_name";

    private RaceChoice() {}

    public static boolean hasChosen(ServerPlayer player) {
        // The stored flag wins. Otherwise, having no race at all counts as not chosen.
        if (player.getPersistentData().getBoolean(CHOSEN_KEY)) return true;
        // Any race other than Human counts as already chosen.
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        return race != null && race != WaywardRaces.HUMAN.get();
    }

    public static boolean hasName(ServerPlayer player) {
        return player.getPersistentData().contains(NAME_KEY);
    }

    public static String nameOf(ServerPlayer player) {
        return player.getPersistentData().getString(NAME_KEY);
    }

    /**
     * Shows the race picker to a player who hasn't chosen yet, or the name prompt to one
     * who chose but never named their character. With prompting disabled, a first-time
     * player is assigned a birth race directly. A choice comes back through {@link #choose}.
     */
    public static void onLogin(ServerPlayer player) {
        // Runs before the choice checks, so a saved name shows even while the player is still
        // being prompted.
        applyName(player); // keep the shift/spoof name on across relogs (persistent data)
        boolean prompt = WaywardConfig.promptRace();
        if (!hasChosen(player)) {
            if (!prompt) {
                // Race prompt disabled: lift any held invulnerability, then roll a birth race
                // on first join (Monster per BornMonsterChance) or just mark the choice made.
                if (player.isInvulnerable() && !player.isCreative()) player.setInvulnerable(false);
                // A zero play-time stat marks a first join. A returning player who never chose is
                // only flagged as chosen, and their race is left as it is.
                boolean firstJoin = player.getStats().getValue(
                        net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME)) == 0;
                // The roll happens only on first join. nextDouble is in [0, 1), so a chance of 0
                // never gives a monster and 1 always does.
                boolean monster = firstJoin
                        && player.getRandom().nextDouble() < io.github.gartetec.waywardcraft.config.WaywardConfig.bornMonsterChance();
                // Passing false skips the name prompt, since prompting is off.
                if (firstJoin) choose(player, monster, false);
                else player.getPersistentData().putBoolean(CHOSEN_KEY, true);
                return;
            }
            // Stays invulnerable through choose() and the name prompt; chooseName is what releases
            // them.
            player.setInvulnerable(true); // held until they pick
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new io.github.gartetec.waywardcraft.network.S2CRaceChoicePayload(true));
        } else if (!hasName(player) && prompt) {
            // Already chose a species but never named it: hold them in the name prompt
            // rather than the species picker.
            player.setInvulnerable(true);
            promptName(player);
        } else if (!hasName(player)) {
            // Prompting is off now: lift any invulnerability held from an unfinished name prompt.
            if (player.isInvulnerable() && !player.isCreative()) player.setInvulnerable(false);
        }
    }

    /** Idempotent: ignores a re-send after the species is already set. */
    public static void choose(ServerPlayer player, boolean monster) {
        choose(player, monster, true);
    }

    /** @param askName whether to open the name prompt afterwards. */
    public static void choose(ServerPlayer player, boolean monster, boolean askName) {
        // Setting the flag before changing race keeps a duplicate request from assigning a second
        // race.
        if (hasChosen(player)) return;
        player.getPersistentData().putBoolean(CHOSEN_KEY, true);

        if (monster && WaywardConfig.allowMonsterChoice()) {
            List<MonsterKind> pool = new ArrayList<>();
            // Config ids are matched after trimming and ignoring case. Unknown ids are skipped and
            // duplicates are added once.
            for (String id : WaywardConfig.monsterRacePool()) {
                for (MonsterKind k : MonsterKind.values()) {
                    if (k.id().equalsIgnoreCase(id.trim()) && !pool.contains(k)) pool.add(k);
                }
            }
            // An empty pool, or exactly the three core kinds, opens every kind except Rugaru.
            if (pool.isEmpty() || (pool.size() == 3 && pool.containsAll(List.of(
                    MonsterKind.VAMPIRE, MonsterKind.WEREWOLF, MonsterKind.SHAPESHIFTER)))) {
                // A pool of "vampire, Werewolf ,shapeshifter" counts as the default, and Rugaru is
                // never drawn from it.
                pool.clear();
                for (MonsterKind k : MonsterKind.values()) if (k != MonsterKind.RUGARU) pool.add(k);
            }
            // Once changelings have ended, they can no longer be picked.
            if (AlphaRegistry.get(player.server).changelingsEnded()) pool.remove(MonsterKind.CHANGELING);
            if (pool.isEmpty()) for (MonsterKind k : MonsterKind.values())
                if (k != MonsterKind.RUGARU && k != MonsterKind.CHANGELING) pool.add(k);
            MonsterKind kind = pool.get(player.getRandom().nextInt(pool.size()));
            // With instant alphas on, the first of a tiered kind claims its alpha slot.
            AlphaRegistry alphas = AlphaRegistry.get(player.server);
            // Short-circuit order matters: a slot is claimed only for tiered kinds with the rule
            // on, so an untiered pick never takes one.
            boolean alpha = kind.tiered()
                    && player.serverLevel().getGameRules().getBoolean(WaywardGameRules.INSTANT_ALPHAS)
                    && alphas.claim(kind, player.getUUID());
            // This three-argument become keeps the player's current grace flag.
            io.github.gartetec.waywardcraft.races.monster.MonsterUtil.become(player, kind,
                    alpha ? MonsterTier.ALPHA : MonsterTier.NORMAL);
            String name = kind.displayName();
            // The changeling alpha gets its own message and no server-wide broadcast.
            if (alpha && kind == MonsterKind.CHANGELING) {
                player.sendSystemMessage(Component.literal("You are the first of your kind here: the "
                        + "Mother Changeling. Every changeling on this server is your child, and if "
                        + "you die they die with you.").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
            } else if (alpha) {
                player.sendSystemMessage(Component.literal("You are the first of your kind here" + " \u2014 the"
                        + " Alpha " + name + ". Every " + name.toLowerCase() + " on this server descends from you.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                // false sends the broadcast to chat rather than the action bar.
                player.server.getPlayerList().broadcastSystemMessage(Component.literal("An Alpha "
                        + name + " has awakened.").withStyle(ChatFormatting.DARK_RED), false);
            } else {
                player.sendSystemMessage(Component.literal("You are a " + name + ".")
                        .withStyle(ChatFormatting.RED));
            }
            WaywardDebug.log(WaywardDebug.SPECIES, "{} {} monster -> {} (alpha={})",
                    player.getName().getString(), askName ? "chose" : "was born", kind, alpha);
            if (askName) promptName(player);
        } else {
            // Also reached when a monster was requested but monster choice is disabled in config.
            RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
            player.sendSystemMessage(Component.literal("You walk the world as a Human. Stay sharp.")
                    .withStyle(ChatFormatting.GRAY));
            SpecialChild.tryRollOnHuman(player);
            // Both rolls happen only on the Human path.
            Rugaru.rollGene(player);
            if (askName) promptName(player);
        }
    }

    /** Opens the Name-Your-Character screen, describing the player's species and birth. */
    public static void promptName(ServerPlayer player) {
        String species = "You are ";
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        var monster = io.github.gartetec.waywardcraft.races.monster.MonsterUtil.monsterRace(player);
        if (monster != null) {
            String kind = monster.getKind().displayName();
            species += monster.isAlpha() ? "the Alpha " + kind : "a " + kind;
        } else if (race != null) {
            // Other races read from the translation key "waywardcraft.race.<path>".
            String id = RaceAPI.getRaceRegistry().getId(race).getPath();
            species += Component.translatable("waywardcraft.race." + id).getString();
        } else {
            // A player with no race at all is described as Human.
            species += "Human";
        }
        // Special Child birth line, listing its types.
        StringBuilder born = new StringBuilder();
        if (io.github.gartetec.waywardcraft.races.special_child.SpecialChild.isSpecial(player)) {
            born.append("Born a Special Child");
            java.util.List<io.github.gartetec.waywardcraft.races.special_child.SpecialType> types =
                    io.github.gartetec.waywardcraft.races.special_child.SpecialChild.types(player);
            if (!types.isEmpty()) {
                born.append(": ");
                // Types are joined with commas, as in "Born a Special Child: A, B".
                for (int i = 0; i < types.size(); i++) born.append(i > 0 ? ", " : "").append(types.get(i).title());
            }
        }
        PacketDistributor.sendToPlayer(player, new S2CNamePromptPayload(species, born.toString()));
    }

    /** Validates and stores the character name, then releases the player. */
    public static void chooseName(ServerPlayer player, String first, String last) {
        String f = clean(first);
        String l = clean(last);
        // An empty first name after cleaning is ignored, and the player stays unnamed and
        // invulnerable.
        if (f.isEmpty()) return;
        String name = l.isEmpty() ? f : f + " " + l;
        player.getPersistentData().putString(NAME_KEY, name);
        applyName(player);
        // Release happens only after the name is stored and applied.
        player.setInvulnerable(false);
        player.sendSystemMessage(Component.literal("Then " + name + " it is. The world has your name now.")
                .withStyle(ChatFormatting.GRAY));
        io.github.gartetec.waywardcraft.advancement.WaywardAdvancements.award(player, "named");
        WaywardDebug.log(WaywardDebug.SPECIES, "{} is called {}", player.getName().getString(), name);
    }

    /** Keeps letters, hyphens and apostrophes, capped at 16 characters. */
    private static String clean(String s) {
        StringBuilder sb = new StringBuilder();
        // For example, " Ann 2-Marie " becomes "Ann-Marie", since spaces and digits are dropped.
        // Any Unicode letter is kept.
        for (char c : s.trim().toCharArray()) {
            if (Character.isLetter(c) || c == '-' || c == '\'') sb.append(c);
        }
        // The cap counts chars after filtering, so longer names are cut rather than rejected.
        return sb.length() > 16 ? sb.substring(0, 16) : sb.toString();
    }

    /** Shows the effective name over the head. */
    public static void applyName(ServerPlayer player) {
        var pd = player.getPersistentData();
        // Spoof name first, then shift name, then the character name.
        String name = pd.getString("waywardcraft:spoof_name");
        if (name.isEmpty()) name = pd.getString("waywardcraft:shift_name");
        if (name.isEmpty() && hasName(player)) name = nameOf(player);
        if (name.isEmpty()) {
            // Clears only when a name is set, to avoid needless updates.
            if (player.getCustomName() != null) player.setCustomName(null);
        } else if (player.getCustomName() == null || !player.getCustomName().getString().equals(name)) {
            player.setCustomName(Component.literal(name));
            player.setCustomNameVisible(true);
        }
    }

    /** The character name, falling back to the account name when none was given. */
    public static String knownAs(ServerPlayer player) {
        // Ignores spoof and shift names.
        return hasName(player) ? nameOf(player) : player.getGameProfile().getName();
    }

    /** Drops the chosen flag and the name; next login re-prompts. */
    public static void reset(ServerPlayer player) {
        var pd = player.getPersistentData();
        pd.remove(CHOSEN_KEY);
        pd.remove(NAME_KEY);
        // The race is left unchanged. A non-Human race still makes hasChosen true, so only Humans
        // are offered the species picker again.
        player.setCustomName(null);
    }
}
