// Stand-in for AE2's AccessRestriction: which ways power (or items) may flow into or out of something.
package appeng.api.config;

public enum AccessRestriction {
    /**
     * AE2 also has NO_ACCESS and WRITE.
     */
    READ, READ_WRITE
}
