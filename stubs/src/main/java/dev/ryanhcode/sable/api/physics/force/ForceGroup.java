// Stand-in for Sable's ForceGroup: a named kind of force (lift, drag, ...) a body can keep a record of.
package dev.ryanhcode.sable.api.physics.force;

public record ForceGroup(String name) {
}
