// Stand-in for JEI's IFocusGroup: the ingredients the player is looking up recipes for (none in the stand-in).
package mezz.jei.api.recipe;

public interface IFocusGroup {
    IFocusGroup EMPTY = new IFocusGroup() {
    };
}
