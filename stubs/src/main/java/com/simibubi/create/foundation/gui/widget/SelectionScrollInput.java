// Stand-in for Create's SelectionScrollInput: a scroll input over a list of named options, showing the chosen one.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class SelectionScrollInput extends ScrollInput {
    protected List<? extends Component> options = new ArrayList<>();

    public SelectionScrollInput(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Unlike Create's, this leaves the tooltip alone rather than listing the options in it.
     */
    public ScrollInput forOptions(List<? extends Component> options) {
        this.options = options;
        this.max = options.size();
        setState(state);
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (state < options.size()) {
            graphics.drawString(Minecraft.getInstance().font, options.get(state), x + 4, y + (height - 8) / 2, 0xFFFFFF);
        }
    }
}
