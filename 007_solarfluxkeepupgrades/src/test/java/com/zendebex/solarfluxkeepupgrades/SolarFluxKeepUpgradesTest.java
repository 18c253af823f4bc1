/*
 * Checks that crafting with Solar Flux panels carrying upgrade items hands the player copies of
 * those upgrades. craft fills the inventory crafting grid, sets the result slot and calls onTake,
 * the point where the addon reacts. Tests cover summing upgrades across several panels, nothing
 * for an empty result or for panels without upgrades, and nothing on the client side.
 */
package com.zendebex.solarfluxkeepupgrades;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeith.solarflux.items.data.PanelDataComponent;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

class SolarFluxKeepUpgradesTest {
    static StandInLoader game;

    @BeforeAll
    static void start() {
        game = StandInLoader.start("007_solarfluxkeepupgrades");
    }

    @BeforeEach
    void emptyInventory() {
        // The inventory is cleared before each test so upgrade counts start from zero.
        game.player().getInventory().clearContent();
    }

    /** An item the Solar Flux mod registers. */
    static Item solarflux(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("solarflux", name));
    }

    static ItemStack panel(ItemStack... upgrades) {
        ItemStack panel = new ItemStack(solarflux("sp_1"));
        // Stores the upgrades in the PanelDataComponent, the panel data the addon reads its
        // upgrades from.
        panel.set(PanelDataComponent.TYPE.get(), new PanelDataComponent(List.of(upgrades)));
        return panel;
    }

    /** The player puts the ingredients in the inventory crafting grid and takes the result. */
    static void craft(Player player, ItemStack result, ItemStack... ingredients) {
        InventoryMenu menu = player.inventoryMenu;
        for (int i = 0; i < ingredients.length; i++) {
            // Ingredients go into grid slots in argument order, starting at slot 0.
            menu.getCraftSlots().setItem(i, ingredients[i]);
        }
        menu.getSlot(InventoryMenu.RESULT_SLOT).set(result);
        // onTake is what a player taking the result triggers, so calling it imitates pulling the
        // crafted item out.
        menu.getSlot(InventoryMenu.RESULT_SLOT).onTake(player, result);
    }

    @Test
    void craftingPanelsGivesCopiesOfTheirUpgradesBack() {
        Item efficiency = solarflux("efficiency_upgrade");
        ItemStack stored = new ItemStack(efficiency, 2);
        PanelDataComponent data = new PanelDataComponent(List.of(stored, new ItemStack(solarflux("capacity_upgrade"))));
        ItemStack first = new ItemStack(solarflux("sp_1"));
        first.set(PanelDataComponent.TYPE.get(), data);
        craft(game.player(), new ItemStack(solarflux("sp_2")), first, panel(new ItemStack(efficiency, 3)));

        // Upgrades from both panels are combined: 2 efficiency from the first plus 3 from the
        // second gives 5.
        assertEquals(5, game.player().getInventory().countItem(efficiency));
        assertEquals(1, game.player().getInventory().countItem(solarflux("capacity_upgrade")));
        assertEquals(2, stored.getCount(), "the panel's own upgrade stack is not handed out");
        // The stack in the inventory is a different object from the panel's stored stack, and the
        // stored stack keeps its count of 2.
        assertNotSame(stored, game.player().getInventory().getItem(game.player().getInventory().findSlotMatchingItem(stored)));
    }

    @Test
    void nothingIsGivenForAnEmptyResultOrPanelsWithoutUpgrades() {
        craft(game.player(), ItemStack.EMPTY, panel(new ItemStack(solarflux("efficiency_upgrade"))));
        // The plain sp_1 has no panel data and panel() holds an empty list, so neither adds
        // anything.
        craft(game.player(), new ItemStack(solarflux("sp_2")), panel(), new ItemStack(solarflux("sp_1")));
        assertEquals(0, game.player().getInventory().countItem(solarflux("efficiency_upgrade")));
    }

    @Test
    void theClientSideGivesNothing() {
        Player client = Minecraft.getInstance().player;
        // Crafting as the client's player gives nothing, since only the server side hands out
        // upgrades.
        craft(client, new ItemStack(solarflux("sp_2")), panel(new ItemStack(solarflux("efficiency_upgrade"))));
        assertEquals(0, client.getInventory().countItem(solarflux("efficiency_upgrade")));
    }
}
