package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * A navigation profile document: an id that stays with the document, a revision raised on every
 * edit, and its content, a waypoint route. Instances are immutable and always valid; build them
 * with createWaypointRoute.
 */
public final class NavigationProfileDefinition {
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_PATHS = 64;
    public static final int MAX_AFN_CHANNELS = 8;
    public static final int MAX_CHANNEL_NAME_LENGTH = 32;
    public static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0;

    /**
     * Fixed at creation; no setters exist, so a definition is immutable once built.
     */
    private final UUID documentId;
    private final long definitionRevision;
    private final WaypointRoute waypointRoute;

    /**
     * Private so that every instance goes through createWaypointRoute's checks.
     */
    private NavigationProfileDefinition(UUID documentId, long definitionRevision, WaypointRoute waypointRoute) {
        this.documentId = documentId;
        this.definitionRevision = definitionRevision;
        this.waypointRoute = waypointRoute;
    }

    /**
     * @throws IllegalArgumentException for a negative revision or an invalid route (see
     *     WaypointRoute.validate)
     * @throws NullPointerException for a null id or route
     */
    public static NavigationProfileDefinition createWaypointRoute(UUID documentId, long definitionRevision,
                                                                  WaypointRoute route) {
        Objects.requireNonNull(documentId, "documentId");
        Objects.requireNonNull(route, "route");
        if (definitionRevision < 0L) {
            throw new IllegalArgumentException("negative_definition_revision");
        }
        // Throws before construction, so an invalid route never becomes a definition.
        route.validate();
        return new NavigationProfileDefinition(documentId, definitionRevision, route);
    }

    public UUID documentId() {
        return documentId;
    }

    public long definitionRevision() {
        return definitionRevision;
    }

    public WaypointRoute waypointRoute() {
        return waypointRoute;
    }

    /** Every profile is a waypoint route so far; other kinds would answer false. */
    public boolean isWaypointRoute() {
        return waypointRoute != null;
    }

    /** Identity of the exact content: equal fingerprints mean the same document, revision and route. */
    public Fingerprint fingerprint() {
        return new Fingerprint(documentId, definitionRevision, waypointRoute);
    }

    /**
     * Record equality compares the route component by component and its lists element by element.
     */
    public record Fingerprint(UUID documentId, long definitionRevision, WaypointRoute route) {
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing come only from the fingerprint, so two definitions with the same
        // id, revision and route are equal.
        return other instanceof NavigationProfileDefinition definition && fingerprint().equals(definition.fingerprint());
    }

    @Override
    public int hashCode() {
        return fingerprint().hashCode();
    }

    @Override
    public String toString() {
        return "NavigationProfileDefinition[" + documentId + "@" + definitionRevision + ", " + waypointRoute + "]";
    }

    /** How a route flies a leg. */
    public enum FlightPreset {
        /** Hovering craft: flies straight at the waypoint with velocity control. */
        HOVER,
        /** Fixed-wing aircraft: turns, climbs and descends within its flight envelope. */
        FIXED_WING,
        /** Fixed-wing ground roll along the runway to the waypoint. */
        GROUND
    }

    /** What happens after the last waypoint. */
    public enum EndBehavior {
        /** Hold at the last waypoint (a fixed-wing craft circles it). */
        STOP,
        /** Start again from the first waypoint. */
        LOOP,
        /** Circle the last waypoint. */
        ORBIT,
        /** Fixed-wing landing: touch down at the second-to-last waypoint and roll to the last. */
        LAND
    }

    /** Attitude a hovering craft keeps. */
    public enum HoverAttitude {
        /** Level, with the heading left as it is. */
        LEVEL,
        /** Level, with the nose along the course. */
        FACE_COURSE,
        /** The pitch, roll and yaw given by each waypoint. */
        WAYPOINT
    }

    /** AFN channel value shapes; the ordinal is sent on the wire. */
    public enum AfnValueKind {
        /**
         * NBT stores the name, so renaming breaks saved profiles; the wire uses the ordinal, so
         * reordering breaks the wire.
         */
        SCALAR,
        XYZ,
        POSE
    }

