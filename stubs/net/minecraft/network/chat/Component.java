// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what WaywardCraft uses.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and its siblings. */
    String getString();

    MutableComponent plainCopy();

    default MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.setStyle(getStyle());
        // Each sibling is copied recursively here, whereas Minecraft's copy puts the same sibling
        // objects into a new list.
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    FormattedCharSequence getVisualOrderText();

    static MutableComponent literal(String text) { return MutableComponent.ofLiteral(text); }

    static MutableComponent translatable(String key) { return MutableComponent.ofTranslatable(key, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.ofTranslatable(key, null, args); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.ofTranslatable(key, fallback, new Object[0]);
    }

    static MutableComponent empty() { return MutableComponent.ofLiteral(""); }

    /** Plain JSON form: text/translate/with/color/bold/italic/underlined/strikethrough/obfuscated/extra. */
    class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here and in fromJson, while Minecraft serializes
         * through its component codec with a registry-aware context built from that argument.
         */
        public static String toJson(Component c, HolderLookup.Provider registries) { return toTree(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null) return null;
            return fromTree(JsonParser.parseString(json));
        }

        private static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            MutableComponent m = c instanceof MutableComponent mc ? mc : c.copy();
            if (m.translationKey() != null) {
                o.addProperty("translate", m.translationKey());
                if (m.translationFallback() != null) o.addProperty("fallback", m.translationFallback());
                if (m.translationArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.translationArgs()) {
                        if (a instanceof Component ac) with.add(toTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", m.literalText());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
            if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
            if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
            if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.getClickEvent() != null) {
                JsonObject ce = new JsonObject();
                ce.addProperty("action", s.getClickEvent().getAction().getName());
                ce.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", ce);
            }
            if (s.getHoverEvent() != null && s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT) != null) {
                JsonObject he = new JsonObject();
                he.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
                he.add("contents", toTree(s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT)));
                o.add("hoverEvent", he);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement x : e.getAsJsonArray()) {
                    if (out == null) out = fromTree(x);
                    else out.append(fromTree(x));
                }
                return out == null ? Component.empty() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < with.size(); i++) {
                        JsonElement a = with.get(i);
                        args[i] = a.isJsonPrimitive() ? (a.getAsJsonPrimitive().isNumber() ? a.getAsNumber()
                                : a.getAsJsonPrimitive().isBoolean() ? (Object) a.getAsBoolean() : a.getAsString()) : fromTree(a);
                    }
                }
                m = MutableComponent.ofTranslatable(o.get("translate").getAsString(),
                        o.has("fallback") ? o.get("fallback").getAsString() : null, args);
            } else {
                m = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("clickEvent")) {
                JsonObject ce = o.getAsJsonObject("clickEvent");
                String action = ce.get("action").getAsString();
                for (ClickEvent.Action a : ClickEvent.Action.values()) {
                    if (a.getName().equals(action)) s = s.withClickEvent(new ClickEvent(a, ce.get("value").getAsString()));
                }
            }
            if (o.has("hoverEvent")) {
                JsonObject he = o.getAsJsonObject("hoverEvent");
                if (HoverEvent.Action.SHOW_TEXT.getName().equals(he.get("action").getAsString()) && he.has("contents")) {
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromTree(he.get("contents"))));
                }
            }
            m.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) m.append(fromTree(x));
            return m;
        }
    }
}
