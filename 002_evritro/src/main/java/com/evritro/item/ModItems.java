/*
 * Registers one BlockItem for each block in ModBlocks, each under the same path as its block so
 * item and block ids match. Each supplier calls get() on a block holder, so these items depend on
 * the blocks being registered before items.
 */
package com.evritro.item;

import com.evritro.block.ModBlocks;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers all items for Glowstone Cluster mod.
 */
public class ModItems {
    /**
     * Uses the same "evritro" namespace as the blocks; a different one here would split the ids of
     * a block and its item.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("evritro");

    /**
     * Default Item.Properties give a plain block item that stacks to 64 with no extra settings.
     */
    public static final DeferredHolder<Item, Item> BUDDING_GLOWSTONE = ITEMS.register("budding_glowstone",
            () -> new BlockItem(ModBlocks.BUDDING_GLOWSTONE.get(), new Item.Properties()));

    /**
     * Names mirror the cluster blocks one to one; a new stage needs an entry here, in ModBlocks
     * and in the creative tab's list.
     */
    public static final DeferredHolder<Item, Item> GLOWSTONE_CLUSTER_1 = ITEMS.register("glowstone_cluster_1",
            () -> new BlockItem(ModBlocks.GLOWSTONE_CLUSTER_1.get(), new Item.Properties()));
    public static final DeferredHolder<Item, Item> GLOWSTONE_CLUSTER_2 = ITEMS.register("glowstone_cluster_2",
            () -> new BlockItem(ModBlocks.GLOWSTONE_CLUSTER_2.get(), new Item.Properties()));
    public static final DeferredHolder<Item, Item> GLOWSTONE_CLUSTER_3 = ITEMS.register("glowstone_cluster_3",
            () -> new BlockItem(ModBlocks.GLOWSTONE_CLUSTER_3.get(), new Item.Properties()));
    public static final DeferredHolder<Item, Item> GLOWSTONE_CLUSTER_4 = ITEMS.register("glowstone_cluster_4",
            () -> new BlockItem(ModBlocks.GLOWSTONE_CLUSTER_4.get(), new Item.Properties()));
}
