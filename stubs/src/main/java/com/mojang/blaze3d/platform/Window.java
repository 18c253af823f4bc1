// Stand-in for Minecraft's Window: the game window, 427x240 GUI pixels here.
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        // Fixed here; the game's size follows the window and GUI scale.
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
