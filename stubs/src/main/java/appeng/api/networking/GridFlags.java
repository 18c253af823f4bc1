// Stand-in for AE2's GridFlags: special needs of a grid node; the parts set none.
package appeng.api.networking;

/**
 * No flags here; AE2 has some, such as REQUIRE_CHANNEL.
 */
public enum GridFlags {
}
