// Stand-in for Sable's SableEventPublishPlatform: tells listeners of the physics events; no listener is stood in.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

/**
 * prePhysicsTick does nothing here; Sable's publishes the event.
 */
public final class SableEventPublishPlatform {
    private SableEventPublishPlatform() {
    }

    /** Before each physics substep of dt seconds. */
    public static void prePhysicsTick(SubLevelPhysicsSystem system, double dt) {
    }
}
