// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: only what WaywardCraft uses.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) {
        return o instanceof HoverEvent h && h.action == action && java.util.Objects.equals(h.value, value);
    }
    @Override public int hashCode() { return java.util.Objects.hash(action, value); }

    public static final class Action<T> {
        /**
         * Only the show_text action exists here, unlike Minecraft, which also defines show_item
         * and show_entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
