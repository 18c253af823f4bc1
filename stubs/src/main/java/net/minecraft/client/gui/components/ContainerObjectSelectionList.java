// Stand-in for Minecraft's ContainerObjectSelectionList: a scrolling list of rows, each holding widgets.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private GuiEventListener focused;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int getScrollbarPosition() {
        return width / 2 + 124;
    }

    /** Draws each row that fits, top to bottom. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = x + width / 2 - getRowWidth() / 2;
        // No scrolling here: rows are laid out from the top, and drawing stops at the first row
        // that would pass the bottom (height 100 and itemHeight 24 draw rows 0 to 3). Minecraft
        // instead scrolls the list with the mouse wheel and clips rows that are only partly shown.
        for (int i = 0; i < children.size() && (i + 1) * itemHeight <= height; i++) {
            int top = y + 4 + i * itemHeight;
            children.get(i).render(graphics, i, top, left, getRowWidth(), itemHeight - 4, mouseX, mouseY, false, partialTick);
        }
    }

    /** A click goes to the widget of a row under the mouse, which takes the focus. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (E entry : children) {
            for (GuiEventListener child : entry.children()) {
                if (child.mouseClicked(mouseX, mouseY, button)) {
                    if (focused != null && focused != child) {
                        focused.setFocused(false);
                    }
                    focused = child;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public abstract static class Entry<E extends Entry<E>> {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY,
                                    boolean hovering, float partialTick);

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();
    }
}
