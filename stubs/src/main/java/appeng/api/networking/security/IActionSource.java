// Stand-in for AE2's IActionSource: who or what asks the network for an insert or extract.
package appeng.api.networking.security;

public interface IActionSource {
}
