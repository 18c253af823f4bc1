/*
 * Records which navigation control domains a controller accepts: a participation flag and an
 * unmodifiable set of semantic axes, which supports checks against either kind of domain.
 */
package ace.flight.navigation;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a controller accepts from a navigation lease: whether its participation can be switched,
 * and which semantic axes it can track.
 */
public record NavigationControllerCapabilities(boolean participation, Set<NavigationControlDomain.SemanticAxis> axes) {
    public NavigationControllerCapabilities {
        // Set.copyOf gives an unmodifiable copy and throws NullPointerException on a null set or
        // element.
        axes = Set.copyOf(axes);
    }

    public static NavigationControllerCapabilities of(boolean participation,
                                                      NavigationControlDomain.SemanticAxis... axes) {
        // An EnumSet collects the varargs, so duplicate axes count once.
        Set<NavigationControlDomain.SemanticAxis> set = EnumSet.noneOf(NavigationControlDomain.SemanticAxis.class);
        for (NavigationControlDomain.SemanticAxis axis : axes) {
            set.add(axis);
        }
        return new NavigationControllerCapabilities(participation, set);
    }

    public boolean supports(NavigationControlDomain domain) {
        // The sealed interface permits only Participation and Axis, so any other domain is cast to
        // Axis; a null domain reaches that cast and throws NullPointerException.
        return domain instanceof NavigationControlDomain.Participation
                ? participation
                : axes.contains(((NavigationControlDomain.Axis) domain).semanticAxis());
    }
}
