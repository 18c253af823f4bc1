// Stand-in for Create's ScrollInput: a widget whose value (state) the mouse wheel steps through a range, telling a
// callback each change.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class ScrollInput extends AbstractSimiWidget {
    protected int state;
    protected int min;
    protected int max = 1;
    protected Component title = Component.empty();
    protected Consumer<Integer> onScroll;

    public ScrollInput(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public ScrollInput titled(Component title) {
        this.title = title;
        return this;
    }

    public ScrollInput calling(Consumer<Integer> onScroll) {
        this.onScroll = onScroll;
        return this;
    }

    public ScrollInput setState(int state) {
        this.state = Math.max(min, Math.min(max - 1, state));
        return this;
    }

    public int getState() {
        return state;
    }

    public void tick() {
    }

    /** A scroll up lowers the state by one, a scroll down raises it, within the range. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        int previous = state;
        setState(state - (int) Math.signum(scrollY));
        if (state != previous && onScroll != null) {
            onScroll.accept(state);
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
