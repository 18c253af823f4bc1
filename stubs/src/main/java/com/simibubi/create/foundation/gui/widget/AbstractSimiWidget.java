// Stand-in for Create's AbstractSimiWidget: a widget with tooltip lines and a callback run when clicked.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSimiWidget extends AbstractWidget {
    protected final List<Component> toolTip = new ArrayList<>();
    protected Runnable onClick = () -> {
    };

    protected AbstractSimiWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractSimiWidget> T withCallback(Runnable callback) {
        onClick = callback;
        return (T) this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onClick.run();
    }
}
