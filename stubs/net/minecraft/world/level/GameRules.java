// Stand-in for Minecraft's net.minecraft.world.level.GameRules: only what WaywardCraft uses.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** A set of rule values; the rules known to every set are those registered with {@link #register}. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<IntegerValue> RULE_SPAWN_CHUNK_RADIUS = register("spawnChunkRadius", Category.MISC, IntegerValue.create(2));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T getRule(Key<T> key) {
        Value<?> v = rules.get(key);
        if (v == null) {
            Type<T> type = (Type<T>) GAME_RULE_TYPES.get(key);
            if (type == null) throw new IllegalArgumentException("Tried to access invalid game rule " + key);
            v = type.createRule();
            rules.put(key, v);
        }
        return (T) v;
    }

    /** Hands each registered rule to the visitor, in registration order (as /gamerule lists them). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        // Because GAME_RULE_TYPES is a LinkedHashMap, visitors see rules in registration order;
        // Minecraft keeps its rule types sorted by id, so its visitors see them alphabetically.
        for (Map.Entry<Key<?>, Type<?>> e : GAME_RULE_TYPES.entrySet()) visitor.visit((Key) e.getKey(), (Type) e.getValue());
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {
        }
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER,
        MOBS,
        SPAWNING,
        DROPS,
        UPDATES,
        CHAT,
        MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Key<?> k && k.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) {
            this.constructor = constructor;
        }

        public T createRule() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        public abstract String serialize();

        protected abstract void deserialize(String value);

        /** The value typed after /gamerule RULE (the host parses it with the rule's argument type). */
        public void setFromArgument(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> context, String paramName) {
            deserialize(com.mojang.brigadier.arguments.StringArgumentType.getString(context, paramName));
        }

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(t -> new BooleanValue(t, defaultValue));
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored and no change callback runs, unlike Minecraft, where set
         * notifies the rule's listener; IntegerValue.set does the same.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        protected void deserialize(String value) {
            this.value = Boolean.parseBoolean(value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(t -> new IntegerValue(t, defaultValue));
        }

        public int get() {
            return value;
        }

        public void set(int value, net.minecraft.server.MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        protected void deserialize(String value) {
            // A string that is not a number leaves the old value in place, where Minecraft logs a
            // warning and sets 0.
            try {
                this.value = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