    /**
     * A route. Paths are flown in order. afnChannels declares the AFN channels the paths may
     * reference by name; terminalSlowdown slows the craft down toward the final waypoint.
     */
    public record WaypointRoute(String profileName, ResourceLocation dimension, List<PathEntry> paths,
                                EndBehavior endBehavior, HoverAttitude hoverAttitude, List<AfnChannel> afnChannels,
                                boolean terminalSlowdown) {
        /**
         * Only null checks here; limits and references are checked by validate().
         */
        public WaypointRoute {
            Objects.requireNonNull(profileName, "profileName");
            Objects.requireNonNull(dimension, "dimension");
            // List.copyOf makes the lists immutable and rejects null lists and null elements.
            paths = List.copyOf(paths);
            Objects.requireNonNull(endBehavior, "endBehavior");
            Objects.requireNonNull(hoverAttitude, "hoverAttitude");
            afnChannels = List.copyOf(afnChannels);
        }

        /** Names of the AFN channels referenced by coordinates and offset frames, in path order. */
        public Set<String> referencedAfnChannelNames() {
            // Insertion order keeps path order; a name used several times appears once, with an
            // offset frame before that path's coordinate references.
            Set<String> names = new LinkedHashSet<>();
            for (PathEntry path : paths) {
                path.offsetFrame().ifPresent(names::add);
                for (Optional<CoordinateVariableReference> reference
                        : List.of(path.xReference(), path.yReference(), path.zReference())) {
                    if (reference.orElse(null) instanceof AfnVariableReference afn) {
                        names.add(afn.channelName());
                    }
                }
            }
            return names;
        }

        /**
         * Checks the route: a name of at most 32 characters, 1 to 64 paths, at most 8 AFN channels
         * with distinct valid names, every reference naming a declared channel of a fitting kind
         * (offset frames need POSE, Y and Z components need XYZ or POSE), and a LAND ending with at
         * least two waypoints.
         *
         * @throws IllegalArgumentException naming the first problem found
         */
        public void validate() {
            // Checks run in this order, and the first failing one gives the message.
            if (profileName.length() > MAX_NAME_LENGTH) {
                throw new IllegalArgumentException("navigation_profile_name_too_long");
            }
            if (paths.isEmpty() || paths.size() > MAX_PATHS) {
                throw new IllegalArgumentException("navigation_profile_path_count");
            }
            if (afnChannels.size() > MAX_AFN_CHANNELS) {
                throw new IllegalArgumentException("navigation_profile_afn_channel_count");
            }
            // Names must be distinct, since references resolve by name to the first match.
            Set<String> seen = new HashSet<>();
            for (AfnChannel channel : afnChannels) {
                if (!seen.add(channel.name())) {
                    throw new IllegalArgumentException("duplicate_afn_channel:" + channel.name());
                }
            }
            for (PathEntry path : paths) {
                // channelKind throws afn_channel_missing for an undeclared name before the kind is
                // compared.
                if (path.offsetFrame().isPresent()
                        && channelKind(path.offsetFrame().get()) != AfnValueKind.POSE) {
                    throw new IllegalArgumentException("offset_frame_requires_pose_channel");
                }
                for (Optional<CoordinateVariableReference> reference
                        : List.of(path.xReference(), path.yReference(), path.zReference())) {
                    if (reference.orElse(null) instanceof AfnVariableReference afn) {
                        // Every coordinate reference must name a declared channel, whatever its
                        // kind.
                        AfnValueKind kind = channelKind(afn.channelName());
                        // A scalar has only VALUE or X; Y or Z on a scalar channel is refused.
                        if (kind == AfnValueKind.SCALAR && afn.component() != AfnVariableReference.Component.VALUE
                                && afn.component() != AfnVariableReference.Component.X) {
                            throw new IllegalArgumentException("afn_scalar_has_one_component:" + afn.channelName());
                        }
                    }
                }
            }
            // A landing needs a touchdown and a final waypoint, so at least two.
            if (endBehavior == EndBehavior.LAND && paths.size() < 2) {
                throw new IllegalArgumentException("landing_requires_runway_waypoints");
            }
        }

        private AfnValueKind channelKind(String name) {
            for (AfnChannel channel : afnChannels) {
                if (channel.name().equals(name)) {
                    return channel.valueKind();
                }
            }
            throw new IllegalArgumentException("afn_channel_missing:" + name);
        }
    }

