/*
 * Registers the mod's two JEI pages and fills them with recipes: assembling recipes come from the
 * client's recipe manager, and generator fuels come from every registered item that can burn. JEI
 * calls registerCategories, registerRecipes and registerRecipeCatalysts, and both the recipes and
 * the catalysts are matched to a page through each category's RECIPE_TYPE. The assembler item and
 * the generator item are shown as the blocks that use each page.
 */
package com.seltanix.compat.jei;

import com.seltanix.recipe.AssemblingRecipe;
import com.seltanix.registry.ModItems;
import com.seltanix.registry.ModRecipes;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

@JeiPlugin
public class SeltanixJeiPlugin implements IModPlugin {
    private static final ResourceLocation PLUGIN_ID =
            ResourceLocation.fromNamespaceAndPath("seltanix", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new AssemblingRecipeCategory(guiHelper),
                new GeneratorFuelCategory(guiHelper)
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        Minecraft mc = Minecraft.getInstance();
        // Recipes can only be read from a loaded client level; if there is none, neither page
        // receives any recipes.
        if (mc.level == null) {
            return;
        }

        List<RecipeHolder<AssemblingRecipe>> recipes = mc.level.getRecipeManager()
                .getAllRecipesFor(ModRecipes.ASSEMBLING_TYPE.get());
        registration.addRecipes(AssemblingRecipeCategory.RECIPE_TYPE,
                recipes.stream().map(RecipeHolder::value).toList());

        // Each item in the registry is turned into a default stack, and only stacks with a
        // positive smelting burn time are kept, so the generator page lists exactly the items that
        // vanilla furnaces accept as fuel.
        List<GeneratorFuelRecipe> fuels = BuiltInRegistries.ITEM.stream()
                .map(ItemStack::new)
                .filter(stack -> stack.getBurnTime(RecipeType.SMELTING) > 0)
                .map(stack -> new GeneratorFuelRecipe(stack, stack.getBurnTime(RecipeType.SMELTING)))
                .toList();
        registration.addRecipes(GeneratorFuelCategory.RECIPE_TYPE, fuels);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(ModItems.SELTANIX_ASSEMBLER.get()), AssemblingRecipeCategory.RECIPE_TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModItems.GENERATOR.get()), GeneratorFuelCategory.RECIPE_TYPE);
    }
}
