// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only what WaywardCraft uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;

/**
 * A named key with a category, a held state and a count of clicks not yet consumed. Every mapping
 * made is kept in ALL, so the start can find one by name (get) and press it (setDown).
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Every mapping made so far, in making order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL));
        }
    }

    /** The mapping of that name (e.g. "key.waywardcraft.status_menu"), the latest made if several; or null. */
    public static KeyMapping get(String name) {
        synchronized (ALL) {
            for (int i = ALL.size() - 1; i >= 0; i--) if (ALL.get(i).name.equals(name)) return ALL.get(i);
        }
        return null;
    }

    /** Holds or lets go of every mapping bound to that key, as the game does on a key event. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : all()) if (m.key == key) m.setDown(down);
    }

    /** A press of that key: one click for every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : all()) if (m.key == key) m.clickCount++;
    }

    public static void releaseAll() {
        for (KeyMapping m : all()) m.setDown(false);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** The bound key's name as shown in Controls: the letter or digit itself, else its key.keyboard id. */
    public Component getTranslatedKeyMessage() {
        int v = key.getValue();
        if (key.getType() == InputConstants.Type.KEYSYM && ((v >= 65 && v <= 90) || (v >= 48 && v <= 57))) {
            return Component.literal(String.valueOf((char) v));
        }
        if (key.getType() == InputConstants.Type.MOUSE) return Component.translatableWithFallback("key.mouse." + v, "Button " + (v + 1));
        return Component.translatableWithFallback("key.keyboard." + v, "Key " + v);
    }

    public boolean isDown() {
        return isDown;
    }

    /** Going down counts one click, as a key press does in the game; the physical key follows. */
    public void setDown(boolean down) {
        if (down && !isDown) clickCount++;
        isDown = down;
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setKeyDown(key.getValue(), down);
    }

    /** Takes one pending click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    @Override
    public String toString() {
        return name;
    }
}
