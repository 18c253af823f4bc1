// Stand-in for JEI's mod: when the client has the recipes it loads the @JeiPlugin classes of every mod and keeps the
// categories, recipes and catalysts they register; what its recipe screen shows for a recipe can be read back.
package mezz.jei.neoforge;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Mod("jei")
public class JustEnoughItems {
    private static final Map<ResourceLocation, IRecipeCategory<?>> CATEGORIES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, List<Object>> RECIPES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, List<ItemStack>> CATALYSTS = new LinkedHashMap<>();

    /** A laid-out recipe slot: its role, position and the items it cycles through. */
    public record Slot(RecipeIngredientRole role, int x, int y, List<ItemStack> items) {
    }

    public JustEnoughItems() {
        NeoForge.EVENT_BUS.addListener(RecipesUpdatedEvent.class, event -> loadPlugins());
    }

    private static void loadPlugins() {
        List<IModPlugin> plugins = new ArrayList<>();
        Type annotation = Type.getType(JeiPlugin.class);
        for (ModFileScanData data : ModList.get().getAllScanData()) {
            for (ModFileScanData.AnnotationData found : data.getAnnotations()) {
                if (found.annotationType().equals(annotation)) {
                    try {
                        plugins.add((IModPlugin) Class.forName(found.clazz().getClassName()).getConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot load JEI plugin " + found.clazz().getClassName(), e);
                    }
                }
            }
        }
        IGuiHelper guiHelper = new IGuiHelper() {
            @Override
            public IDrawable createBlankDrawable(int width, int height) {
                return drawable(width, height);
            }

            @Override
            public IDrawable createDrawableItemStack(ItemStack stack) {
                // JEI's item-stack drawable is also 16 by 16 but draws the stack, while this one
                // only reports that size.
                return drawable(16, 16);
            }
        };
        IJeiHelpers helpers = () -> guiHelper;
        for (IModPlugin plugin : plugins) {
            plugin.registerCategories(new IRecipeCategoryRegistration() {
                @Override
                public void addRecipeCategories(IRecipeCategory<?>... categories) {
                    for (IRecipeCategory<?> category : categories) {
                        CATEGORIES.put(category.getRecipeType().uid(), category);
                    }
                }

                @Override
                public IJeiHelpers getJeiHelpers() {
                    return helpers;
                }
            });
        }
        IRecipeRegistration recipes = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
                RECIPES.computeIfAbsent(recipeType.uid(), k -> new ArrayList<>()).addAll(list);
            }
        };
        IRecipeCatalystRegistration catalysts = (catalyst, types) -> {
            for (RecipeType<?> type : types) {
                CATALYSTS.computeIfAbsent(type.uid(), k -> new ArrayList<>()).add(catalyst);
            }
        };
        // JEI runs each registration phase across all plugins before starting the next phase; this
        // stub has each plugin register its recipes and then its catalysts before the next plugin
        // registers its recipes.
        for (IModPlugin plugin : plugins) {
            plugin.registerRecipes(recipes);
            plugin.registerRecipeCatalysts(catalysts);
        }
    }

    private static IDrawable drawable(int width, int height) {
        return new IDrawable() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }
        };
    }

    public static IRecipeCategory<?> category(RecipeType<?> type) {
        return CATEGORIES.get(type.uid());
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> recipes(RecipeType<T> type) {
        return (List<T>) RECIPES.getOrDefault(type.uid(), List.of());
    }

    public static List<ItemStack> catalysts(RecipeType<?> type) {
        return CATALYSTS.getOrDefault(type.uid(), List.of());
    }

    /** The slots the category lays the recipe out in. */
    @SuppressWarnings("unchecked")
    public static <T> List<Slot> layout(RecipeType<T> type, T recipe) {
        // JEI passes the player's current focuses to setRecipe, but this stub always passes
        // IFocusGroup.EMPTY.
        List<Slot> slots = new ArrayList<>();
        ((IRecipeCategory<T>) category(type)).setRecipe((role, x, y) -> {
            List<ItemStack> items = new ArrayList<>();
            slots.add(new Slot(role, x, y, items));
            return new IRecipeSlotBuilder() {
                @Override
                public IRecipeSlotBuilder addItemStack(ItemStack stack) {
                    items.add(stack);
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addIngredients(Ingredient ingredient) {
                    items.addAll(List.of(ingredient.getItems()));
                    return this;
                }
            };
        }, recipe, IFocusGroup.EMPTY);
        return slots;
    }

    /** The strings the category draws over the recipe. */
    @SuppressWarnings("unchecked")
    public static <T> List<String> draw(RecipeType<T> type, T recipe) {
        // JEI passes the real slot views and the mouse position relative to the recipe; here the
        // category gets an empty slots view and a mouse at 0, 0.
        GuiGraphics graphics = new GuiGraphics();
        ((IRecipeCategory<T>) category(type)).draw(recipe, new mezz.jei.api.gui.ingredient.IRecipeSlotsView() {
        }, graphics, 0, 0);
        return graphics.strings();
    }
}
