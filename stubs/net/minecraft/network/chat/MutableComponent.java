// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what WaywardCraft uses.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) { return new MutableComponent(text == null ? "null" : text, null, null, new Object[0]); }

    static MutableComponent ofTranslatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args);
    }

    String literalText() { return text; }
    String translationKey() { return key; }
    String translationFallback() { return fallback; }
    Object[] translationArgs() { return args; }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) {
        this.style = s == null ? Style.EMPTY : s;
        return this;
    }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public MutableComponent plainCopy() { return new MutableComponent(text, key, fallback, args); }

    @Override public MutableComponent copy() { return (MutableComponent) Component.super.copy(); }

    /** The text of this component alone, translated when a lang file on the classpath knows the key. */
    public String ownText() {
        if (key == null) return text;
        String pattern = Lang.get(key);
        if (pattern == null) pattern = fallback;
        if (pattern == null) {
            // With no translation and no fallback, this stub appends the arguments after the key,
            // while Minecraft shows the bare key.
            if (args.length == 0) return key;
            StringBuilder sb = new StringBuilder(key);
            for (Object a : args) sb.append(' ').append(argText(a));
            return sb.toString();
        }
        return format(pattern);
    }

    private static String argText(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                // A missing argument gives empty text here, while Minecraft treats an out-of-range
                // index as a format error and shows the whole pattern untranslated.
                out.append(next < args.length ? argText(args[next]) : "");
                next++;
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int idx = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(idx >= 0 && idx < args.length ? argText(args[idx]) : "");
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component c, Style parent, List<FormattedCharSequence> parts) {
        Style s = c.getStyle().applyTo(parent);
        String own = c instanceof MutableComponent m ? m.ownText() : c.plainCopy().getString();
        parts.add(FormattedCharSequence.forward(own, s));
        for (Component sib : c.getSiblings()) collect(sib, s, parts);
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Objects.equals(fallback, m.fallback) && Arrays.equals(args, m.args)
                && style.equals(m.style) && siblings.equals(m.siblings));
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }
    /**
     * Gives the plain text, unlike Minecraft's toString, which lists the contents, style and
     * siblings.
     */
    @Override public String toString() { return getString(); }

    /** en_us lang files found on the classpath, loaded per namespace when a key first names it. */
    private static final class Lang {
        private static final Map<String, Map<String, String>> BY_NAMESPACE = new ConcurrentHashMap<>();

        static String get(String key) {
            // Only the en_us files of namespaces named by a dot-separated part of the key, then
            // minecraft's, are searched, while Minecraft resolves keys through its loaded Language
            // instance.
            for (String part : key.split("\\.")) {
                if (part.isEmpty()) continue;
                String v = load(part).get(key);
                if (v != null) return v;
            }
            return load("minecraft").get(key);
        }

        private static Map<String, String> load(String ns) {
            return BY_NAMESPACE.computeIfAbsent(ns, n -> {
                Map<String, String> map = new ConcurrentHashMap<>();
                ClassLoader cl = MutableComponent.class.getClassLoader();
                try (InputStream in = cl.getResourceAsStream("assets/" + n + "/lang/en_us.json")) {
                    if (in != null) {
                        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        if (root.isJsonObject()) {
                            JsonObject o = root.getAsJsonObject();
                            for (String k : o.keySet()) if (o.get(k).isJsonPrimitive()) map.put(k, o.get(k).getAsString());
                        }
                    }
                } catch (Exception ignored) {
                    // unreadable lang file: keys stay untranslated
                }
                return map;
            });
        }
    }
}
