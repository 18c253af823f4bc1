// Stand-in for Create AFN's ChannelIdentity: which device's which channel an endpoint is.
package com.createafn.api.channel;

import java.util.UUID;

public record ChannelIdentity(UUID deviceId, UUID channelId) {
}
