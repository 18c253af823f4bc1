// Stand-in for Create's IconButton: an 18x18 button showing an icon, with one tooltip line.
package com.simibubi.create.foundation.gui.widget;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class IconButton extends AbstractSimiWidget {
    protected ScreenElement icon;

    public IconButton(int x, int y, ScreenElement icon) {
        super(x, y, 18, 18, Component.empty());
        this.icon = icon;
    }

    public void setToolTip(Component text) {
        toolTip.clear();
        toolTip.add(text);
    }

    /**
     * Draws only the icon; Create's IconButton also draws its button background under it.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        icon.render(graphics, x + 1, y + 1);
    }
}
