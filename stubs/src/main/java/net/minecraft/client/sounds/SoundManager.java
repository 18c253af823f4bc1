// Stand-in for Minecraft's SoundManager: plays sounds (here: none are heard), keeping those played and not stopped.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void stop(SoundInstance sound) {
        played.remove(sound);
    }

    /** The sounds played so far, less those stopped. */
    public List<SoundInstance> getPlayed() {
        return played;
    }
}
