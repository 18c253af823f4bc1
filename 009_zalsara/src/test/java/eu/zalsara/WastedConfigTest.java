/*
 * Starts the game with this mod and checks that the JSON config written at server start has 12
 * keys and the default wasted message. It then edits two strings in that file on disk and checks
 * that later /wasted commands use the edited text.
 */
package eu.zalsara;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WastedConfigTest {
    @Test
    void defaultsAreWrittenAtServerStartAndEditedStringsAreUsed() throws IOException {
        StandInLoader game = StandInLoader.start("009_zalsara");
        Path file = game.server().getFile("config").resolve("wasted_on_server.json");
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(12, written.size());
        assertEquals("{player} wasted {time} Time on this Server (last: {last})", written.get("wastedMessage").getAsString());

        written.addProperty("playerNotFound", "Who is {player}?");
        written.addProperty("selfLabel", "");
        Files.writeString(file, written.toString());
        // {player} is filled with the name typed, so the edited text comes back as the only reply
        // line.
        assertEquals(List.of("Who is Nobody?"), game.command("/wasted Nobody"));
        // With selfLabel empty, the first 13 characters of the reply must read "You wasted 0s";
        // the rest of the line is not checked.
        assertEquals("You wasted 0s", game.command("/wasted").get(0).substring(0, 13));
    }
}
