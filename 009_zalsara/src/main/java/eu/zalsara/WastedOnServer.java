/*
 * Holds the mod identifier constant; the class cannot be instantiated.
 */
package eu.zalsara;

public final class WastedOnServer {
	public static final String MOD_ID = "wasted_on_server";

	private WastedOnServer() {
	}
}
