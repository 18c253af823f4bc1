package ace.flight.block;

/**
 * Marks a controller whose body forward may be supplied by a linked forward indicator instead of
 * its own setting. While such a link exists the controller reports its forward as locked.
 */
public interface ForwardIndicatorLinkTarget {
}
