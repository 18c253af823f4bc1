/*
 * Registers the assembling recipe type and its serializer under the same path "assembling" in two
 * separate registries, so both resolve as seltanix:assembling without clashing. The serializer is
 * not built here: its supplier returns the shared AssemblingRecipe.SERIALIZER, so that object must
 * exist when the serializer registry event fires.
 */
package com.seltanix.registry;

import com.seltanix.recipe.AssemblingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {

    private ModRecipes() {}

    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "seltanix");

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "seltanix");

    /**
     * The anonymous RecipeType only overrides toString, so logs and debug output show
     * "seltanix:assembling"; that string should stay equal to the registered id.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<AssemblingRecipe>> ASSEMBLING_TYPE =
            RECIPE_TYPES.register("assembling", () -> new RecipeType<AssemblingRecipe>() {
                @Override public String toString() { return "seltanix:assembling"; }
            });

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<AssemblingRecipe>> ASSEMBLING_SERIALIZER =
            RECIPE_SERIALIZERS.register("assembling", () -> AssemblingRecipe.SERIALIZER);

    /**
     * Both registers must be attached, since recipe files are read through the serializer and
     * looked up through the type.
     */
    public static void register(IEventBus modBus) {
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
    }
}
