// Stand-in for JEI's IRecipeSlotsView: the laid-out slots of a recipe as drawn.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
