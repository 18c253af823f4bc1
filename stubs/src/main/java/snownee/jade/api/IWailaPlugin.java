// Stand-in for Jade's IWailaPlugin: a plugin that registers its providers on the common and the client side.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
