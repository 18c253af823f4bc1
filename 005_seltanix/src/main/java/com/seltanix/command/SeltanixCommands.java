/*
 * Builds the operator-only /seltanix solar command tree and routes each branch to a handler that
 * reads its parsed arguments, edits the DysonSphereSavedData stored on the overworld, and reports
 * back to the sender. Grid-dependent argument bounds come from DysonConfig once, at registration
 * time. The color, set, frames and clear handlers act on a named online player. The set and frames
 * handlers flatten a face cell into a row-major index before passing it to the saved data.
 */
package com.seltanix.command;

import com.seltanix.config.DysonConfig;
import com.seltanix.data.DysonSphereSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the {@code /seltanix} command tree for managing the Dyson sphere.
 */
@EventBusSubscriber(modid = "seltanix")
public final class SeltanixCommands {

    /**
     * Argument node names, shared by the tree built in onRegisterCommands and the getters in the
     * handlers; a name used in one place must match the other or the lookup fails at run time.
     */
    private static final String PLAYER_ARG = "player";
    private static final String R_ARG = "r";
    private static final String G_ARG = "g";
    private static final String B_ARG = "b";
    private static final String FACE_ARG = "face";
    private static final String X_ARG = "x";
    private static final String Y_ARG = "y";
    private static final String SAILS_ARG = "sails";
    private static final String SIZE_ARG = "multiplier";

