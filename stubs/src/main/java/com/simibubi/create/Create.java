// Stand-in for the Create mod's main class: holds the redstone link network handler.
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.neoforged.fml.common.Mod;

@Mod("create")
public class Create {
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();

    public Create() {
    }
}
