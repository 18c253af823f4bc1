package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What one controller's command port sees in a physics step: the node incarnation and authority
 * revision the view was built against, the lease holder (null when nothing is leased) and the
 * participation and flight-direction commands that apply to it.
 */
public record NavigationControllerCommandView(
        long nodeIncarnation,
        long authorityRevision,
        @Nullable NavigationLeaseIdentity source,
        NavigationControlCommand.Participation participation,
        NavigationControlCommand.Direction direction
) {
    /** Boot nonce reported while nothing is leased. */
    public static final UUID NO_SOURCE_BOOT_NONCE = new UUID(0L, 0L);

    /**
     * source is not checked, because null means nothing is leased.
     */
    public NavigationControllerCommandView {
        Objects.requireNonNull(participation, "participation");
        Objects.requireNonNull(direction, "direction");
    }

    /** A view with no lease: both commands inherit. */
    public static NavigationControllerCommandView unleased(long nodeIncarnation, long authorityRevision) {
        // The given incarnation and revision are kept, so matches still works on an unleased view.
        return new NavigationControllerCommandView(nodeIncarnation, authorityRevision, null,
                NavigationControlCommand.Participation.INHERIT, NavigationControlCommand.Direction.INHERIT);
    }

    /** The view still describes the controller only if neither its incarnation nor its gate moved. */
    public boolean matches(long currentNodeIncarnation, long currentAuthorityRevision) {
        // A change to either value makes the view stale, and it must then be rebuilt.
        return nodeIncarnation == currentNodeIncarnation && authorityRevision == currentAuthorityRevision;
    }

    /** The lease generation, or 0 when not leased. */
    public long effectiveSourceGeneration() {
        // 0 is reported when unleased, whatever generations a lease may use.
        return source == null ? 0L : source.generation();
    }

    /** The lease holder's boot nonce, or NO_SOURCE_BOOT_NONCE when not leased. */
    public UUID effectiveSourceBootNonce() {
        return source == null ? NO_SOURCE_BOOT_NONCE : source.bootNonce();
    }
}
