// Stand-in for Sable's KinematicContraption: a moving contraption carried by a sub-level.
package dev.ryanhcode.sable.api.sublevel;

public interface KinematicContraption {
    boolean sable$isValid();
}
