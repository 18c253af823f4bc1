// Stand-in for Create AFN's ChannelReception: what a receiving endpoint hears now, with a version that moves on each change.
package com.createafn.api.channel;

import java.util.Optional;

public record ChannelReception(long changeVersion, Optional<Received> value) {
    /** A value heard, with the channel index it was sent on. */
    public record Received(int index, ChannelValue value) {
    }
}
