/*
 * Registers the /wasted command, which reports how long players have played on the server, using
 * the vanilla play-time statistic, plus a note on when they were last seen or how long they have
 * been online. Players who are online are read from their live stats. Other names are looked up in
 * usercache.json, and then their stats JSON and playerdata NBT files are read from the world
 * folder. The list branch merges online players with every stats file and sorts them by ticks,
 * highest first. All text comes from WastedConfig, which is loaded once into a static cache, and
 * its {player}, {time} and {last} placeholders are filled with colored components.
 */
package eu.zalsara;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.storage.LevelResource;

public final class WastedCommand {
	/**
	 * Set on the first command and never cleared, so edits to the config file are not picked up
	 * while this field holds a value.
	 */
	private static WastedConfig cachedConfig;

	private WastedCommand() {
	}

	/**
	 * Three branches: bare /wasted reports on the caller, /wasted list ranks everyone, and /wasted
	 * <word> reports on a named player.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess) {
		dispatcher.register(
				Commands.literal("wasted")
						.executes(WastedCommand::executeSelf)
						.then(Commands.literal("list")
								.executes(WastedCommand::executeList))
						.then(Commands.argument("target", StringArgumentType.word())
								.executes(context -> executeTarget(context, StringArgumentType.getString(context,
										"target")))));
	}

	/**
	 * A player sees their own stats under selfLabel with the online styling; the console gets a
	 * failure and result 0 because it has no stats of its own.
	 */
	private static int executeSelf(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		WastedConfig config = getConfig(source.getServer());
		if (source.getPlayer() != null) {
			ServerPlayer player = source.getPlayer();
			return sendPlaytimeMessage(source, playerName(player), true, getOnlinePlaytime(player),
					getOnlineSinceMillis(player), true, config.strings());
		}

		source.sendFailure(Component.literal(config.strings().consoleNeedsName));
		return 0;
	}

	/**
	 * Tries an online player with that exact name first, then a case-insensitive match in
	 * usercache.json, and only then the files on disk.
	 */
	private static int executeTarget(CommandContext<CommandSourceStack> context, String targetName) {
		CommandSourceStack source = context.getSource();
		MinecraftServer server = source.getServer();
		WastedConfig config = getConfig(server);

		ServerPlayer onlinePlayer = server.getPlayerList().getPlayerByName(targetName);
		if (onlinePlayer != null) {
			return sendPlaytimeMessage(source, playerName(onlinePlayer), false, getOnlinePlaytime(onlinePlayer),
					getOnlineSinceMillis(onlinePlayer), true, config.strings());
		}

		Optional<StoredProfile> profile = resolveStoredProfile(server, targetName);
		if (profile.isEmpty()) {
			source.sendFailure(Component.literal(config.strings().playerNotFound.replace("{player}", targetName)));
			return 0;
		}

		// A missing last-played time is tolerated (shown as unknown), but missing play-time stats
		// end the command with a failure.
		Optional<Long> offlineTicks = loadOfflinePlaytime(server, profile.get().id);
		OptionalLong lastPlayed = loadOfflineLastPlayed(server, profile.get().id);
		if (offlineTicks.isEmpty()) {
			source.sendFailure(Component.literal(config.strings().noStatsFor.replace("{player}", targetName)));
			return 0;
		}

		return sendPlaytimeMessage(source, profile.get().name, false, offlineTicks.get(),
				lastPlayed.isPresent() ? lastPlayed.getAsLong() : null, false, config.strings());
	}

	private static int executeList(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		MinecraftServer server = source.getServer();
		WastedConfig config = getConfig(server);

		Map<String, PlayerEntry> allPlayers = collectAllEntries(server);
		if (allPlayers.isEmpty()) {
			source.sendFailure(Component.literal(config.strings().noStatsAny));
			return 0;
		}

		List<PlayerEntry> sorted = new ArrayList<>(allPlayers.values());
		// Sorted by ticks, highest first. Ties keep the HashMap's iteration order, which is not
		// defined.
		sorted.sort(Comparator.comparingLong((PlayerEntry entry) -> entry.playtimeTicks).reversed());

		MutableComponent message = Component.literal(config.strings().listHeader).withStyle(ChatFormatting.GOLD);
		for (PlayerEntry entry : sorted) {
			Map<String, Component> tokens = new HashMap<>();
			tokens.put("player", Component.literal(entry.name).withStyle(ChatFormatting.AQUA));
			tokens.put("time", Component.literal(formatPlaytime(entry.playtimeTicks)).withStyle(ChatFormatting.GOLD));
			ChatFormatting lastColor = entry.online ? ChatFormatting.GREEN : ChatFormatting.RED;
			tokens.put("last", Component.literal(formatLastSeen(entry.lastSeenMillis, entry.online, config.strings()))
					.withStyle(lastColor));
			MutableComponent line = renderTemplate(config.strings().listEntry, tokens, ChatFormatting.GRAY);
			// Each entry goes on its own line below the header.
			message.append(Component.literal("\n")).append(line);
		}
		// The false flag keeps this feedback from being broadcast to other operators.
		source.sendSuccess(() -> message, false);
		return 1;
	}

