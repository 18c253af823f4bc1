// Stand-in for Minecraft's Gui: the in-game HUD, holding the chat and the action-bar text.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    /** The action-bar text last shown, or null. */
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
