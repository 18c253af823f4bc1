package com.zendebex.solarfluxkeepupgrades;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeith.solarflux.block.SolarPanelBlockItem;
import org.zeith.solarflux.items.data.PanelDataComponent;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

class SolarFluxKeepUpgradesTest {
    static StandInLoader game;
    static final Item PANEL = new SolarPanelBlockItem(Blocks.STONE, new Item.Properties());
    static final Item UPGRADE = new Item(new Item.Properties());

    @BeforeAll
    static void start() {
        game = StandInLoader.start("007_solarfluxkeepupgrades");
    }

    @BeforeEach
    void emptyInventory() {
        game.player().getInventory().clearContent();
    }

    static ItemStack panel(ItemStack... upgrades) {
        ItemStack panel = new ItemStack(PANEL);
        panel.set(PanelDataComponent.TYPE.get(), new PanelDataComponent(List.of(upgrades)));
        return panel;
    }

    /** The player puts the ingredients in the inventory crafting grid and takes the result. */
    static void craft(Player player, ItemStack result, ItemStack... ingredients) {
        InventoryMenu menu = player.inventoryMenu;
        for (int i = 0; i < ingredients.length; i++) {
            menu.getCraftSlots().setItem(i, ingredients[i]);
        }
        menu.getSlot(InventoryMenu.RESULT_SLOT).set(result);
        menu.getSlot(InventoryMenu.RESULT_SLOT).onTake(player, result);
    }

    @Test
    void craftingPanelsGivesCopiesOfTheirUpgradesBack() {
        ItemStack stored = new ItemStack(UPGRADE, 2);
        PanelDataComponent data = new PanelDataComponent(List.of(stored, new ItemStack(Items.STONE)));
        ItemStack first = new ItemStack(PANEL);
        first.set(PanelDataComponent.TYPE.get(), data);
        craft(game.player(), new ItemStack(PANEL), first, panel(new ItemStack(UPGRADE, 3)));

        assertEquals(5, game.player().getInventory().countItem(UPGRADE));
        assertEquals(1, game.player().getInventory().countItem(Items.STONE));
        assertEquals(2, stored.getCount(), "the panel's own upgrade stack is not handed out");
        assertNotSame(stored, game.player().getInventory().getItem(game.player().getInventory().findSlotMatchingItem(stored)));
    }

    @Test
    void nothingIsGivenForAnEmptyResultOrPanelsWithoutUpgrades() {
        craft(game.player(), ItemStack.EMPTY, panel(new ItemStack(UPGRADE)));
        craft(game.player(), new ItemStack(PANEL), panel(), new ItemStack(PANEL));
        assertEquals(0, game.player().getInventory().countItem(UPGRADE));
    }

    @Test
    void theClientSideGivesNothing() {
        Player client = Minecraft.getInstance().player;
        craft(client, new ItemStack(PANEL), panel(new ItemStack(UPGRADE)));
        assertEquals(0, client.getInventory().countItem(UPGRADE));
    }
}
