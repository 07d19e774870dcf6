// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.UIElement: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.appliedenergistics.yoga.YogaEdge;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.jetbrains.annotations.Nullable;

/** A node of the UI tree: its layout values, background, children and whether it is shown. */
public class UIElement {
    private final Layout layout = new Layout();
    private final Style style = new Style();
    private final List<UIElement> children = new ArrayList<>();
    private boolean display = true;

    /**
     * Layout values are only recorded here; this stub builds no Yoga node and computes no size or
     * position, unlike LDLib2, which lays elements out with Yoga.
     */
    public UIElement layout(Consumer<Layout> edit) {
        edit.accept(layout);
        return this;
    }

    public UIElement style(Consumer<Style> edit) {
        edit.accept(style);
        return this;
    }

    public UIElement addChild(UIElement child) {
        children.add(child);
        return this;
    }

    public UIElement addChildren(UIElement... add) {
        for (UIElement c : add) addChild(c);
        return this;
    }

    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public boolean isDisplayed() {
        return display;
    }

    public List<UIElement> getChildren() {
        return children;
    }

    /** Yoga layout values. */
    public static class Layout {
        private float width;
        private float height;
        private YogaFlexDirection flexDirection = YogaFlexDirection.COLUMN;
        private final Map<YogaEdge, Float> padding = new EnumMap<>(YogaEdge.class);
        private final Map<YogaEdge, Float> margin = new EnumMap<>(YogaEdge.class);

        public Layout setWidth(float width) {
            this.width = width;
            return this;
        }

        public Layout setHeight(float height) {
            this.height = height;
            return this;
        }

        public Layout setFlexDirection(YogaFlexDirection direction) {
            this.flexDirection = direction;
            return this;
        }

        public Layout setPadding(YogaEdge edge, float value) {
            padding.put(edge, value);
            return this;
        }

        public Layout setMargin(YogaEdge edge, float value) {
            margin.put(edge, value);
            return this;
        }
    }

    /** Look: the background texture. */
    public static class Style {
        @Nullable private IGuiTexture background;

        public Style background(IGuiTexture texture) {
            this.background = texture;
            return this;
        }
    }
}
