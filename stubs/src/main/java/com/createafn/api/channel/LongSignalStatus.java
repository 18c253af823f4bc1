// Stand-in for Create AFN's LongSignalStatus: whether an endpoint's long (unlimited range) signal is registered and in effect, or why not.
package com.createafn.api.channel;

public record LongSignalStatus(boolean registered, boolean effective, Reason reason) {
    public enum Reason {
        NONE,
        REGISTRATION_MISSING,
        FEATURE_DISABLED,
        AUTHENTICATION_REQUIRED,
        AUTHENTICATION_UNBOUND,
        PHYSICAL_UNAVAILABLE
    }
}