	/**
	 * isSelf only swaps the name for selfLabel. online chooses the green or red color for {last}
	 * and the wording that formatLastSeen uses.
	 */
	private static int sendPlaytimeMessage(CommandSourceStack source, String displayName, boolean isSelf, long ticks,
			Long lastPlayedMillis, boolean online, WastedConfig.Strings strings) {
		String display = formatPlaytime(ticks);
		String targetName = isSelf ? strings.selfLabel : displayName;
		Map<String, Component> tokens = new HashMap<>();
		tokens.put("player", Component.literal(targetName).withStyle(ChatFormatting.AQUA));
		tokens.put("time", Component.literal(display).withStyle(ChatFormatting.GOLD));
		ChatFormatting lastColor = online ? ChatFormatting.GREEN : ChatFormatting.RED;
		tokens.put("last", Component.literal(formatLastSeen(lastPlayedMillis, online, strings))
				.withStyle(lastColor));
		MutableComponent message = renderTemplate(strings.wastedMessage, tokens, ChatFormatting.GRAY);
		source.sendSuccess(() -> message, false);
		return 1;
	}

	/**
	 * Returns raw ticks; formatPlaytime converts them at 20 per second.
	 */
	private static long getOnlinePlaytime(ServerPlayer player) {
		return player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME);
	}

	/**
	 * Entries are keyed by display name, so a stats file whose UUID resolves to an online player's
	 * name merges into that player's entry instead of adding a second one.
	 */
	private static Map<String, PlayerEntry> collectAllEntries(MinecraftServer server) {
		Map<String, PlayerEntry> entries = new HashMap<>();

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			String name = playerName(player);
			entries.put(name,
					new PlayerEntry(name, getOnlinePlaytime(player), getOnlineSinceMillis(player), true));
		}

		Path statsDir = server.getWorldPath(LevelResource.PLAYER_STATS_DIR);
		if (!Files.isDirectory(statsDir)) {
			return entries;
		}

		// If listing the directory fails, the IOException is swallowed and only the entries
		// gathered so far are returned.
		try (Stream<Path> files = Files.list(statsDir)) {
			files.filter(path -> path.getFileName().toString().endsWith(".json"))
					.forEach(path -> {
						String fileName = path.getFileName().toString();
						// Removes the ".json" suffix, leaving the UUID text that the file is named
						// after.
						String uuidPart = fileName.substring(0, fileName.length() - ".json".length());
						try {
							// A file name that is not a valid UUID throws
							// IllegalArgumentException, so that file is skipped.
							UUID uuid = UUID.fromString(uuidPart);
							Optional<Long> ticks = loadOfflinePlaytime(server, uuid);
							OptionalLong lastPlayed = loadOfflineLastPlayed(server, uuid);
							if (ticks.isPresent()) {
								// An unknown UUID falls back to its own string as the key, so it
								// never merges with an online entry.
								String resolvedName = resolveStoredName(server, uuid).orElse(uuid.toString());
								PlayerEntry existing = entries.get(resolvedName);
								// The online entry keeps its live session time but takes the
								// larger tick count of the live stats and the file.
								if (existing != null && existing.online) {
									existing.playtimeTicks = Math.max(existing.playtimeTicks, ticks.get());
								} else {
									// Here existing is null or an offline entry, for example a
									// second file resolving to the same cached name. Ticks 100 and
									// 300 become 300, and the last-seen value comes from the file
									// processed later.
									entries.put(resolvedName,
											new PlayerEntry(resolvedName,
													existing != null ? Math.max(existing.playtimeTicks, ticks.get())
															: ticks.get(),
													lastPlayed.isPresent() ? lastPlayed.getAsLong() : null,
													existing != null && existing.online));
								}
							}
						} catch (IllegalArgumentException ignored) {
						}
					});
		} catch (IOException ignored) {
		}

		return entries;
	}

	/**
	 * Re-reads and parses usercache.json on every call and returns the first case-insensitive name
	 * match.
	 */
	private static Optional<StoredProfile> resolveStoredProfile(MinecraftServer server, String targetName) {
		return readStoredProfiles(server).stream()
				.filter(profile -> profile.name.equalsIgnoreCase(targetName))
				.findFirst();
	}

	/**
	 * Called once per stats file by collectAllEntries, so the user cache is parsed again for each
	 * file.
	 */
	private static Optional<String> resolveStoredName(MinecraftServer server, UUID uuid) {
		return readStoredProfiles(server).stream()
				.filter(profile -> profile.id.equals(uuid))
				.map(profile -> profile.name)
				.findFirst();
	}

	private static WastedConfig getConfig(MinecraftServer server) {
		if (cachedConfig == null) {
			cachedConfig = WastedConfig.load(server);
		}
		return cachedConfig;
	}

	/**
	 * Returns epoch milliseconds, which formatLastSeen subtracts from the current time.
	 */
	private static OptionalLong loadOfflineLastPlayed(MinecraftServer server, UUID uuid) {
		// Prefer the LastPlayed value from the playerdata file.
		Path dataFile = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid.toString() + ".dat");
		if (Files.exists(dataFile)) {
			try (InputStream in = Files.newInputStream(dataFile)) {
				// The playerdata file is read as compressed NBT, with no size limit on the read.
				CompoundTag tag = NbtIo.readCompressed(in, unlimitedAccounter());
				// A tag without LastPlayed falls through to the stats-file modification time, and
				// so does a read error.
				if (tag != null && tag.contains("LastPlayed")) {
					return OptionalLong.of(tag.getLong("LastPlayed"));
				}
			} catch (IOException ignored) {
				// fall back to stats file below
			}
		}

		// Fallback: use the stats file modification time.
		Path statsFile = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(uuid.toString() + ".json");
		if (Files.exists(statsFile)) {
			try {
				return OptionalLong.of(Files.getLastModifiedTime(statsFile).toMillis());
			} catch (IOException ignored) {
			}
		}

		return OptionalLong.empty();
	}

	/**
	 * Expects a JSON array of objects that each have "name" and "uuid". Entries that are not
	 * objects, lack a key, or have a bad UUID are skipped one by one.
	 */
	private static List<StoredProfile> readStoredProfiles(MinecraftServer server) {
		Path userCache = getServerPath(server, "usercache.json");
		if (!Files.exists(userCache)) {
			return List.of();
		}

		try (Reader reader = Files.newBufferedReader(userCache, StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonArray()) {
				return List.of();
			}

			JsonArray entries = element.getAsJsonArray();
			List<StoredProfile> profiles = new ArrayList<>(entries.size());
			for (JsonElement entry : entries) {
				if (!entry.isJsonObject()) {
					continue;
				}

				JsonObject object = entry.getAsJsonObject();
				if (!object.has("name") || !object.has("uuid")) {
					continue;
				}

				try {
					profiles.add(new StoredProfile(UUID.fromString(object.get("uuid").getAsString()),
							object.get("name").getAsString()));
				} catch (IllegalArgumentException ignored) {
				}
			}

			return profiles;
		} catch (IOException | RuntimeException ignored) {
			return List.of();
		}
	}

	private static Path getServerPath(MinecraftServer server, String relativePath) {
		// Resolves the path against the server's directory, not the world folder.
		return server.getFile(relativePath);
	}

	private static String playerName(ServerPlayer player) {
		return player.getGameProfile().getName();
	}

	private static NbtAccounter unlimitedAccounter() {
		return NbtAccounter.unlimitedHeap();
	}

	/**
	 * Follows stats -> "minecraft:custom" -> the play-time statistic's namespaced id. Any missing
	 * level or any parse error returns empty, which executeTarget reports as no stats and
	 * collectAllEntries skips.
	 */
	private static Optional<Long> loadOfflinePlaytime(MinecraftServer server, UUID uuid) {
		Path statsFile = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(uuid.toString() + ".json");
		if (!Files.exists(statsFile)) {
			return Optional.empty();
		}

		try (Reader reader = Files.newBufferedReader(statsFile, StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonObject()) {
				return Optional.empty();
			}

			JsonObject root = element.getAsJsonObject();
			if (!root.has("stats")) {
				return Optional.empty();
			}

			JsonObject stats = GsonHelper.getAsJsonObject(root, "stats");
			if (!stats.has("minecraft:custom")) {
				return Optional.empty();
			}

			JsonObject statsCategory = GsonHelper.getAsJsonObject(stats, "minecraft:custom");
			String playTimeKey = Stats.PLAY_TIME.toString();
			if (!statsCategory.has(playTimeKey)) {
				return Optional.empty();
			}

			return Optional.of(statsCategory.get(playTimeKey).getAsLong());
		} catch (IOException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * There are four outcomes: online with no time gives lastOnlineNow, online gives onlineSince,
	 * offline with no time gives lastOnlineUnknown, and offline gives lastOnlineAgo. A timestamp
	 * in the future is clamped to a duration of 0. For example, online since 90 s ago gives
	 * "online since 1m 30s".
	 */
	private static String formatLastSeen(Long lastPlayedMillis, boolean online, WastedConfig.Strings strings) {
		if (online) {
			if (lastPlayedMillis == null) {
				return strings.lastOnlineNow;
			}
			long duration = Math.max(0L, System.currentTimeMillis() - lastPlayedMillis);
			return strings.onlineSince.replace("{duration}", formatRelativeDuration(duration));
		}
		if (lastPlayedMillis == null) {
			return strings.lastOnlineUnknown;
		}
		long duration = Math.max(0L, System.currentTimeMillis() - lastPlayedMillis);
		return strings.lastOnlineAgo.replace("{duration}", formatRelativeDuration(duration));
	}

	/**
	 * Integer division at 20 ticks per second drops partial seconds. Once a larger unit appears,
	 * every smaller unit is shown even when it is zero: 1,800,000 ticks is 90000 s, which gives
	 * "1d 1h 0m 0s", while 45 ticks gives "2s".
	 */
	private static String formatPlaytime(long ticks) {
		long totalSeconds = ticks / 20L;
		long days = totalSeconds / 86400L;
		totalSeconds -= days * 86400L;
		long hours = totalSeconds / 3600L;
		totalSeconds -= hours * 3600L;
		long minutes = totalSeconds / 60L;
		totalSeconds -= minutes * 60L;

		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days).append("d ");
		}
		if (hours > 0 || days > 0) {
			sb.append(hours).append("h ");
		}
		if (minutes > 0 || hours > 0 || days > 0) {
			sb.append(minutes).append("m ");
		}
		sb.append(totalSeconds).append("s");
		return sb.toString().trim();
	}

	/**
	 * Shows only the two largest units, starting from the first non-zero one. For example,
	 * 3,723,000 ms is 3723 s, which gives "1h 2m", and the seconds are dropped.
	 */
	private static String formatRelativeDuration(long millis) {
		long totalSeconds = Math.max(0L, millis / 1000L);
		long days = totalSeconds / 86400L;
		long hours = (totalSeconds % 86400L) / 3600L;
		long minutes = (totalSeconds % 3600L) / 60L;
		long seconds = totalSeconds % 60L;

		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days).append("d ");
			sb.append(hours).append("h");
		} else if (hours > 0) {
			sb.append(hours).append("h ");
			sb.append(minutes).append("m");
		} else if (minutes > 0) {
			sb.append(minutes).append("m ");
			sb.append(seconds).append("s");
		} else {
			sb.append(seconds).append("s");
		}

		return sb.toString().trim();
	}

	private static long getOnlineSinceMillis(ServerPlayer player) {
		// Derives the session start from the entity's tick counter at 50 ms per tick, assuming a
		// steady 20 ticks per second.
		long sessionMillis = player.tickCount * 50L;
		long now = System.currentTimeMillis();
		long since = now - sessionMillis;
		// Falls back to now if the subtraction would go below zero.
		return since < 0 ? now : since;
	}

	/**
	 * Scans left to right for {key} pairs. Known keys become their styled components, and
	 * everything else keeps textColor. An unknown key is copied literally with its braces. After
	 * an unclosed '{', the rest of the template is copied as plain text. For example, "{player} ->
	 * {x}" gives the player component followed by " -> {x}" in gray.
	 */
	private static MutableComponent renderTemplate(String template, Map<String, Component> tokens,
			ChatFormatting textColor) {
		MutableComponent out = Component.literal("");
		int pos = 0;
		while (pos < template.length()) {
			int start = template.indexOf('{', pos);
			if (start < 0) {
				out.append(Component.literal(template.substring(pos)).withStyle(textColor));
				break;
			}
			int end = template.indexOf('}', start);
			if (end < 0) {
				out.append(Component.literal(template.substring(pos)).withStyle(textColor));
				break;
			}

			if (start > pos) {
				out.append(Component.literal(template.substring(pos, start)).withStyle(textColor));
			}

			String key = template.substring(start + 1, end);
			Component token = tokens.get(key);
			if (token != null) {
				out.append(token);
			} else {
				out.append(Component.literal(template.substring(start, end + 1)).withStyle(textColor));
			}
			pos = end + 1;
		}
		return out;
	}

	/**
	 * playtimeTicks is left mutable so collectAllEntries can raise it in place when it merges a
	 * stats file into an online entry. A null lastSeenMillis means unknown.
	 */
	private static final class PlayerEntry {
		private final String name;
		private long playtimeTicks;
		private final Long lastSeenMillis;
		private final boolean online;

		private PlayerEntry(String name, long playtimeTicks, Long lastSeenMillis, boolean online) {
			this.name = name;
			this.playtimeTicks = playtimeTicks;
			this.lastSeenMillis = lastSeenMillis;
			this.online = online;
		}
	}

	/**
	 * Holds one UUID and name pair from usercache.json.
	 */
	private static final class StoredProfile {
		private final UUID id;
		private final String name;

		private StoredProfile(UUID id, String name) {
			this.id = id;
			this.name = name;
		}
	}
}
