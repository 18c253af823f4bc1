// Stand-in for Minecraft's Options: the client's settings; here its key mappings (the controls list) and the render
// distance.
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = {};

    /** The render distance in chunks (the game's default). */
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
