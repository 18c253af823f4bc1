package ace.flight.navigation;

import java.util.Set;

/**
 * A controller's local authority: a revision that changes whenever its gate changes, whether a
 * manual input is active, and the axes that manual input holds (a lease may not drive them).
 */
public record NavigationLocalAuthoritySnapshot(long revision, boolean manual,
                                               Set<NavigationControlDomain.SemanticAxis> manualAxes) {
    public NavigationLocalAuthoritySnapshot {
        // Copied and immutable; a null set or a null axis throws.
        manualAxes = Set.copyOf(manualAxes);
    }

    public boolean holds(NavigationControlDomain.SemanticAxis axis) {
        return manualAxes.contains(axis);
    }
}
