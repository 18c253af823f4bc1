package ace.flight.navigation.redstone;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The redstone rules an editor shows: its session, the output revision it was based on, the rules,
 * and whether the last apply hit a newer revision (a conflict).
 */
public record NavigationRedstoneSnapshot(UUID session, long revision, List<NavigationRedstoneRule> rules,
                                         boolean conflict) {
    public NavigationRedstoneSnapshot {
        Objects.requireNonNull(session, "session");
        // List.copyOf rejects a null list or null rules, and later changes to the caller's list
        // never reach the snapshot.
        rules = List.copyOf(rules);
    }
}
