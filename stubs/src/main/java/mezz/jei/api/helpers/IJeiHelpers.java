// Stand-in for JEI's IJeiHelpers: the helpers JEI gives its plugins.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
