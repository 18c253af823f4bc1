/*
 * Loads the command's message strings from config/wasted_on_server.json under the server
 * directory. It creates the folder, and writes a default file when the file is absent or parses to
 * nothing. Gson maps the JSON keys onto the public fields of Strings. Keys that are absent keep
 * their initializer values, and fillDefaults then replaces any null or empty value. WastedCommand
 * calls load once and caches the result.
 */
package eu.zalsara;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public final class WastedConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "wasted_on_server.json";

	private final Strings strings;

	private WastedConfig(Strings strings) {
		this.strings = strings;
	}

	public Strings strings() {
		return strings;
	}

	/**
	 * Runs load only for its side effect of creating the file; the returned config is discarded.
	 */
	public static void ensureGenerated(MinecraftServer server) {
		load(server);
	}

	public static WastedConfig load(MinecraftServer server) {
		Path configDir = getServerPath(server, "config");
		Path file = configDir.resolve(FILE_NAME);

		// A failure to create the folder is ignored. The later write then fails silently, and the
		// in-memory defaults are still returned.
		if (Files.notExists(configDir)) {
			try {
				Files.createDirectories(configDir);
			} catch (IOException ignored) {
			}
		}

		Strings loaded = null;
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				// An empty file makes fromJson return null, which leads to the defaults branch
				// below.
				loaded = GSON.fromJson(reader, Strings.class);
			} catch (IOException ignored) {
			}
		}

		if (loaded == null) {
			loaded = new Strings();
			// Overwrites the file with pretty-printed defaults, including an existing file that
			// parsed to null.
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				GSON.toJson(loaded, writer);
			} catch (IOException ignored) {
			}
		}

		// Needed because JSON can set a key explicitly to null or "", which overrides the field
		// initializers.
		return new WastedConfig(loaded.fillDefaults());
	}

	private static Path getServerPath(MinecraftServer server, String relativePath) {
		return server.getFile(relativePath);
	}

	/**
	 * The placeholders are filled in two ways: {player}, {time} and {last} by
	 * WastedCommand.renderTemplate, and {player} and {duration} by plain String.replace.
	 */
	public static final class Strings {
		public String selfLabel = "You";
		public String wastedMessage = "{player} wasted {time} Time on this Server (last: {last})";
		public String consoleNeedsName = "Bitte einen Spielernamen angeben, wenn die Konsole den Befehl ausfuehrt.";
		public String playerNotFound = "Spieler nicht gefunden: {player}";
		public String noStatsFor = "Keine gespeicherten Statistiken fuer {player} gefunden.";
		public String noStatsAny = "Keine gespeicherten Spielzeiten gefunden.";
		public String listHeader = "Spielzeiten (absteigend):";
		public String listEntry = "{player} -> {time} | last: {last}";
		public String lastOnlineNow = "online jetzt";
		public String lastOnlineUnknown = "unbekannt";
		public String lastOnlineAgo = "Last online {duration} ago";
		public String onlineSince = "online since {duration}";

		/**
		 * Mutates this instance and returns it, so load can chain it. The fallbacks match the
		 * field initializers.
		 */
		private Strings fillDefaults() {
			if (selfLabel == null || selfLabel.isEmpty()) {
				selfLabel = "You";
			}
			if (wastedMessage == null || wastedMessage.isEmpty()) {
				wastedMessage = "{player} wasted {time} Time on this Server (last: {last})";
			}
			if (consoleNeedsName == null || consoleNeedsName.isEmpty()) {
				consoleNeedsName = "Bitte einen Spielernamen angeben, wenn die Konsole den Befehl ausfuehrt.";
			}
			if (playerNotFound == null || playerNotFound.isEmpty()) {
				playerNotFound = "Spieler nicht gefunden: {player}";
			}
			if (noStatsFor == null || noStatsFor.isEmpty()) {
				noStatsFor = "Keine gespeicherten Statistiken fuer {player} gefunden.";
			}
			if (noStatsAny == null || noStatsAny.isEmpty()) {
				noStatsAny = "Keine gespeicherten Spielzeiten gefunden.";
			}
			if (listHeader == null || listHeader.isEmpty()) {
				listHeader = "Spielzeiten (absteigend):";
			}
			if (listEntry == null || listEntry.isEmpty()) {
				listEntry = "{player} -> {time} | last: {last}";
			}
			if (lastOnlineNow == null || lastOnlineNow.isEmpty()) {
				lastOnlineNow = "online jetzt";
			}
			if (lastOnlineUnknown == null || lastOnlineUnknown.isEmpty()) {
				lastOnlineUnknown = "unbekannt";
			}
			if (lastOnlineAgo == null || lastOnlineAgo.isEmpty()) {
				lastOnlineAgo = "Last online {duration} ago";
			}
			if (onlineSince == null || onlineSince.isEmpty()) {
				onlineSince = "online since {duration}";
			}
			return this;
		}
	}
}
