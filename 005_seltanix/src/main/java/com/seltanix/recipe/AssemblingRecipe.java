package com.seltanix.recipe;

import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.registry.ModRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * An assembler recipe: up to 8 ingredients, one per filled input slot, in any order. A craft
 * takes one item from every filled slot, runs for processingTicks (before speed upgrades) and
 * costs energyCost FE in all (before efficiency upgrades).
 *
 * JSON form:
 * <pre>
 * {
 *   "type": "seltanix:assembling",
 *   "ingredients": [ {"item": "minecraft:iron_ingot"}, {"tag": "c:dusts/redstone"} ],
 *   "result": {"id": "seltanix:seltanix_plate", "count": 1},
 *   "processing_ticks": 200,   (optional, default 200)
 *   "energy": 160000           (optional, default 160000)
 * }
 * </pre>
 */
public record AssemblingRecipe(List<Ingredient> ingredients, ItemStack result, int processingTicks, long energyCost)
        implements Recipe<AssemblingRecipeInput> {

    /** One ingredient per input slot of the assembler. */
    public static final int MAX_INGREDIENTS = SeltanixAssemblerBlockEntity.INPUT_SLOT_COUNT;

    /**
     * Decoding fails on an empty ingredient list, on more than MAX_INGREDIENTS, and on empty
     * ingredients. So matches never meets a recipe with zero ingredients.
     */
    public static final MapCodec<AssemblingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.listOf(1, MAX_INGREDIENTS).fieldOf("ingredients").forGetter(AssemblingRecipe::ingredients),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(AssemblingRecipe::result),
            Codec.INT.optionalFieldOf("processing_ticks", SeltanixAssemblerBlockEntity.BASE_PROCESS_TICKS).forGetter(AssemblingRecipe::processingTicks),
            Codec.LONG.optionalFieldOf("energy", SeltanixAssemblerBlockEntity.BASE_ENERGY_PER_CRAFT).forGetter(AssemblingRecipe::energyCost)
    ).apply(instance, AssemblingRecipe::new));

    /**
     * Fields go in the constructor's order. Encoding and decoding both use this one definition, so
     * they agree.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC.apply(ByteBufCodecs.list()),
            AssemblingRecipe::ingredients,
            ItemStack.STREAM_CODEC,
            AssemblingRecipe::result,
            ByteBufCodecs.VAR_INT,
            AssemblingRecipe::processingTicks,
            ByteBufCodecs.VAR_LONG,
            AssemblingRecipe::energyCost,
            AssemblingRecipe::new
    );

    /**
     * The one serializer instance; ModRecipes registers it under "seltanix:assembling".
     */
    public static final RecipeSerializer<AssemblingRecipe> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public MapCodec<AssemblingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, AssemblingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    };

    /**
     * Matches when the filled slots and the ingredients pair off one to one, whatever the slot
     * order: as many filled slots as ingredients, and each filled slot matched by its own
     * ingredient.
     */
    @Override
    public boolean matches(AssemblingRecipeInput input, Level level) {
        List<ItemStack> filled = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (!stack.isEmpty()) filled.add(stack);
        }
        // Unequal counts fail at once: every filled slot must be used and every ingredient filled.
        if (filled.size() != ingredients.size()) return false;
        // owner[j] is the filled slot currently paired with ingredient j, or -1.
        int[] owner = new int[ingredients.size()];
        Arrays.fill(owner, -1);
        // One search per filled slot, each with fresh seen flags. If any slot finds no ingredient,
        // no one-to-one pairing exists.
        for (int s = 0; s < filled.size(); s++) {
            if (!pair(s, filled, new boolean[ingredients.size()], owner)) return false;
        }
        return true;
    }

    /**
     * Finds an ingredient for filled slot s, moving earlier pairings to other ingredients where
     * needed (augmenting path). With two slots of iron and one of gold against "iron or gold",
     * "iron" and "gold", the first iron may take "iron or gold" and later give it up.
     */
    private boolean pair(int s, List<ItemStack> filled, boolean[] seen, int[] owner) {
        for (int j = 0; j < ingredients.size(); j++) {
            // seen stops a search from trying an ingredient twice, which keeps the recursion
            // finite.
            if (seen[j] || !ingredients.get(j).test(filled.get(s))) continue;
            seen[j] = true;
            // A free ingredient is taken at once. A taken one is taken only if its current slot
            // can move to another ingredient.
            if (owner[j] < 0 || pair(owner[j], filled, seen, owner)) {
                owner[j] = s;
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(AssemblingRecipeInput input, HolderLookup.Provider registries) {
        // Returns a copy, so the caller may change the stack without touching the recipe's result.
        return result.copy();
    }

    /** The assembler has no grid, so any size fits. */
    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Returns the stored stack itself, so callers must not change it.
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.ASSEMBLING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.ASSEMBLING_TYPE.get();
    }
}
