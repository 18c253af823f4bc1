package ace.flight.navigation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A flight computer's navigation leases. Each control domain is held by at most one terminal at a
 * time, for a time-to-live in game ticks that renewals and publications extend. A holder gets a
 * token at acquisition and must show it, with the same identity, to renew, publish or release.
 * The same terminal acquiring again with a newer generation replaces its old lease. Not thread
 * safe beyond its own monitor: every method is synchronized.
 */
public final class NavigationLeaseBroker {
    public enum Status {
        OK,
        /** Another terminal holds one of the requested domains. */
        CONFLICT,
        /** The identity or token does not match a live lease. */
        NOT_HELD,
        /** The lease's time ran out before this call. */
        EXPIRED,
        /** The same terminal already holds a newer generation. */
        STALE_GENERATION,
        /** Empty or malformed request, or a command that does not fit its domain. */
        INVALID
    }

    /** Opaque proof of one acquisition. */
    public record LeaseToken(long id) {
    }

    /**
     * Outcome of an acquisition: on OK the token of the new lease, otherwise null, with the
     * domains that another holder kept.
     */
    public record BundleResult(Status status, @Nullable LeaseToken token, Set<NavigationControlDomain> conflicts) {
        public BundleResult {
            Objects.requireNonNull(status, "status");
            // Copied so later changes to the caller's set cannot alter the result; a null set
            // throws.
            conflicts = Set.copyOf(conflicts);
            // A token is present exactly when the status is OK.
            if ((status == Status.OK) != (token != null)) {
                throw new IllegalArgumentException("lease_bundle_state_mismatch");
            }
        }

        public boolean acquired() {
            return status == Status.OK;
        }
    }

    /**
     * Mutable only in expiresAt; the other fields are fixed at acquisition.
     */
    private static final class Lease {
        final NavigationLeaseIdentity identity;
        final LeaseToken token;
        final Set<NavigationControlDomain> domains;
        final long ttl;
        long expiresAt;

