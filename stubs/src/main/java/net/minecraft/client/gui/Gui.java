// Stand-in for Minecraft's Gui: the in-game HUD, holding the chat and the action-bar text, drawn with the mods' overlays.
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
        // Ignores animateColor, which in Minecraft cycles the text colour.
        overlayMessage = message;
    }

    /** Draws the HUD for a frame: the mods' overlays (RenderGuiEvent.Post) over the game's, which draws nothing here. */
    public void render(GuiGraphics graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(graphics, deltaTracker));
    }

    /** The action-bar text last shown, or null. */
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
