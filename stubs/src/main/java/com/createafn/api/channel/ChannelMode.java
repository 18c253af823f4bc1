// Stand-in for Create AFN's ChannelMode: whether an endpoint sends or receives.
package com.createafn.api.channel;

public enum ChannelMode {
    SEND,
    RECEIVE
}