    /**
     * One waypoint of a route with how to fly to it: attitude angles in degrees (used by the
     * WAYPOINT hover attitude), linear and angular velocity throttles in (0, 1], optional AFN
     * references added to each coordinate, the flight preset, an optional POSE channel whose
     * frame turns the literal coordinates into an offset, whether the craft's attitude is
     * controlled on this leg, and whether the coordinates are an offset from the craft's own
     * position when the route starts.
     */
    public record PathEntry(Waypoint waypoint, double pitch, double roll, double yaw, double linearVelocityThrottle,
                            double angularVelocityThrottle, Optional<CoordinateVariableReference> xReference,
                            Optional<CoordinateVariableReference> yReference,
                            Optional<CoordinateVariableReference> zReference, FlightPreset flightPreset,
                            Optional<String> offsetFrame, boolean attitudeControl, boolean selfOffsetFrame) {
        public PathEntry {
            Objects.requireNonNull(waypoint, "waypoint");
            Objects.requireNonNull(xReference, "xReference");
            Objects.requireNonNull(yReference, "yReference");
            Objects.requireNonNull(zReference, "zReference");
            Objects.requireNonNull(flightPreset, "flightPreset");
            Objects.requireNonNull(offsetFrame, "offsetFrame");
            // Each angle must be finite and within -180 to 180 degrees inclusive.
            for (double angle : new double[] { pitch, roll, yaw }) {
                if (!Double.isFinite(angle) || Math.abs(angle) > 180.0) {
                    throw new IllegalArgumentException("invalid_waypoint_attitude");
                }
            }
            // Throttles must be finite, above 0 and at most 1: 0 is refused, 1.0 is accepted.
            if (!validThrottle(linearVelocityThrottle) || !validThrottle(angularVelocityThrottle)) {
                throw new IllegalArgumentException("invalid_waypoint_throttle");
            }
            // Self offset and an AFN offset frame exclude each other on the same entry.
            if (selfOffsetFrame && offsetFrame.isPresent()) {
                throw new IllegalArgumentException("self_offset_excludes_afn_frame");
            }
        }

        /** A plain entry: level attitude, full throttles, no references, attitude controlled. */
        public static PathEntry at(Waypoint waypoint, FlightPreset preset) {
            return new PathEntry(waypoint, 0.0, 0.0, 0.0, 1.0, 1.0, Optional.empty(), Optional.empty(),
                    Optional.empty(), preset, Optional.empty(), true, false);
        }

        private static boolean validThrottle(double value) {
            return Double.isFinite(value) && value > 0.0 && value <= 1.0;
        }
    }

    public record Waypoint(double x, double y, double z) {
        public Waypoint {
            // Bounds are inclusive: a coordinate of exactly 30,000,000 is accepted.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > MAX_ABSOLUTE_COORDINATE || Math.abs(y) > MAX_ABSOLUTE_COORDINATE
                    || Math.abs(z) > MAX_ABSOLUTE_COORDINATE) {
                throw new IllegalArgumentException("invalid_waypoint");
            }
        }
    }

    /** A coordinate taken from a variable source at run time and added to the literal value. */
    public sealed interface CoordinateVariableReference permits AfnVariableReference {
    }

    /** A component of an AFN channel's value: VALUE of a scalar, or X, Y or Z of a vector or pose. */
    public record AfnVariableReference(String channelName, Component component) implements CoordinateVariableReference {
        public enum Component {
            VALUE,
            X,
            Y,
            Z
        }

        public AfnVariableReference {
            Objects.requireNonNull(channelName, "channelName");
            Objects.requireNonNull(component, "component");
        }
    }

    /**
     * A named AFN channel: letters, digits, '_' or '-', 1 to 32 characters. The name "fcmap" is
     * reserved for the bound fire-control map source.
     */
    public record AfnChannel(String name, AfnFrequencyAddress frequency, AfnValueKind valueKind) {
        public AfnChannel {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(frequency, "frequency");
            Objects.requireNonNull(valueKind, "valueKind");
            // isLetterOrDigit accepts any Unicode letter or digit, and length counts UTF-16 chars.
            if (name.isEmpty() || name.length() > MAX_CHANNEL_NAME_LENGTH
                    || !name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_' || c == '-')) {
                throw new IllegalArgumentException("invalid_afn_channel_name");
            }
        }
    }
}
