// Stand-in for Minecraft's SoundManager: plays sounds (here: none are heard), keeping those played and not stopped; a sound
// whose event no sounds.json lists with a sound file that is there is not played, as in the game.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (heard(sound.getLocation())) {
            played.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        played.remove(sound);
    }

    /** The sounds played so far, less those stopped. */
    public List<SoundInstance> getPlayed() {
        return played;
    }

    /** Whether assets/<ns>/sounds.json lists the event with a sound whose file (assets/<ns>/sounds/<name>.ogg) is there. */
    private static boolean heard(ResourceLocation event) {
        Resource sounds = ResourceManager.ASSETS.getResource(event.withPath("sounds.json")).orElse(null);
        if (sounds == null) {
            return false;
        }
        try (Reader in = sounds.openAsReader()) {
            JsonObject entry = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject(event.getPath());
            if (entry == null) {
                return false;
            }
            for (JsonElement name : entry.getAsJsonArray("sounds")) {
                // A sound written as an object with a name throws here; the game reads its name.
                ResourceLocation file = ResourceLocation.parse(name.getAsString());
                if (ResourceManager.ASSETS.getResource(file.withPath("sounds/" + file.getPath() + ".ogg")).isPresent()) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
