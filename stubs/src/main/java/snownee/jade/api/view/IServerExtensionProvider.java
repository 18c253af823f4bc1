// Stand-in for Jade's IServerExtensionProvider: builds, on the server, the view data of what the player looks at.
package snownee.jade.api.view;

import snownee.jade.api.Accessor;
import snownee.jade.api.IJadeProvider;

import java.util.List;

public interface IServerExtensionProvider<T> extends IJadeProvider {
    List<ViewGroup<T>> getGroups(Accessor<?> accessor);
}
