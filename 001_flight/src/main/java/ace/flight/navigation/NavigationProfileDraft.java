package ace.flight.navigation;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * The editable form of a waypoint route, as the profile builder's screen edits it: everything but
 * the dimension, which comes from the builder when the draft is applied. A draft need not be valid
 * until it is turned into a route.
 */
public record NavigationProfileDraft(
        String profileName,
        List<NavigationProfileDefinition.PathEntry> paths,
        NavigationProfileDefinition.EndBehavior endBehavior,
        NavigationProfileDefinition.HoverAttitude hoverAttitude,
        List<NavigationProfileDefinition.AfnChannel> afnChannels,
        boolean terminalSlowdown
) {
    /**
     * The draft keeps its own immutable copies of both lists, so later changes to the caller's
     * lists never reach it. List.copyOf throws on a null list or a null element.
     */
    public NavigationProfileDraft {
        Objects.requireNonNull(profileName, "profileName");
        paths = List.copyOf(paths);
        Objects.requireNonNull(endBehavior, "endBehavior");
        Objects.requireNonNull(hoverAttitude, "hoverAttitude");
        afnChannels = List.copyOf(afnChannels);
    }

    public static NavigationProfileDraft fromWaypointRoute(NavigationProfileDefinition.WaypointRoute route) {
        return new NavigationProfileDraft(route.profileName(), route.paths(), route.endBehavior(),
                route.hoverAttitude(), route.afnChannels(), route.terminalSlowdown());
    }

    /** An unnamed draft with one hover waypoint at the origin that stops there. */
    public static NavigationProfileDraft defaultDraft() {
        // Waypoint (0, 0, 0) is taken as world coordinates unless the entry is self-offset.
        return new NavigationProfileDraft("",
                List.of(NavigationProfileDefinition.PathEntry.at(
                        new NavigationProfileDefinition.Waypoint(0.0, 0.0, 0.0),
                        NavigationProfileDefinition.FlightPreset.HOVER)),
                NavigationProfileDefinition.EndBehavior.STOP, NavigationProfileDefinition.HoverAttitude.LEVEL,
                List.of(), true);
    }

    /**
     * The route in the given dimension.
     *
     * @throws IllegalArgumentException when the route would be invalid
     */
    public NavigationProfileDefinition.WaypointRoute toWaypointRoute(ResourceLocation dimension) {
        // The name is stripped before validation, so surrounding spaces are neither stored nor
        // judged. The dimension is checked here because a draft never holds one.
        NavigationProfileDefinition.WaypointRoute route = new NavigationProfileDefinition.WaypointRoute(
                profileName.strip(), Objects.requireNonNull(dimension, "dimension"), paths, endBehavior,
                hoverAttitude, afnChannels, terminalSlowdown);
        // Nothing is returned unless the route passes validation.
        route.validate();
        return route;
    }
}
