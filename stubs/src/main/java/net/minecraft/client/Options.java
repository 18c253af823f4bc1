// Stand-in for Minecraft's Options: the client's settings; here only its key mappings (the controls list).
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = {};
}
