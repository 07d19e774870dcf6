// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what WaywardCraft uses.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A one-line text field: its value, a cursor, a length cap and a filter that can refuse an edit.
 * Typed characters go in at the cursor while it is focused and editable; Backspace/Delete, the
 * arrows, Home and End edit and move as in the game. Each change is told to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable private Consumer<String> responder;
    @Nullable private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text if the filter accepts it (cut to the max length); the cursor goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = value.length();
        onValueChange(value);
    }

    /** Puts the text in at the cursor, as typing or pasting does. */
    public void insertText(String text) {
        // Only characters below 32 and 127 are dropped, so the section sign is kept, unlike the
        // game's filter; there is no selection to replace.
        String clean = text.chars().filter(c -> c >= 32 && c != 127).collect(StringBuilder::new,
                StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (clean.length() > room) clean = clean.substring(0, room);
        String next = value.substring(0, cursorPos) + clean + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += clean.length();
        onValueChange(value);
    }

    private void deleteChars(int count) {
        if (value.isEmpty() || count == 0) return;
        int a = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int b = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = a;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // The section sign is accepted here, while the game's allowed-character test refuses it.
        if (!canConsumeInput() || c < 32 || c == 127) return false;
        if (isEditable) insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            // Only these keys are handled: no Ctrl word jumps or word deletes, no Shift selection
            // and no select-all, copy, cut or paste, unlike the game.
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always puts the cursor at the end, unlike the game, which places it at the clicked
        // character.
        cursorPos = value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(@Nullable Component hint) {
        this.hint = hint;
    }

    @Nullable
    public Component getHint() {
        return hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        this.cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorToEnd(boolean select) {
        // The select flag is ignored because this stub keeps no selection; in the game it extends
        // the highlight.
        cursorPos = value.length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
