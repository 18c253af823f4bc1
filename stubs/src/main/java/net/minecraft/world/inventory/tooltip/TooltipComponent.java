// Stand-in for Minecraft's TooltipComponent: data for a picture drawn in an item's tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
