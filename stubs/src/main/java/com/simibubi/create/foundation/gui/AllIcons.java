// Stand-in for Create's AllIcons: the icons of Create's GUI sheet, by name (drawn as nothing).
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;

public class AllIcons implements ScreenElement {
    public static final AllIcons I_CONFIRM = new AllIcons("confirm");
    public static final AllIcons I_FLIP = new AllIcons("flip");
    private final String name;

    private AllIcons(String name) {
        this.name = name;
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y) {
    }

    @Override
    public String toString() {
        return name;
    }
}
