// Stand-in for Create's IHaveGoggleInformation: a block entity that adds lines to the goggles' overlay.
package com.simibubi.create.api.equipment.goggles;

import net.minecraft.network.chat.Component;

import java.util.List;

public interface IHaveGoggleInformation {
    /** Adds the overlay lines; true when there is something to show. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }
}
