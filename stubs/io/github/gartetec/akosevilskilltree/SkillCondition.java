// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillCondition: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** A test a player must pass to use a tree or unlock a node, built from JSON by its registered type. */
public abstract class SkillCondition {
    private static final Map<String, Function<JsonObject, SkillCondition>> TYPES = new HashMap<>();

    public static void register(String type, Function<JsonObject, SkillCondition> factory) {
        TYPES.put(type, factory);
    }

    /** Builds a condition from its JSON; an unknown type is a condition nobody meets. */
    public static SkillCondition fromJson(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        Function<JsonObject, SkillCondition> factory = TYPES.get(type);
        if (factory != null) return factory.apply(json);
        return new Simple(json, p -> false, Component.literal("Unknown condition " + type));
    }

    public abstract boolean test(Player player);

    public abstract Component describe(Player player);

    public static class Simple extends SkillCondition {
        private final JsonObject json;
        private final Predicate<Player> test;
        private final Component description;
        @Nullable private final Function<Player, Component> progressText;

        public Simple(JsonObject json, Predicate<Player> test, Component description) {
            this(json, test, description, null);
        }

        public Simple(JsonObject json, Predicate<Player> test, Component description,
                @Nullable Function<Player, Component> progressText) {
            this.json = json;
            this.test = test;
            this.description = description;
            this.progressText = progressText;
        }

        @Override
        public boolean test(Player player) {
            return test.test(player);
        }

        @Override
        public Component describe(Player player) {
            if (progressText == null) return description;
            return description.copy().append(" (").append(progressText.apply(player)).append(")");
        }

        public JsonObject toJson() {
            return json;
        }
    }
}
