// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private java.util.function.Predicate<String> filter = text -> true;
    private java.util.function.Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Sets the text, cut to the maximum length, if the filter takes it; the responder hears of a change. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!filter.test(next)) {
            return;
        }
        // The responder is told only of a real change; Minecraft calls it on every setValue the
        // filter accepts, and tests the filter on the text before cutting it.
        boolean changed = !next.equals(value);
        value = next;
        if (changed && responder != null) {
            responder.accept(value);
        }
    }

    public void setFilter(java.util.function.Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(java.util.function.Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    /** The width the text has: the box less its border. */
    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    /** A click on the field gives it the focus (the cursor stays at the end of the text). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable) {
            return false;
        }
        setValue(value + codePoint);
        return true;
    }

    /** Backspace deletes the last character. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only backspace at the end of the text is handled; Minecraft's field also moves a cursor,
        // deletes forward, selects, copies and pastes.
        if (!isFocused() || !editable || keyCode != InputConstants.KEY_BACKSPACE || value.isEmpty()) {
            return false;
        }
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, value, bordered ? x + 4 : x, bordered ? y + (height - 8) / 2 : y, editable ? textColor : textColorUneditable, true);
    }
}
