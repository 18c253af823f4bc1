/*
 * Applies a batch of long-signal enable and disable changes to channel endpoints as one
 * all-or-nothing step. Enabled changes are restored or newly authorized first, and disabled
 * changes are turned off only after every enabled one has succeeded. Any false return or exception
 * releases the endpoints newly authorized in this call.
 */
package ace.flight.neoforge.compat.afn;

import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.LongSignalStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

final class AfnLongSignalTransaction {
    record Change(ChannelEndpoint endpoint, boolean enabled) {}

    static boolean apply(
        List<Change> changes,
        Function<ChannelEndpoint, LongSignalStatus> authorize,
        Consumer<ChannelEndpoint> release
    ) {
        List<ChannelEndpoint> added = new ArrayList<>();
        boolean success = false;
        try {
            for (Change change : changes) {
                if (!change.enabled()) {
                    continue;
                }

                ChannelEndpoint endpoint = change.endpoint();
                // Every enabled change first calls restoreLongSignal; when that reports
                // registered, the endpoint needs no new authorization and is not tracked, so a
                // later rollback never releases it.
                boolean existed = endpoint.restoreLongSignal().registered();
                if (existed) {
                    continue;
                }

                LongSignalStatus status = authorize.apply(endpoint);
                if (status.registered()) {
                    added.add(endpoint);
                }
                if (!status.registered()) {
                    return false;
                }
            }

            for (Change change : changes) {
                // This runs only after all enabled changes passed; a disable whose status still
                // reports registered releases that endpoint and aborts, which also rolls back
                // everything in the added list.
                if (change.enabled() || !change.endpoint().disableLongSignal().registered()) {
                    continue;
                }

                release.accept(change.endpoint());
                return false;
            }

            // This is set only on the normal path, so an exception from restore, authorize,
            // disable or release still leaves it false and triggers the rollback below.
            success = true;
            return true;
        } finally {
            // Roll back endpoints newly authorized in this transaction
            if (!success) {
                for (ChannelEndpoint endpoint : added) {
                    release.accept(endpoint);
                }
            }
        }
    }
}
