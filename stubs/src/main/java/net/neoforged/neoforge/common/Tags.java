// Stand-in for NeoForge's Tags: the common (c:) tags NeoForge defines.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Only four of NeoForge's common item tags are defined here, where NeoForge's class defines many
 * more.
 */
public final class Tags {
    private Tags() {
    }

    public static final class Items {
        public static final TagKey<Item> DYES_BLUE = tag("dyes/blue");
        public static final TagKey<Item> DYES_GREEN = tag("dyes/green");
        public static final TagKey<Item> DYES_RED = tag("dyes/red");
        public static final TagKey<Item> INGOTS_NETHERITE = tag("ingots/netherite");

        private Items() {
        }

        private static TagKey<Item> tag(String path) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
        }
    }
}
