// Stand-in for Minecraft's GameRuleCommand: /gamerule <rule> [<value>] shows or sets a game rule.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameRules.Key key : GameRules.keys()) {
            root.then(Commands.literal(key.id())
                    .executes(c -> {
                        int value = c.getSource().getServer().getGameRules().getInt(key);
                        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.id() + " is currently set to: " + value), false);
                        return value;
                    })
                    .then(Commands.argument("value", IntegerArgumentType.integer()).executes(c -> {
                        // Every rule takes an integer here, unlike Minecraft, whose /gamerule
                        // reads true or false for boolean rules and an integer only for integer
                        // rules.
                        int value = IntegerArgumentType.getInteger(c, "value");
                        c.getSource().getServer().getGameRules().set(key, value);
                        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.id() + " is now set to: " + value), true);
                        return value;
                    })));
        }
        dispatcher.register(root);
    }
}
