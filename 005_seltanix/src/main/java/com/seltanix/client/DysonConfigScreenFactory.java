package com.seltanix.client;

import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Opens the Dyson config screen from the mod's config button. */
public final class DysonConfigScreenFactory {
    private DysonConfigScreenFactory() {}

    /**
     * The mod container argument is ignored; only the parent screen is needed so that closing
     * returns to it.
     */
    public static final IConfigScreenFactory WITH_CONFIG_SCREEN =
        (modContainer, parent) -> new DysonConfigScreen(parent);
}
