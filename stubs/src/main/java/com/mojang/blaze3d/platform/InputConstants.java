// Stand-in for Mojang's InputConstants: keyboard key codes (GLFW's), the input keys made from them, and whether a key
// of the game window is held.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_V = 86;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    /** The keys held down in the game window (the window system's key state). */
    public static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
    }
}
