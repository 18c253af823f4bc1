// Stand-in for Catnip's ScreenElement: something drawn at a spot of a screen (an icon).
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

public interface ScreenElement {
    void render(GuiGraphics graphics, int x, int y);
}
