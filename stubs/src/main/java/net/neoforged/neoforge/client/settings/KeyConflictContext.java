// Stand-in for NeoForge's KeyConflictContext: where a key mapping is active (in game, in a screen, anywhere).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME
}
