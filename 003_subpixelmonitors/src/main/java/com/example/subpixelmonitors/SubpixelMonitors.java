/*
 * Registers a client-side /subpixel command tree that reads and changes the rendering settings
 * kept in SubpixelRenderer. The constructor hooks registerClientCommands onto the game event bus.
 * When the client command event fires, one register call attaches the branches debug, metrics,
 * alpha, set, tint, get and reset. Branches that change a setting write through a SubpixelRenderer
 * setter or reset, call onSettingChanged, and reply with text read back through a getter or
 * formatter. Brigadier rejects numbers outside each floatArg range before any executes block runs,
 * so the setters only ever see in-range values.
 */
package com.example.subpixelmonitors;

import com.example.subpixelmonitors.client.SubpixelRenderer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(SubpixelMonitors.ID)
public class SubpixelMonitors {

    public static final String ID = "subpixelmonitors";

    /**
     * The listener goes on NeoForge.EVENT_BUS rather than the passed mod bus, because
     * RegisterClientCommandsEvent is posted on the game bus.
     */
    public SubpixelMonitors(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener(SubpixelMonitors::registerClientCommands);
    }

    /**
     * Builds the whole command tree in a single register call. Each executes block returns 1 to
     * report success to Brigadier, and returns 0 after sending a failure message.
     */
    private static void registerClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("subpixel")
            .then(Commands.literal("debug")
                .executes(ctx -> {
                    // The reply is supplied as a lambda, and false keeps it from being broadcast
                    // to other operators. The text is whatever debugLookedAt returns.
                    ctx.getSource().sendSuccess(
                        () -> Component.literal(SubpixelRenderer.debugLookedAt()), false);
                    return 1;
                }))
            // Char->pixel mapping: font cell width/height and border inset, in pixels.
            .then(Commands.literal("metrics")
                .executes(ctx -> {
                    // With no arguments, metrics only reports the current values and shows how to
                    // set all three.
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("Char->pixel metrics: " + SubpixelRenderer.formatMetrics()
                            + "  (usage: /subpixel metrics <fontWidth> <fontHeight> <borderPx>)"),
                        false);
                    return 1;
                })
                .then(Commands.argument("fontWidth", FloatArgumentType.floatArg(0.5F, 64.0F))
                    .then(Commands.argument("fontHeight", FloatArgumentType.floatArg(0.5F, 64.0F))
                        .then(Commands.argument("borderPx", FloatArgumentType.floatArg(0.0F, 64.0F))
                            .executes(ctx -> {
                                // All three arguments are needed together because they are nested:
                                // width 0.5..64, height 0.5..64, border 0..64.
                                SubpixelRenderer.setMetrics(
                                    FloatArgumentType.getFloat(ctx, "fontWidth"),
                                    FloatArgumentType.getFloat(ctx, "fontHeight"),
                                    FloatArgumentType.getFloat(ctx, "borderPx"));
                                SubpixelRenderer.onSettingChanged();
                                // The grid size in the reply multiplies the raw arguments by 15
                                // columns and 10 rows, and leaves the border out. For example,
                                // fontWidth 6 and fontHeight 9 give "90.00 x 90.00 px".
                                ctx.getSource().sendSuccess(
                                    () -> Component.literal("Char->pixel metrics set: " + SubpixelRenderer.formatMetrics()
                                        + "  (1x1 monitor grid now "
                                        + String.format("%.2f", 15 * FloatArgumentType.getFloat(ctx, "fontWidth")) + " x "
                                        + String.format("%.2f", 10 * FloatArgumentType.getFloat(ctx, "fontHeight"))
                                        + " px, border as separate inset)"),
                                    false);
                                return 1;
                            })))))
            // Opacity cap of the mask, as a 0..1 ceiling.
            .then(Commands.literal("alpha")
                .executes(ctx -> {
                    // With no argument, alpha only reports the current cap, formatted to two
                    // decimals.
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("Mask opacity cap: " + String.format("%.2f", SubpixelRenderer.getMaxAlpha())
                            + "  (usage: /subpixel alpha <0..1>)"),
                        false);
                    return 1;
                })
                .then(Commands.argument("value", FloatArgumentType.floatArg(0.0F, 1.0F))
                    .executes(ctx -> {
                        // Read once into a local so the reply lambda captures the same value that
                        // was passed to setMaxAlpha.
                        float value = FloatArgumentType.getFloat(ctx, "value");
                        SubpixelRenderer.setMaxAlpha(value);
                        SubpixelRenderer.onSettingChanged();
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("Mask opacity cap set to " + String.format("%.2f", value)
                                + " (pixels also render at fixed 0.5 texscale intensity and fade by radius)"), false);
                        return 1;
                    })))
            .then(Commands.literal("set")
                .then(Commands.argument("type", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"basic", "advanced"}, builder))
                    .then(Commands.argument("scale", FloatArgumentType.floatArg(0.01F, 64.0F))
                        .executes(ctx -> {
                            // word() accepts any single token, and the suggestions are only hints.
                            // The token is lowercased so "Basic" matches, and any other word falls
                            // through to the failure branch.
                            String type = StringArgumentType.getString(ctx, "type").toLowerCase();
                            float value = FloatArgumentType.getFloat(ctx, "scale");
                            boolean ok;
                            if (type.equals("basic")) {
                                SubpixelRenderer.setBasicScale(value);
                                ok = true;
                            } else if (type.equals("advanced")) {
                                SubpixelRenderer.setAdvancedScale(value);
                                ok = true;
                            } else {
                                ok = false;
                            }
                            // An unknown type returns 0 here, before onSettingChanged, so no
                            // setting is touched.
                            if (!ok) {
                                ctx.getSource().sendFailure(Component.literal("Unknown monitor type '" + type + "'. Use 'basic' or 'advanced'."));
                                return 0;
                            }
                            // The reply shows the scale read back from the renderer rather than
                            // the raw argument. With a scale of 1.1 and type basic, the reply
                            // reads "basic monitor subpixel pattern size set to 1.10x".
                            float current = type.equals("basic") ? SubpixelRenderer.getBasicScale() : SubpixelRenderer.getAdvancedScale();
                            ctx.getSource().sendSuccess(
                                () -> Component.literal(type + " monitor subpixel pattern size set to "
                                    + String.format("%.2f", current)
                                    + "x (1.0 fills the screen; 1.1 = 10% bigger area, same pattern)"), false);
                            // The refresh runs after the reply. The reply text uses current, which
                            // was captured earlier, so it does not depend on this call.
                            SubpixelRenderer.onSettingChanged();
                            return 1;
                        }))))
            .then(Commands.literal("tint")
                .then(Commands.argument("type", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"basic", "advanced"}, builder))
                    .then(Commands.argument("red", FloatArgumentType.floatArg(0.0F, 4.0F))
                        .then(Commands.argument("green", FloatArgumentType.floatArg(0.0F, 4.0F))
                            .then(Commands.argument("blue", FloatArgumentType.floatArg(0.0F, 4.0F))
                                .executes(ctx -> {
                                    // Same type handling as set: the token is lowercased, and only
                                    // "basic" or "advanced" apply a change. Each channel is
                                    // limited to the range 0..4 by its argument type.
                                    String type = StringArgumentType.getString(ctx, "type").toLowerCase();
                                    float r = FloatArgumentType.getFloat(ctx, "red");
                                    float g = FloatArgumentType.getFloat(ctx, "green");
                                    float b = FloatArgumentType.getFloat(ctx, "blue");
                                    if (type.equals("basic")) {
                                        SubpixelRenderer.setBasicTint(r, g, b);
                                    } else if (type.equals("advanced")) {
                                        SubpixelRenderer.setAdvancedTint(r, g, b);
                                    } else {
                                        ctx.getSource().sendFailure(Component.literal("Unknown monitor type '" + type + "'. Use 'basic' or 'advanced'."));
                                        return 0;
                                    }
                                    // The reply formats the tint of whichever type was just
                                    // changed. Unknown types have already returned 0 above.
                                    ctx.getSource().sendSuccess(
                                        () -> Component.literal(type + " mask tint set to "
                                            + (type.equals("basic") ? SubpixelRenderer.formatBasicTint() : SubpixelRenderer.formatAdvancedTint())),
                                        false);
                                    SubpixelRenderer.onSettingChanged();
                                    return 1;
                                }))))))
            .then(Commands.literal("get")
                .executes(ctx -> {
                    // Prints a summary of the alpha cap, both scales and both tints. Metrics are
                    // not part of it, so /subpixel metrics is the way to see those.
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("Subpixel 1.1.0-vertexgrid - alpha cap: " + String.format("%.2f", SubpixelRenderer.getMaxAlpha())
                            + ", pattern size basic: " + String.format("%.2f", SubpixelRenderer.getBasicScale()) + "x"
                            + ", advanced: " + String.format("%.2f", SubpixelRenderer.getAdvancedScale()) + "x"
                            + "; tint basic: " + SubpixelRenderer.formatBasicTint()
                            + ", advanced: " + SubpixelRenderer.formatAdvancedTint()), false);
                    return 1;
                }))
            .then(Commands.literal("reset")
                .executes(ctx -> {
                    // The reply reads both scales after resetDensity returns, so it shows the
                    // restored values. The tint part of the message is fixed text.
                    SubpixelRenderer.resetDensity();
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("Subpixel pattern size reset - basic: "
                            + String.format("%.2f", SubpixelRenderer.getBasicScale()) + "x"
                            + ", advanced: " + String.format("%.2f", SubpixelRenderer.getAdvancedScale()) + "x"
                            + "; tints reset to 1 1 1"), false);
                    // onSettingChanged runs last, after the values are reset and the reply is
                    // sent, matching the order used by the set and tint branches.
                    SubpixelRenderer.onSettingChanged();
                    return 1;
                }))
        );
    }
}
