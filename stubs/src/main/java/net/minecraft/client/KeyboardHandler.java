// Stand-in for Minecraft's KeyboardHandler: takes the game window's key events.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    /** A key event from the window: action PRESS holds the key down, RELEASE lets it go. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (action == InputConstants.RELEASE) {
            InputConstants.HELD.remove(key);
        } else {
            InputConstants.HELD.add(key);
        }
    }
}
