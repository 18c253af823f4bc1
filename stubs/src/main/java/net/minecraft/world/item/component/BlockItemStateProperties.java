// Stand-in for Minecraft's BlockItemStateProperties: block state property values a block item places its block with.
package net.minecraft.world.item.component;

import java.util.Map;

public record BlockItemStateProperties(Map<String, String> properties) {
}
