// Stand-in for AE2's AECableType: how a cable attached to a block is drawn.
package appeng.api.util;

public enum AECableType {
    /**
     * AE2 also has NONE, GLASS, SMART and the dense types.
     */
    COVERED
}