    private SeltanixCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Read once per command registration, so the x, y and sails bounds stay as they were when
        // the tree was built even if the config values change later.
        int faceRes = DysonConfig.gridSize();
        int maxSails = DysonConfig.sailsPerPixel();
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Requiring LEVEL_GAMEMASTERS (permission level 2) on the root hides and blocks every
        // sub-command for sources below that level.
        dispatcher.register(Commands.literal("seltanix")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("solar")

                        .then(Commands.literal("color")
                                .then(Commands.argument(PLAYER_ARG, EntityArgument.player())
                                        .then(Commands.argument(R_ARG, IntegerArgumentType.integer(0, 255))
                                                .then(Commands.argument(G_ARG, IntegerArgumentType.integer(0, 255))
                                                        .then(Commands.argument(B_ARG, IntegerArgumentType.integer(0, 255))
                                                                .executes(SeltanixCommands::setColor))))))

                        .then(Commands.literal("set")
                                .then(Commands.argument(FACE_ARG, IntegerArgumentType.integer(0, 5))
                                        .then(Commands.argument(X_ARG, IntegerArgumentType.integer(0, faceRes - 1))
                                                .then(Commands.argument(Y_ARG, IntegerArgumentType.integer(0, faceRes - 1))
                                                        .then(Commands.argument(PLAYER_ARG, EntityArgument.player())
                                                                .then(Commands.argument(SAILS_ARG, IntegerArgumentType.integer(0, maxSails))
                                                                        .executes(SeltanixCommands::setPixel)))))))

                        .then(Commands.literal("frames")
                                .then(Commands.argument(FACE_ARG, IntegerArgumentType.integer(0, 5))
                                        .then(Commands.argument(X_ARG, IntegerArgumentType.integer(0, faceRes - 1))
                                                .then(Commands.argument(Y_ARG, IntegerArgumentType.integer(0, faceRes - 1))
                                                        .then(Commands.argument(PLAYER_ARG, EntityArgument.player())
                                                                .then(Commands.argument(SAILS_ARG, IntegerArgumentType.integer(0, DysonConfig.framesPerPixel()))
                                                                        .executes(SeltanixCommands::setPixelFrames)))))))

                        .then(Commands.literal("sunsize")
                                .then(Commands.argument(SIZE_ARG, FloatArgumentType.floatArg(DysonSphereSavedData.MIN_SUN_SIZE_MULTIPLIER, DysonSphereSavedData.MAX_SUN_SIZE_MULTIPLIER))
                                        .executes(SeltanixCommands::setSunSize)))

                        .then(Commands.literal("movescomplete")
                                .executes(SeltanixCommands::completeAllMoves))

                        .then(Commands.literal("clear")
                                .then(Commands.argument(PLAYER_ARG, EntityArgument.player())
                                        .executes(SeltanixCommands::clearSolar)))
                )
        );
    }

    /**
     * Packs the three 0-255 channels into one 0xRRGGBB int, e.g. r=255, g=128, b=0 gives 0xFF8000,
     * and stores it as the target player's colour.
     */
    private static int setColor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, PLAYER_ARG);
        int r = IntegerArgumentType.getInteger(context, R_ARG);
        int g = IntegerArgumentType.getInteger(context, G_ARG);
        int b = IntegerArgumentType.getInteger(context, B_ARG);
        int rgb = (r << 16) | (g << 8) | b;

        // All sphere state is read from the overworld's saved data, whichever dimension the sender
        // or target is in.
        DysonSphereSavedData data = DysonSphereSavedData.get(source.getServer().overworld());
        data.setPlayerColor(target.getUUID(), rgb);
        // Passing true also relays the success message to other operators and the server log.
        source.sendSuccess(() -> Component.literal("Set " + target.getName().getString() + "'s Dyson sphere colour to " + describe(rgb) + "."), true);
        return 1;
    }

    /**
     * Sets one cell's sail count for the target player; face is 0-5 and x, y are bounded by the
     * grid size at registration.
     */
    private static int setPixel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, PLAYER_ARG);
        int face = IntegerArgumentType.getInteger(context, FACE_ARG);
        int x = IntegerArgumentType.getInteger(context, X_ARG);
        int y = IntegerArgumentType.getInteger(context, Y_ARG);
        int sails = IntegerArgumentType.getInteger(context, SAILS_ARG);
        // Row-major flattening: with a grid size of 16, x=3 and y=2 give index 2*16+3 = 35.
        int index = y * DysonConfig.gridSize() + x;

        DysonSphereSavedData data = DysonSphereSavedData.get(source.getServer().overworld());
        data.setPixelSails(face, index, target.getUUID(), sails);
        // The argument's upper bound is sailsPerPixel, so this is true only when sails equals that
        // maximum.
        boolean complete = sails >= DysonConfig.sailsPerPixel();
        source.sendSuccess(() -> Component.literal("Set face " + face + " pixel (" + x + "," + y + ") to " + sails + " / " + DysonConfig.sailsPerPixel() + " sails for " + target.getName().getString() + (complete ? " - the pixel is fully built and now shows on the sun." : ".")), true);
        return 1;
    }

    private static int setPixelFrames(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, PLAYER_ARG);
        int face = IntegerArgumentType.getInteger(context, FACE_ARG);
        int x = IntegerArgumentType.getInteger(context, X_ARG);
        int y = IntegerArgumentType.getInteger(context, Y_ARG);
        // The frame count is read from the node registered under SAILS_ARG in the frames branch,
        // whose bound is framesPerPixel rather than sailsPerPixel.
        int frames = IntegerArgumentType.getInteger(context, SAILS_ARG);
        int index = y * DysonConfig.gridSize() + x;

        DysonSphereSavedData data = DysonSphereSavedData.get(source.getServer().overworld());
        // Fill the sails to full first so the cell completes before the frames are set.
        data.setPixelSails(face, index, target.getUUID(), DysonConfig.sailsPerPixel());
        // Runs after the sails call so the frames land on a cell that is already complete.
        data.setPixelFrames(face, index, target.getUUID(), frames);
        // The percentage uses integer division, so 3 frames out of 8 reports 300/8 = 37%.
        source.sendSuccess(() -> Component.literal(
                "Set face " + face + " pixel (" + x + "," + y + ") to " + frames + " / " + DysonConfig.framesPerPixel() + " dysonframes"
                        + " for " + target.getName().getString()
                        + " (sail was filled to full so the cell completes) - frames boost this pixel's power by "
                        + (100 * frames / DysonConfig.framesPerPixel()) + "%."), true);
        return 1;
    }

    /**
     * Inverse of the packing in setColor: 0xFF8000 is shown as "255,128,0".
     */
    private static String describe(int rgb) {
        return ((rgb >> 16) & 0xFF) + "," + ((rgb >> 8) & 0xFF) + "," + (rgb & 0xFF);
    }

    /**
     * The float argument is bounded at parse time by the saved data's MIN and MAX multiplier
     * constants, so out-of-range values are rejected before this runs.
     */
    private static int setSunSize(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        float multiplier = FloatArgumentType.getFloat(context, SIZE_ARG);
        DysonSphereSavedData data = DysonSphereSavedData.get(source.getServer().overworld());
        data.setSunSizeMultiplier(multiplier);
        source.sendSuccess(() -> Component.literal("Dyson sphere sun size set to x" + multiplier + " (1.0 = vanilla-sized sun)."), true);
        return 1;
    }

    /**
     * Completes every in-flight move immediately - see
     * {@link DysonSphereSavedData#completeAllMoves()}.
     */
    private static int completeAllMoves(CommandContext<CommandSourceStack> context) {
        // Returns the number of moves completed as the command result, so a run with nothing in
        // flight yields 0.
        CommandSourceStack source = context.getSource();
        DysonSphereSavedData data = DysonSphereSavedData.get(source.getServer().overworld());
        int completed = data.completeAllMoves();
        source.sendSuccess(() -> Component.literal("Completed " + completed + " in-flight sail move(s) - destinations filled, sources deleted."), true);
        return completed;
    }

    /**
     * Clears every pixel of {@code target} off the sun - sails and Dyson
     * frames both - in one call.
     */
    private static int clearSolar(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Returns the number of cleared cells as the command result, which is 0 when the player
        // had none.
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, PLAYER_ARG);
        DysonSphereSavedData data = DysonSphereSavedData.get(source.getServer().overworld());
        int cleared = data.clearPlayer(target.getUUID());
        source.sendSuccess(() -> Component.literal("Cleared " + cleared + " pixel(s) for " + target.getName().getString() + " - sails and frames removed from the sun."), true);
        return cleared;
    }
}
