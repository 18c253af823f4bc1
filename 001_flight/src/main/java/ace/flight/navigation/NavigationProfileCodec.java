/*
 * Converts navigation profile definitions to and from NBT compound tags, and exposes the
 * frequency-address encoding for other saved navigation data. encode writes a top-level tag with
 * format, documentId, revision and kind, plus a nested route tag holding the route's scalar
 * fields, a list of path tags and a list of AFN channel tags. decode reads the same layout back:
 * it checks format, kind and required fields first, then rebuilds each path and channel. Each
 * encode helper (path, coordinate reference, frequency, selector) has a matching decode helper.
 * Range and consistency checks are left to the record constructors and createWaypointRoute, and
 * decode turns any exception they throw into its reason string.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * NBT form of navigation profiles (format 1). Decoding never throws: any missing or malformed
 * field, or a route that fails validation, gives an invalid result with a reason.
 */
public final class NavigationProfileCodec {
    /**
     * decode rejects any other value. A tag with no "format" key reads as 0 through getInt's
     * default, so it is reported as unsupported_format.
     */
    public static final int FORMAT = 1;

    private NavigationProfileCodec() {
    }

    /** valid() exactly when a definition is present. */
    public record DecodeResult(Optional<NavigationProfileDefinition> definition, String reason) {
        public DecodeResult {
            Objects.requireNonNull(definition, "definition");
            Objects.requireNonNull(reason, "reason");
        }

        /**
         * invalid() always pairs an empty definition with a reason, so this is false exactly for
         * failed decodes. Successful decodes carry the reason "valid".
         */
        public boolean valid() {
            return definition.isPresent();
        }

        static DecodeResult invalid(String reason) {
            return new DecodeResult(Optional.empty(), reason);
        }
    }

