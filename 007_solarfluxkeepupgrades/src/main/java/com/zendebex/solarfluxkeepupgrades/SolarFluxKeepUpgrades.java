/*
 * Returns solar panel upgrades after crafting: on the server, when a crafting grid yields a
 * non-empty result, each solar panel item in the grid has the upgrade stacks in its panel data
 * component copied into the crafting player's inventory.
 */
package com.zendebex.solarfluxkeepupgrades;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.zeith.solarflux.block.SolarPanelBlockItem;
import org.zeith.solarflux.items.data.PanelDataComponent;

@Mod(SolarFluxKeepUpgrades.MOD_ID)
@EventBusSubscriber(modid = SolarFluxKeepUpgrades.MOD_ID)
public class SolarFluxKeepUpgrades {
    /**
     * Used by both class annotations, so the static handler is registered under this mod's id.
     */
    public static final String MOD_ID = "solarfluxkeepupgrades";

    // Returns the upgrades stored in any solar panel used as a crafting ingredient to the player
    @SubscribeEvent
    public static void onCraftedEvent(PlayerEvent.ItemCraftedEvent event) {
        Player playerEntity = event.getEntity();
        // Only the logical server changes inventories.
        if (playerEntity.level().isClientSide) {
            return;
        } else if (event.getInventory() instanceof CraftingContainer inventory) {
            // An empty result means nothing was made, so nothing is returned.
            if (event.getCrafting().isEmpty()) {
                return;
            } else {
                // Each panel stack is handled once regardless of its count, so two panels holding
                // one upgrade each give back two stacks.
                for (ItemStack stack : inventory.getItems()) {
                    if (!stack.isEmpty() && stack.getItem() instanceof SolarPanelBlockItem) {
                        PanelDataComponent panelDataComponent = stack.get(PanelDataComponent.TYPE.get());

                        if (panelDataComponent != null) {
                            if (!panelDataComponent.isEmpty()) {
                                for (ItemStack item : panelDataComponent.upgrades()) {
                                    // A copy is placed so the component's own stack is never
                                    // handed over.
                                    playerEntity.getInventory().placeItemBackInInventory(item.copy());
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