        Lease(NavigationLeaseIdentity identity, LeaseToken token, Set<NavigationControlDomain> domains, long ttl,
              long expiresAt) {
            this.identity = identity;
            this.token = token;
            // Copied so the caller cannot change which domains the lease covers.
            this.domains = Set.copyOf(domains);
            this.ttl = ttl;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Every value in owners is a key here: drop and expiry remove the owner entries along with the
     * lease.
     */
    private final Map<LeaseToken, Lease> leases = new HashMap<>();
    private final Map<NavigationControlDomain, LeaseToken> owners = new HashMap<>();
    /**
     * Holds entries only for owned domains; they are removed whenever ownership goes.
     */
    private final Map<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
    /**
     * Starts at 1, so id 0 is never issued and status() treats it as NOT_HELD.
     */
    private long nextToken = 1L;
    /**
     * Sentinel meaning no game time seen yet; observe() then takes whatever time comes first.
     */
    private long lastGameTime = Long.MIN_VALUE;
    /**
     * Raised on every acquisition, publication, release and expiry so readers can detect changes.
     */
    private long revision;

    /**
     * Acquires every requested domain for ttlTicks and publishes the commands in one step; nothing
     * changes unless all of it succeeds.
     */
    public synchronized BundleResult tryAcquireAndPublish(NavigationLeaseIdentity identity, long gameTime,
                                                          Set<NavigationControlDomain> requestedDomains, long ttlTicks,
                                                          Map<NavigationControlDomain, NavigationControlCommand> published) {
        // The clock advances and expired leases drop even when the request is then refused.
        observe(gameTime);
        // Published keys must all be among the requested domains, with commands matching their
        // domain.
        if (identity == null || requestedDomains == null || requestedDomains.isEmpty() || ttlTicks <= 0L
                || !fits(requestedDomains, published)) {
            return new BundleResult(Status.INVALID, null, Set.of());
        }
        Set<NavigationControlDomain> conflicts = new LinkedHashSet<>();
        Set<LeaseToken> replaced = new LinkedHashSet<>();
        // A strictly newer lease from the same terminal wins; an equal generation is replaced like
        // an older one.
        for (Lease lease : leases.values()) {
            if (lease.identity.sameHolder(identity)) {
                if (lease.identity.generation() > identity.generation()) {
                    return new BundleResult(Status.STALE_GENERATION, null, Set.of());
                }
                replaced.add(lease.token);
            }
        }
        for (NavigationControlDomain domain : requestedDomains) {
            LeaseToken owner = owners.get(domain);
            // Domains held by this terminal's replaced leases do not count as conflicts.
            if (owner != null && !replaced.contains(owner)) {
                conflicts.add(domain);
            }
        }
        // Returning here leaves every lease, owner and command untouched.
        if (!conflicts.isEmpty()) {
            return new BundleResult(Status.CONFLICT, null, conflicts);
        }
        // Dropped only after the conflict check passes; domains of a replaced lease that are not
        // requested again become free.
        for (LeaseToken token : replaced) {
            drop(token);
        }
        LeaseToken token = new LeaseToken(nextToken++);
        Lease lease = new Lease(identity, token, requestedDomains, ttlTicks, gameTime + ttlTicks);
        leases.put(token, lease);
        // Every domain starts at its inherit command, so a domain the bundle does not publish
        // reads as inherit.
        for (NavigationControlDomain domain : lease.domains) {
            owners.put(domain, token);
            commands.put(domain, NavigationControlCommand.inherit(domain));
        }
        // Overwrites the inherit commands; fits() already confined the keys to the requested
        // domains.
        if (published != null) {
            commands.putAll(published);
        }
        revision++;
        return new BundleResult(Status.OK, token, Set.of());
    }

    /** Extends the lease by its time-to-live from the last game time this broker saw. */
    public synchronized Status renew(NavigationLeaseIdentity identity, LeaseToken token) {
        // Expires leases at the last seen time first, so a lease that ran out cannot be renewed.
        Lease lease = live(identity, token);
        Status status = status(identity, token, lease);
        if (status == Status.OK) {
            // Measured from the broker's clock, not the caller's; with a ttl of 20 at time 100 the
            // lease lives through 120.
            lease.expiresAt = lastGameTime + lease.ttl;
        }
        return status;
    }

    /** Replaces the commands of leased domains; it also renews the lease. */
    public synchronized Status publish(NavigationLeaseIdentity identity, LeaseToken token, long gameTime,
                                       Map<NavigationControlDomain, NavigationControlCommand> published) {
        // Advances the clock before the liveness check, so a publish that arrives late fails with
        // EXPIRED.
        observe(gameTime);
        Lease lease = live(identity, token);
        Status status = status(identity, token, lease);
        if (status != Status.OK) {
            return status;
        }
        // A key outside the lease's domains rejects the whole map; an empty map only renews.
        if (published == null || !lease.domains.containsAll(published.keySet()) || !fits(lease.domains, published)) {
            return Status.INVALID;
        }
        commands.putAll(published);
        // The expiry is extended only after the commands have been accepted.
        lease.expiresAt = gameTime + lease.ttl;
        revision++;
        return Status.OK;
    }

    public synchronized Status release(NavigationLeaseIdentity identity, LeaseToken token) {
        // Release skips the expiry pass, so a lease whose time has run out but has not yet been
        // dropped can still be released.
        Lease lease = token == null ? null : leases.get(token);
        // Needs full equality, nonce and generation included, not merely the same terminal.
        if (lease == null || !lease.identity.equals(identity)) {
            return Status.NOT_HELD;
        }
        drop(token);
        revision++;
        return Status.OK;
    }

    /** Advances the broker's clock and drops every lease whose time ran out. */
    public synchronized void tick(long gameTime) {
        observe(gameTime);
    }

    /** Drops every lease, as when the computer is removed or unlinked. */
    public synchronized void releaseAll() {
        // The revision moves only if something was actually held.
        if (!leases.isEmpty()) {
            revision++;
        }
        leases.clear();
        owners.clear();
        commands.clear();
    }

    /** The leased command for a domain, or its inherit command when no live lease holds it. */
    public synchronized NavigationControlCommand command(NavigationControlDomain domain) {
        // Without an owner, any stored command is ignored and the domain reads as inherit.
        NavigationControlCommand command = owners.containsKey(domain) ? commands.get(domain) : null;
        return command != null ? command : NavigationControlCommand.inherit(domain);
    }

    /** The participation leased for a kind of controller, INHERIT when no lease holds it. */
    public synchronized NavigationControlCommand.Participation participation(NavigationControllerKind kind) {
        // The cast relies on every command stored for a participation domain having passed
        // matches() or being its inherit command.
        return (NavigationControlCommand.Participation) command(NavigationControlDomain.participation(kind));
    }

    /** The leased target of an axis, or NaN when no lease tracks it. */
    public synchronized double target(NavigationControlDomain.SemanticAxis axis) {
        // An axis reads as NaN unless its leased command is in TRACK mode.
        return command(NavigationControlDomain.axis(axis)) instanceof NavigationControlCommand.Axis leased
                && leased.mode() == NavigationControlCommand.Axis.Mode.TRACK ? leased.target() : Double.NaN;
    }

    /** The identity holding a domain, or null. */
    @Nullable
    public synchronized NavigationLeaseIdentity holder(NavigationControlDomain domain) {
        LeaseToken token = owners.get(domain);
        // Safe lookup: every owner token has a lease in the leases map.
        return token == null ? null : leases.get(token).identity;
    }

    /**
     * The command view for a controller of the given kind: its participation domain and, for the
     * flight direction, the FLIGHT_DIRECTION axis. The source is the holder of either, preferring
     * the participation lease.
     */
    public synchronized NavigationControllerCommandView view(NavigationControllerKind kind, long nodeIncarnation,
                                                             long authorityRevision) {
        NavigationControlDomain participationDomain = NavigationControlDomain.participation(kind);
        NavigationControlDomain directionDomain =
                NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
        // The participation holder wins when the two domains are held by different terminals.
        NavigationLeaseIdentity source = holder(participationDomain);
        if (source == null) {
            source = holder(directionDomain);
        }
        return new NavigationControllerCommandView(nodeIncarnation, authorityRevision, source,
                (NavigationControlCommand.Participation) command(participationDomain),
                (NavigationControlCommand.Direction) command(directionDomain));
    }

    /** Changes whenever a lease or a published command changes. */
    public synchronized long revision() {
        return revision;
    }

    public synchronized boolean isEmpty() {
        return leases.isEmpty();
    }

    private void observe(long gameTime) {
        // The clock never runs backwards; an older game time still triggers the expiry pass below.
        if (lastGameTime == Long.MIN_VALUE || gameTime > lastGameTime) {
            lastGameTime = gameTime;
        }
        boolean expired = leases.values().removeIf(lease -> {
            // A lease lives through its expiresAt tick and drops at the first later one, e.g.
            // expiresAt 120 drops at 121.
            if (lease.expiresAt >= lastGameTime) {
                return false;
            }
            for (NavigationControlDomain domain : lease.domains) {
                // Clears only domains this lease still owns, leaving those already taken over by
                // another lease.
                if (lease.token.equals(owners.get(domain))) {
                    owners.remove(domain);
                    commands.remove(domain);
                }
            }
            return true;
        });
        if (expired) {
            revision++;
        }
    }

    @Nullable
    private Lease live(NavigationLeaseIdentity identity, LeaseToken token) {
        // Drops expired leases before the lookup without moving the clock.
        observe(lastGameTime);
        Lease lease = token == null ? null : leases.get(token);
        return lease != null && lease.identity.equals(identity) ? lease : null;
    }

    /**
     * Any id this broker has issued reports EXPIRED when no matching lease remains; ids it never
     * issued report NOT_HELD.
     */
    private Status status(NavigationLeaseIdentity identity, LeaseToken token, @Nullable Lease lease) {
        if (lease != null) {
            return Status.OK;
        }
        // A token issued by this broker but no longer present ran out or was replaced.
        return token != null && token.id() > 0L && token.id() < nextToken && identity != null
                ? Status.EXPIRED : Status.NOT_HELD;
    }

    /**
     * A missing token is ignored, so replacing an already dropped lease is harmless.
     */
    private void drop(LeaseToken token) {
        Lease lease = leases.remove(token);
        if (lease == null) {
            return;
        }
        for (NavigationControlDomain domain : lease.domains) {
            // The token check keeps a newer owner of the same domain in place.
            if (token.equals(owners.get(domain))) {
                owners.remove(domain);
                commands.remove(domain);
            }
        }
    }

    /**
     * A null map fits any domain set; null keys or values, foreign domains or mismatched commands
     * do not.
     */
    private static boolean fits(Set<NavigationControlDomain> domains,
                                Map<NavigationControlDomain, NavigationControlCommand> published) {
        if (published == null) {
            return true;
        }
        for (Map.Entry<NavigationControlDomain, NavigationControlCommand> entry : published.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || !domains.contains(entry.getKey())
                    || !NavigationControlCommand.matches(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
