// Stand-in for Minecraft's SoundSource: the volume slider a sound belongs to.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only two of Minecraft's ten sources are here.
     */
    BLOCKS, PLAYERS
}
