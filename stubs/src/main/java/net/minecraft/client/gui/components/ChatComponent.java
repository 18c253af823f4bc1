// Stand-in for Minecraft's ChatComponent: the chat lines the client has received, kept in order.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class ChatComponent {
    /**
     * Unbounded here; Minecraft keeps only the latest 100.
     */
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
    }

    /** Every line received so far, oldest first. */
    public List<Component> getMessages() {
        return messages;
    }
}
