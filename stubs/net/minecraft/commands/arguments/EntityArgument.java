// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: an entity or player argument (@s @p @a @r @e @n, a name or a UUID).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(
            new LiteralMessage("Selector not allowed"));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(
            new LiteralMessage("Invalid name or UUID"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Unknown selector type '" + s + "'"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Unknown option '" + s + "'"));
    private static final DynamicCommandExceptionType ERROR_INVALID_OPTION = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Invalid or unknown value for option '" + s + "'"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS = new SimpleCommandExceptionType(
            new LiteralMessage("Expected end of options"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = reader.canRead() && reader.peek() == '@' ? parseSelector(reader) : parseNameOrUUID(reader);
        if (selector.getMaxResults() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (selector.includesEntities() && playersOnly && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    private static EntitySelector parseNameOrUUID(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            UUID id = UUID.fromString(text);
            return new EntitySelector(1, true, false, e -> true, null, null, EntitySelector.Order.ARBITRARY, false, null, id, false);
        } catch (IllegalArgumentException e) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(1, false, false, x -> true, null, null, EntitySelector.Order.ARBITRARY, false, text, null, false);
        }
    }

    /** {@code @x} and optional {@code [limit=N, distance=A..B, name=N, type=id, sort=nearest|furthest|random|arbitrary]}. */
    private static EntitySelector parseSelector(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        reader.skip();
        if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@");
        char kind = reader.read();
        int maxResults;
        boolean includesEntities;
        boolean self = false;
        EntitySelector.Order order;
        Predicate<Entity> predicate;
        switch (kind) {
            case 'p' -> { maxResults = 1; includesEntities = false; order = EntitySelector.Order.NEAREST; predicate = e -> e.isAlive() && !e.isSpectator(); }
            case 'a' -> { maxResults = Integer.MAX_VALUE; includesEntities = false; order = EntitySelector.Order.ARBITRARY; predicate = e -> true; }
            case 'r' -> { maxResults = 1; includesEntities = false; order = EntitySelector.Order.RANDOM; predicate = e -> e.isAlive() && !e.isSpectator(); }
            case 's' -> { maxResults = 1; includesEntities = true; self = true; order = EntitySelector.Order.ARBITRARY; predicate = e -> true; }
            case 'e' -> { maxResults = Integer.MAX_VALUE; includesEntities = true; order = EntitySelector.Order.ARBITRARY; predicate = Entity::isAlive; }
            case 'n' -> { maxResults = 1; includesEntities = true; order = EntitySelector.Order.NEAREST; predicate = Entity::isAlive; }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + kind);
            }
        }
        Double minDistance = null;
        Double maxDistance = null;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                // Only limit, sort, distance, name and type are understood here; the game's parser
                // also accepts other options such as tag, team, gamemode and scores, which this
                // stub rejects as unknown.
                switch (option) {
                    // This stub accepts limit more than once, with the last value winning, and
                    // also accepts it on @s. The game rejects both cases as not applicable. A
                    // limit below 1 gets the generic invalid-value message here rather than the
                    // game's own "too small" error.
                    case "limit" -> {
                        int limit = reader.readInt();
                        if (limit < 1) {
                            reader.setCursor(optionStart);
                            throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                        }
                        maxResults = limit;
                    }
                    case "sort" -> {
                        String value = reader.readUnquotedString();
                        order = switch (value) {
                            case "nearest" -> EntitySelector.Order.NEAREST;
                            case "furthest" -> EntitySelector.Order.FURTHEST;
                            case "random" -> EntitySelector.Order.RANDOM;
                            case "arbitrary" -> EntitySelector.Order.ARBITRARY;
                            default -> {
                                reader.setCursor(optionStart);
                                throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                            }
                        };
                    }
                    // Negative bounds such as distance=-5.. are accepted in this stub, because '-'
                    // counts as a range character. The game rejects a negative distance with its
                    // own error.
                    case "distance" -> {
                        double[] range = readRange(reader, option, optionStart);
                        minDistance = Double.isNaN(range[0]) ? null : range[0];
                        maxDistance = Double.isNaN(range[1]) ? null : range[1];
                    }
                    case "name" -> {
                        boolean negated = readNegation(reader);
                        String name = reader.readString();
                        Predicate<Entity> test = e -> e.getName().getString().equals(name);
                        predicate = predicate.and(negated ? test.negate() : test);
                    }
                    // The game also accepts an entity type tag such as type=#name:path. Here '#'
                    // is not an id character, so the id text comes out empty and the option fails
                    // as invalid.
                    case "type" -> {
                        boolean negated = readNegation(reader);
                        int idStart = reader.getCursor();
                        while (reader.canRead() && ResourceLocationArgument.isAllowedInId(reader.peek())) reader.skip();
                        String idText = reader.getString().substring(idStart, reader.getCursor());
                        ResourceLocation id = idText.isEmpty() ? null : ResourceLocation.tryParse(idText);
                        if (id == null) {
                            reader.setCursor(idStart);
                            throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                        }
                        Predicate<Entity> test = e -> id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                        predicate = predicate.and(negated ? test.negate() : test);
                        if (!negated && !"minecraft:player".equals(id.toString())) includesEntities = true;
                    }
                    default -> {
                        reader.setCursor(optionStart);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
                }
            }
            reader.expect(']');
        }
        boolean worldLimited = minDistance != null || maxDistance != null;
        return new EntitySelector(maxResults, includesEntities, worldLimited, predicate, minDistance, maxDistance, order, self,
                null, null, true);
    }

    private static boolean readNegation(StringReader reader) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    /** {@code R}, {@code A..}, {@code ..B} or {@code A..B}; a missing end is NaN. */
    private static double[] readRange(StringReader reader, String option, int optionStart) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            int dots = text.indexOf("..");
            if (dots < 0) {
                double v = Double.parseDouble(text);
                return new double[] {v, v};
            }
            String min = text.substring(0, dots);
            String max = text.substring(dots + 2);
            if (min.isEmpty() && max.isEmpty()) throw new NumberFormatException();
            return new double[] {min.isEmpty() ? Double.NaN : Double.parseDouble(min), max.isEmpty() ? Double.NaN : Double.parseDouble(max)};
        } catch (NumberFormatException e) {
            reader.setCursor(optionStart);
            throw ERROR_INVALID_OPTION.createWithContext(reader, option);
        }
    }

    /** Online player names, and the selectors for a source allowed to use them. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        List<String> candidates = new ArrayList<>();
        if (source.hasPermission(2)) {
            candidates.add("@p");
            candidates.add("@a");
            candidates.add("@r");
            candidates.add("@s");
            if (!playersOnly) {
                candidates.add("@e");
                candidates.add("@n");
            }
        }
        candidates.addAll(source.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(candidates, builder);
    }
}
