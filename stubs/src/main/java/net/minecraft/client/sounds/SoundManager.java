// Stand-in for Minecraft's SoundManager: plays sounds (here: none are heard).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
