// Stand-in for Minecraft's EntitySelector: a player name or @s/@p, found when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) {
        this.selector = selector;
    }

    /** The one player selected: the source's for @s/@p, else the online player of that name. */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // @p gives the source's own player, not the nearest.
        ServerPlayer player = selector.equals("@s") || selector.equals("@p") ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(selector);
        if (player == null) {
            throw new CommandSyntaxException("No player was found", selector, 0);
        }
        return player;
    }
}
