/*
 * Checks the /wasted command against world files prepared once before any test runs: a user cache
 * mapping four names to UUIDs, play-time stats for some of them and a last-played time for one.
 * start() writes these files and then ticks the server 1200 times so the session's own player has
 * a minute of play. The tests run the command as that player or from the console and compare the
 * returned lines and the colours of the last chat message. Play time is read in ticks: 73220 ticks
 * is 3661 s, shown as 1h 1m 1s, and 1200 ticks is 1m 0s.
 */
package eu.zalsara;

import com.mojang.authlib.GameProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WastedCommandTest {
    static StandInLoader game;
    static MinecraftServer server;
    /**
     * Fixed UUIDs, so the cache entries, stats files and player-data file line up.
     */
    static final UUID ALEX = UUID.fromString("11111111-2222-3333-4444-555555555555");
    static final UUID BOB = UUID.fromString("66666666-2222-3333-4444-555555555555");
    static final UUID CARL = UUID.fromString("77777777-2222-3333-4444-555555555555");
    static final UUID DANA = UUID.fromString("88888888-2222-3333-4444-555555555555");

    @BeforeAll
    static void start() throws IOException {
        game = StandInLoader.start("009_zalsara");
        server = game.server();
        // earlier sessions on this world: Alex and Bob played, Carl is cached but has no stats, Dana's are of the wrong shape
        Files.writeString(server.getFile("usercache.json"), "[{\"name\":\"Alex\",\"uuid\":\"" + ALEX + "\"},"
                + "{\"name\":\"Bob\",\"uuid\":\"" + BOB + "\"},{\"name\":\"Carl\",\"uuid\":\"" + CARL + "\"},"
                + "{\"name\":\"Dana\",\"uuid\":\"" + DANA + "\"}]");
        // Stats files are named by UUID in the world's stats directory.
        Path stats = server.getWorldPath(LevelResource.PLAYER_STATS_DIR);
        Files.createDirectories(stats);
        Files.writeString(stats.resolve(ALEX + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":73220}}}");
        Files.writeString(stats.resolve(BOB + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":1200}}}");
        // Stats that are not an object give the same "no stored statistics" reply as a missing
        // file.
        Files.writeString(stats.resolve(DANA + ".json"), "{\"stats\":5}");
        Path data = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Files.createDirectories(data);
        CompoundTag alex = new CompoundTag();
        // 90,061,000 ms ago is 90,061 s, or 1d 1h 1m 1s; the reply shows "1d 1h ago", keeping the
        // two largest units.
        alex.putLong("LastPlayed", System.currentTimeMillis() - 90_061_000L);
        NbtIo.writeCompressed(alex, data.resolve(ALEX + ".dat"));
        // 1200 ticks gives the session player its 1m 0s of play time.
        game.tick(1200);
    }

    static Component lastChat() {
        List<Component> chat = Minecraft.getInstance().gui.getChat().getMessages();
        // The newest chat message is the command's reply; its siblings are the separately styled
        // parts.
        return chat.get(chat.size() - 1);
    }

    @Test
    void selfShowsOwnPlayTimeOnlineSince() {
        assertEquals(List.of("You wasted 1m 0s Time on this Server (last: online since 1m 0s)"), game.command("/wasted"));
        Component line = lastChat();
        // Part 0 is aqua; part 4 is green for an online player and red for an offline one, as the
        // next test checks.
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.AQUA), line.getSiblings().get(0).getStyle().getColor());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.GREEN), line.getSiblings().get(4).getStyle().getColor());
    }

    @Test
    void consoleNeedsAName() {
        assertEquals(List.of("Bitte einen Spielernamen angeben, wenn die Konsole den Befehl ausfuehrt."), game.consoleCommand("/wasted"));
    }

    @Test
    void namedOfflinePlayerComesFromTheWorldFiles() {
        // The name is matched regardless of case.
        assertEquals(List.of("Alex wasted 1h 1m 1s Time on this Server (last: Last online 1d 1h ago)"), game.command("/wasted alex"));
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.RED), lastChat().getSiblings().get(4).getStyle().getColor());
    }

    @Test
    void namedOnlinePlayerIsLive() {
        ServerPlayer steve = new ServerPlayer(server, game.level(), new GameProfile(UUID.randomUUID(), "Steve"));
        server.getPlayerList().placeNewPlayer(steve);
        // 20 ticks after joining shows as 1s; the player is removed again afterwards.
        game.tick(20);
        assertEquals(List.of("Steve wasted 1s Time on this Server (last: online since 1s)"), game.command("/wasted Steve"));
        server.getPlayerList().remove(steve);
    }

    @Test
    void unknownNameAndMissingStatsFail() {
        assertEquals(List.of("Spieler nicht gefunden: Zed"), game.command("/wasted Zed"));
        assertEquals(List.of("Keine gespeicherten Statistiken fuer Carl gefunden."), game.command("/wasted Carl"));
        assertEquals(List.of("Keine gespeicherten Statistiken fuer Dana gefunden."), game.command("/wasted Dana"));
    }

    @Test
    void listShowsEveryoneMostPlayTimeFirst() {
        // The list comes back as one multi-line message, sorted by play time, highest first.
        List<String> lines = game.command("/wasted list").get(0).lines().toList();
        assertEquals("Spielzeiten (absteigend):", lines.get(0));
        assertTrue(lines.get(1).startsWith("Alex -> 1h 1m 1s | last: Last online 1d 1h ago"), lines.get(1));
        assertTrue(lines.get(2).startsWith("Dev -> 1m "), lines.get(2));
        assertTrue(lines.get(3).startsWith("Bob -> 1m 0s | last: Last online"), lines.get(3));
        // Header plus three players; the two profiles without usable stats are left out.
        assertEquals(4, lines.size());
    }

    @Test
    void aUserCacheCutOffMidFileIsNoProfiles() throws IOException {
        Path userCache = server.getFile("usercache.json");
        String whole = Files.readString(userCache);
        // Cutting the cache to 30 characters leaves it unreadable, so no name resolves; the
        // finally block restores it.
        Files.writeString(userCache, whole.substring(0, 30));
        try {
            assertEquals(List.of("Spieler nicht gefunden: Alex"), game.command("/wasted Alex"));
            List<String> lines = game.command("/wasted list").get(0).lines().toList();
            assertTrue(lines.get(1).startsWith(ALEX + " -> 1h 1m 1s"), lines.get(1)); // listed under the bare UUID
        } finally {
            Files.writeString(userCache, whole);
        }
    }
}