    public static CompoundTag encode(NavigationProfileDefinition definition) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("format", FORMAT);
        tag.putUUID("documentId", definition.documentId());
        tag.putLong("revision", definition.definitionRevision());
        // Always this kind, since every definition holds a waypoint route; decode rejects any
        // other kind string.
        tag.putString("kind", "waypoint_route");
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        CompoundTag routeTag = new CompoundTag();
        routeTag.putString("name", route.profileName());
        // The dimension is stored as its resource-location string and parsed back with tryParse.
        routeTag.putString("dimension", route.dimension().toString());
        // Enums are stored by name() and read with valueOf. Renaming a constant therefore makes
        // stored tags using the old name decode as invalid, because valueOf throws and decode
        // catches it.
        routeTag.putString("end", route.endBehavior().name());
        routeTag.putString("hoverAttitude", route.hoverAttitude().name());
        routeTag.putBoolean("terminalSlowdown", route.terminalSlowdown());
        ListTag paths = new ListTag();
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            paths.add(encodePath(path));
        }
        routeTag.put("paths", paths);
        ListTag channels = new ListTag();
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            CompoundTag channelTag = new CompoundTag();
            channelTag.putString("name", channel.name());
            channelTag.putString("kind", channel.valueKind().name());
            channelTag.put("frequency", encodeFrequency(channel.frequency()));
            channels.add(channelTag);
        }
        routeTag.put("afnChannels", channels);
        tag.put("route", routeTag);
        return tag;
    }

    public static DecodeResult decode(CompoundTag tag) {
        if (tag == null) {
            return DecodeResult.invalid("missing");
        }
        try {
            if (tag.getInt("format") != FORMAT) {
                return DecodeResult.invalid("unsupported_format");
            }
            if (!"waypoint_route".equals(tag.getString("kind"))) {
                return DecodeResult.invalid("unsupported_kind");
            }
            // contains with a type id matches only that exact tag type. A revision stored as an
            // int tag, for example, is rejected here as missing_field.
            if (!tag.hasUUID("documentId") || !tag.contains("revision", Tag.TAG_LONG)
                    || !tag.contains("route", Tag.TAG_COMPOUND)) {
                return DecodeResult.invalid("missing_field");
            }
            CompoundTag routeTag = tag.getCompound("route");
            // tryParse returns null instead of throwing on a malformed id, so this case needs its
            // own check and reason.
            ResourceLocation dimension = ResourceLocation.tryParse(routeTag.getString("dimension"));
            if (dimension == null) {
                return DecodeResult.invalid("invalid_dimension");
            }
            List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>();
            // getList filtered by TAG_COMPOUND yields only compounds, or an empty list when the
            // key is absent or holds other element types, so the cast cannot fail. An empty list
            // later fails validation with navigation_profile_path_count.
            for (Tag entry : routeTag.getList("paths", Tag.TAG_COMPOUND)) {
                paths.add(decodePath((CompoundTag) entry));
            }
            List<NavigationProfileDefinition.AfnChannel> channels = new ArrayList<>();
            for (Tag entry : routeTag.getList("afnChannels", Tag.TAG_COMPOUND)) {
                CompoundTag channelTag = (CompoundTag) entry;
                // A bad channel name is rejected by AfnChannel's constructor, an unknown kind by
                // valueOf, and a missing selector by decodeFrequency. All three exceptions are
                // caught below.
                channels.add(new NavigationProfileDefinition.AfnChannel(channelTag.getString("name"),
                        decodeFrequency(channelTag.getCompound("frequency")),
                        NavigationProfileDefinition.AfnValueKind.valueOf(channelTag.getString("kind"))));
            }
            // A missing terminalSlowdown key reads as false.
            NavigationProfileDefinition.WaypointRoute route = new NavigationProfileDefinition.WaypointRoute(
                    routeTag.getString("name"), dimension, paths,
                    NavigationProfileDefinition.EndBehavior.valueOf(routeTag.getString("end")),
                    NavigationProfileDefinition.HoverAttitude.valueOf(routeTag.getString("hoverAttitude")),
                    channels, routeTag.getBoolean("terminalSlowdown"));
            // createWaypointRoute runs validate. For example, a path referencing an undeclared
            // channel "wind" ends with the reason "afn_channel_missing:wind".
            return new DecodeResult(Optional.of(NavigationProfileDefinition.createWaypointRoute(
                    tag.getUUID("documentId"), tag.getLong("revision"), route)), "valid");
        } catch (RuntimeException invalid) {
            // The reason is the exception's message: a validation code from this package or the
            // library's message from valueOf. Exceptions without a message fall back to
            // invalid_profile.
            String message = invalid.getMessage();
            return DecodeResult.invalid(message == null ? "invalid_profile" : message);
        }
    }

    private static CompoundTag encodePath(NavigationProfileDefinition.PathEntry path) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", path.waypoint().x());
        tag.putDouble("y", path.waypoint().y());
        tag.putDouble("z", path.waypoint().z());
        tag.putDouble("pitch", path.pitch());
        tag.putDouble("roll", path.roll());
        tag.putDouble("yaw", path.yaw());
        tag.putDouble("linearThrottle", path.linearVelocityThrottle());
        tag.putDouble("angularThrottle", path.angularVelocityThrottle());
        // Reference keys are written only when present, and decodeReference maps an absent key
        // back to Optional.empty.
        path.xReference().ifPresent(reference -> tag.put("xReference", encodeReference(reference)));
        path.yReference().ifPresent(reference -> tag.put("yReference", encodeReference(reference)));
        path.zReference().ifPresent(reference -> tag.put("zReference", encodeReference(reference)));
        tag.putString("preset", path.flightPreset().name());
        // Only the channel name of the offset frame is stored; decodePath restores it when a
        // string tag exists.
        path.offsetFrame().ifPresent(frame -> tag.putString("offsetFrame", frame));
        tag.putBoolean("attitudeControl", path.attitudeControl());
        tag.putBoolean("selfOffsetFrame", path.selfOffsetFrame());
        return tag;
    }

    /**
     * Missing numeric keys read as 0.0. A path tag without "linearThrottle" therefore gives 0.0,
     * which falls outside (0, 1], so PathEntry throws invalid_waypoint_throttle and the whole
     * decode is invalid.
     */
    private static NavigationProfileDefinition.PathEntry decodePath(CompoundTag tag) {
        return new NavigationProfileDefinition.PathEntry(
                new NavigationProfileDefinition.Waypoint(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")),
                tag.getDouble("pitch"), tag.getDouble("roll"), tag.getDouble("yaw"),
                tag.getDouble("linearThrottle"), tag.getDouble("angularThrottle"),
                decodeReference(tag, "xReference"), decodeReference(tag, "yReference"),
                decodeReference(tag, "zReference"),
                NavigationProfileDefinition.FlightPreset.valueOf(tag.getString("preset")),
                tag.contains("offsetFrame", Tag.TAG_STRING) ? Optional.of(tag.getString("offsetFrame")) : Optional.empty(),
                tag.getBoolean("attitudeControl"), tag.getBoolean("selfOffsetFrame"));
    }

    private static CompoundTag encodeReference(NavigationProfileDefinition.CoordinateVariableReference reference) {
        CompoundTag tag = new CompoundTag();
        // The sealed interface permits only AfnVariableReference, and ifPresent passes a non-null
        // value, so this branch always runs.
        if (reference instanceof NavigationProfileDefinition.AfnVariableReference afn) {
            tag.putString("type", "afn");
            tag.putString("channel", afn.channelName());
            tag.putString("component", afn.component().name());
        }
        return tag;
    }

    private static Optional<NavigationProfileDefinition.CoordinateVariableReference> decodeReference(CompoundTag parent,
                                                                                                    String key) {
        if (!parent.contains(key, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        CompoundTag tag = parent.getCompound(key);
        // An unrecognized reference type fails the whole profile rather than being dropped
        // silently.
        if (!"afn".equals(tag.getString("type"))) {
            throw new IllegalArgumentException("unknown_coordinate_reference");
        }
        return Optional.of(new NavigationProfileDefinition.AfnVariableReference(tag.getString("channel"),
                NavigationProfileDefinition.AfnVariableReference.Component.valueOf(tag.getString("component"))));
    }

    /** NBT form of a frequency address, shared with other saved navigation data. */
    public static CompoundTag encodeFrequency(AfnFrequencyAddress address) {
        CompoundTag tag = new CompoundTag();
        tag.put("first", encodeSelector(address.first()));
        tag.put("second", encodeSelector(address.second()));
        return tag;
    }

    /**
     * @throws IllegalArgumentException when a selector is missing or malformed
     */
    public static AfnFrequencyAddress decodeFrequency(CompoundTag tag) {
        // Both selectors are required. The exception escapes to decode's catch, or to whichever
        // caller shares this helper.
        if (!tag.contains("first", Tag.TAG_COMPOUND) || !tag.contains("second", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("invalid_afn_frequency");
        }
        return new AfnFrequencyAddress(decodeSelector(tag.getCompound("first")), decodeSelector(tag.getCompound("second")));
    }

    private static CompoundTag encodeSelector(AfnFrequencyAddress.FrequencySelector selector) {
        CompoundTag tag = new CompoundTag();
        // The item is stored as its id string, and the color is always written, even when it is
        // NO_COLOR.
        tag.putString("item", selector.itemId().toString());
        tag.putInt("color", selector.dyedColor());
        selector.boardAddress().ifPresent(board -> {
            CompoundTag boardTag = new CompoundTag();
            boardTag.putString("frequency", board.frequency());
            boardTag.putBoolean("crossLayer", board.crossLayer());
            boardTag.putString("matchMode", board.matchMode());
            // The owner is written only when present; decodeSelector checks hasUUID before reading
            // it.
            board.owner().ifPresent(owner -> boardTag.putUUID("owner", owner));
            ListTag aliases = new ListTag();
            for (AfnFrequencyAddress.Alias alias : board.aliases()) {
                CompoundTag aliasTag = new CompoundTag();
                aliasTag.putBoolean("enabled", alias.enabled());
                aliasTag.putString("value", alias.value());
                aliases.add(aliasTag);
            }
            boardTag.put("aliases", aliases);
            tag.put("board", boardTag);
        });
        // Snapshot fields are written only when the selector has one. decodeSelector reads them
        // unconditionally, so when they are absent it gets getString's and getBoolean's defaults.
        if (selector.hasStackSnapshot()) {
            tag.putString("snapshot", selector.stackSnapshot());
            tag.putBoolean("authenticated", selector.authenticated());
        }
        return tag;
    }

    private static AfnFrequencyAddress.FrequencySelector decodeSelector(CompoundTag tag) {
        ResourceLocation item = ResourceLocation.tryParse(tag.getString("item"));
        if (item == null) {
            throw new IllegalArgumentException("invalid_afn_item");
        }
        Optional<AfnFrequencyAddress.Board> board = Optional.empty();
        // Without a board compound, the selector decodes with an empty board.
        if (tag.contains("board", Tag.TAG_COMPOUND)) {
            CompoundTag boardTag = tag.getCompound("board");
            List<AfnFrequencyAddress.Alias> aliases = new ArrayList<>();
            for (Tag entry : boardTag.getList("aliases", Tag.TAG_COMPOUND)) {
                CompoundTag aliasTag = (CompoundTag) entry;
                aliases.add(new AfnFrequencyAddress.Alias(aliasTag.getBoolean("enabled"), aliasTag.getString("value")));
            }
            board = Optional.of(new AfnFrequencyAddress.Board(boardTag.getString("frequency"),
                    boardTag.getBoolean("crossLayer"), boardTag.getString("matchMode"),
                    boardTag.hasUUID("owner") ? Optional.of(boardTag.getUUID("owner")) : Optional.empty(), aliases));
        }
        // A tag lacking an int color gets NO_COLOR instead of getInt's default of 0, so an undyed
        // selector is not confused with color 0.
        return new AfnFrequencyAddress.FrequencySelector(item,
                tag.contains("color", Tag.TAG_INT) ? tag.getInt("color") : AfnFrequencyAddress.FrequencySelector.NO_COLOR,
                board, tag.getString("snapshot"), tag.getBoolean("authenticated"));
    }
}
