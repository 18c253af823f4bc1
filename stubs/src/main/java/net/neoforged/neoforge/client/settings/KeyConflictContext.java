// Stand-in for NeoForge's KeyConflictContext: where a key mapping is active (here: in game).
package net.neoforged.neoforge.client.settings;

/**
 * Only IN_GAME here. NeoForge also has UNIVERSAL and GUI.
 */
public enum KeyConflictContext {
    IN_GAME
}
