/*
 * A plain item with no behaviour of its own, built from the given properties.
 */
package com.seltanix.item;

import net.minecraft.world.item.Item;

public class SolarSailItem extends Item {
    public SolarSailItem(Properties props) {
        super(props);
    }
}
