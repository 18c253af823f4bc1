// Stand-in for NeoForge's FMLEnvironment: the side the game runs on (here always the client with its integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
    public static final boolean production = false;

    private FMLEnvironment() {
    }
}
