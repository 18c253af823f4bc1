// Stand-in for Create AFN's ChannelValue: a typed value sent on a channel.
package com.createafn.api.channel;

import java.util.List;

public sealed interface ChannelValue {
    /** Real numbers: one (a scalar), three (a location) or more. */
    record Real(List<Double> components) implements ChannelValue {
        public Real {
            components = List.copyOf(components);
        }
    }

    static ChannelValue location(double x, double y, double z) {
        return new Real(List.of(x, y, z));
    }
}
