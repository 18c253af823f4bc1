// Stand-in for Create AFN's ChannelCapability: an optional feature of the channel API.
package com.createafn.api.channel;

public enum ChannelCapability {
    TYPED_VALUES,
    LONG_SIGNAL
}
