package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Binding of routes to a fire-control map. A route uses the map when it references or declares
 * the reserved AFN channel "fcmap"; that channel then carries the map's target as XYZ and is
 * sampled like any other AFN channel while the route runs.
 */
public final class NavigationFcMapRouteResolver {
    /**
     * Reserved name; a route that uses this channel is authorized only against a bound
     * fire-control map source.
     */
    public static final String CHANNEL = "fcmap";

    private NavigationFcMapRouteResolver() {
    }

    /**
     * True for a route that only declares "fcmap" and also for one that only references it without
     * declaring it.
     */
    public static boolean usesFcMap(NavigationProfileDefinition.WaypointRoute route) {
        return route.referencedAfnChannelNames().contains(CHANNEL)
                || route.afnChannels().stream().anyMatch(channel -> channel.name().equals(CHANNEL));
    }

    /**
     * A route that does not use the map is always authorized; one that does needs a bound source
     * whose frequency its "fcmap" channel carries.
     */
    public static boolean authorized(NavigationProfileDefinition.WaypointRoute route, @Nullable FcMapSource source) {
        // Routes that never touch the map pass even with a null source.
        if (!usesFcMap(route)) {
            return true;
        }
        if (source == null) {
            return false;
        }
        // Only the first channel named "fcmap" decides, though validate() rejects duplicate names
        // anyway.
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            if (channel.name().equals(CHANNEL)) {
                // Both the frequency and the XYZ kind must match; the right frequency with SCALAR
                // or POSE is refused.
                return channel.frequency().equals(source.frequency())
                        && channel.valueKind() == NavigationProfileDefinition.AfnValueKind.XYZ;
            }
        }
        // Reached when "fcmap" is referenced but not declared, so no frequency can be checked.
        return false;
    }

    /** The route with its "fcmap" channel (added when missing) set to the source's frequency. */
    public static NavigationProfileDefinition.WaypointRoute rebind(NavigationProfileDefinition.WaypointRoute route,
                                                                   FcMapSource source) {
        Objects.requireNonNull(source, "source");
        // Always XYZ, so a rebound route passes the kind check in authorized().
        NavigationProfileDefinition.AfnChannel bound = new NavigationProfileDefinition.AfnChannel(
                CHANNEL, source.frequency(), NavigationProfileDefinition.AfnValueKind.XYZ);
        // Other channels keep their order; the bound channel takes the place of the first "fcmap",
        // e.g. [a, fcmap, b] gives [a, fcmap', b].
        List<NavigationProfileDefinition.AfnChannel> channels = new ArrayList<>();
        boolean replaced = false;
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            if (channel.name().equals(CHANNEL)) {
                // Any later "fcmap" entries are dropped, leaving exactly one.
                if (!replaced) {
                    channels.add(bound);
                    replaced = true;
                }
            } else {
                channels.add(channel);
            }
        }
        // With no "fcmap" present it is appended, e.g. [a] gives [a, fcmap'].
        if (!replaced) {
            channels.add(bound);
        }
        // The WaypointRoute constructor does not validate, so the result is checked only when
        // passed to createWaypointRoute.
        return new NavigationProfileDefinition.WaypointRoute(route.profileName(), route.dimension(), route.paths(),
                route.endBehavior(), route.hoverAttitude(), channels, route.terminalSlowdown());
    }
}
