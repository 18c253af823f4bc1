/*
 * Defines one NeoForge config spec for the Dyson sphere grid, the per-sail storage and generation
 * economy, and the sail-move animation timing. Each value is appended to one shared builder as the
 * static fields initialise from top to bottom, and the finished spec is built only after the last
 * value. Each value is clamped between a pair of MIN/MAX constants, and the same constants are
 * written into its config comment text. The static accessors at the end read each value's current
 * setting on every call.
 */
package com.seltanix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config for the Dyson sphere grid and the sail generation economy.
 */
public final class DysonConfig {
    /**
     * Private constructor, because the class only holds static fields and accessors.
     */
    private DysonConfig() {}

    /**
     * The grid-size bounds feed both defineInRange and the "Range:" line of the comment, so
     * changing a constant updates the check and the text together.
     */
    public static final int MIN_GRID_SIZE = 4;
    public static final int MAX_GRID_SIZE = 32;

    public static final int MIN_SAILS_PER_PIXEL = 1;
    public static final int MAX_SAILS_PER_PIXEL = 1_000_000;
    public static final int MIN_FRAMES_PER_PIXEL = 1;
    public static final int MAX_FRAMES_PER_PIXEL = 1_000_000;
    public static final long MIN_CAPACITY_PER_SAIL = 1L;
    /**
     * One trillion is above Integer.MAX_VALUE (2,147,483,647), which is why the capacity bounds
     * and value are long.
     */
    public static final long MAX_CAPACITY_PER_SAIL = 1_000_000_000_000L;
    public static final long MIN_GENERATION_PER_SAIL = 1L;
    public static final long MAX_GENERATION_PER_SAIL = 1_000_000_000L;

    // Sail-move animation.
    public static final int MIN_MOVE_DOTS = 1;
    public static final int MAX_MOVE_DOTS = 512;
    public static final long MIN_MOVE_SAILS_PER_DOT = 1L;
    public static final long MAX_MOVE_SAILS_PER_DOT = 1_000_000L;
    /**
     * These duration bounds also clamp the per-pixel move speed. At Minecraft's 20 ticks per
     * second they span 1 to 60 seconds.
     */
    public static final int MIN_MOVE_DURATION_TICKS = 20;
    public static final int MAX_MOVE_DURATION_TICKS = 1200;

    /**
     * Static initialisers run in declaration order, so every value below registers on this builder
     * before SPEC calls build(). Moving SPEC above a value would leave that value out of the built
     * spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The saved key is "gridSize" with default 16, so a 16-pixel edge gives 6 × 16 × 16 = 1536
     * cells on the sphere.
     */
    public static final ModConfigSpec.IntValue GRID_SIZE = BUILDER
            .comment("Pixels per face edge of the Dyson sphere grid (default 16).",
                     "Applies when a world's sphere save is first created; existing worlds keep their own grid size.",
                     "Power-of-two values divide the 256x256 mask texture cleanly.",
                     "Range: " + MIN_GRID_SIZE + " - " + MAX_GRID_SIZE)
            .defineInRange("gridSize", 16, MIN_GRID_SIZE, MAX_GRID_SIZE);

    public static final ModConfigSpec.IntValue SAILS_PER_PIXEL = BUILDER
            .comment("Sails needed for one sphere pixel to complete.",
                     "Range: " + MIN_SAILS_PER_PIXEL + " - " + MAX_SAILS_PER_PIXEL)
            .defineInRange("sailsPerPixel", 32768, MIN_SAILS_PER_PIXEL, MAX_SAILS_PER_PIXEL);

    /**
     * Default 4096 frames is one eighth of the default 32768 sails per pixel.
     */
    public static final ModConfigSpec.IntValue FRAMES_PER_PIXEL = BUILDER
            .comment("Dysonframes to finish-fill one pixel after its sails reach 100%.",
                     "The pixel uses the sail texture until frames are full, then the dyson frame texture.",
                     "Frames boost the pixel's power output/storage by up to 2x with the fill fraction.",
                     "Range: " + MIN_FRAMES_PER_PIXEL + " - " + MAX_FRAMES_PER_PIXEL)
            .defineInRange("framesPerPixel", 4096, MIN_FRAMES_PER_PIXEL, MAX_FRAMES_PER_PIXEL);

    /**
     * At the default 60,000,000 FE per sail, a pixel with the default 32768 sails grants
     * 1,966,080,000,000 FE, which only fits in a long.
     */
    public static final ModConfigSpec.LongValue CAPACITY_PER_SAIL = BUILDER
            .comment("FE of network storage granted per sail.",
                     "Range: " + MIN_CAPACITY_PER_SAIL + " - " + MAX_CAPACITY_PER_SAIL)
            .defineInRange("capacityPerSail", 60_000_000L, MIN_CAPACITY_PER_SAIL, MAX_CAPACITY_PER_SAIL);

    /**
     * The saved key "generationPerSailPerTick" differs from the field name, so the config file has
     * to use the key.
     */
    public static final ModConfigSpec.LongValue GENERATION_PER_SAIL = BUILDER
            .comment("FE generated per tick per sail.",
                     "Range: " + MIN_GENERATION_PER_SAIL + " - " + MAX_GENERATION_PER_SAIL)
            .defineInRange("generationPerSailPerTick", 1_000L, MIN_GENERATION_PER_SAIL, MAX_GENERATION_PER_SAIL);

    public static final ModConfigSpec.IntValue MOVE_DOTS_MAX = BUILDER
            .comment("Max dots per sail-move wave (default 64).",
                     "Range: " + MIN_MOVE_DOTS + " - " + MAX_MOVE_DOTS)
            .defineInRange("solarMoveMaxDots", 64, MIN_MOVE_DOTS, MAX_MOVE_DOTS);

    public static final ModConfigSpec.LongValue MOVE_SAILS_PER_DOT = BUILDER
            .comment("Sails moved by each dot during a sail move (default 10).",
                     "Range: " + MIN_MOVE_SAILS_PER_DOT + " - " + MAX_MOVE_SAILS_PER_DOT)
            .defineInRange("solarMoveSailsPerDot", 10L, MIN_MOVE_SAILS_PER_DOT, MAX_MOVE_SAILS_PER_DOT);

    public static final ModConfigSpec.IntValue MOVE_DURATION_TICKS = BUILDER
            .comment("Game ticks a sail-move wave takes to reach its destination (default 60).",
                     "Range: " + MIN_MOVE_DURATION_TICKS + " - " + MAX_MOVE_DURATION_TICKS)
            .defineInRange("solarMoveDurationTicks", 60, MIN_MOVE_DURATION_TICKS, MAX_MOVE_DURATION_TICKS);

    /**
     * This reuses the move-duration bounds rather than its own pair. A route of 4 pixels at the
     * default 100 ticks takes 400 ticks, and the cap is 1200 ticks per pixel.
     */
    public static final ModConfigSpec.IntValue MOVE_TICKS_PER_PIXEL = BUILDER
            .comment("Game ticks per pixel a dyson-structure move travels (default 100 = 5s per pixel).",
                     "A structure move's duration is this times the pixel count of its route.",
                     "Range: " + MIN_MOVE_DURATION_TICKS + " - " + MAX_MOVE_DURATION_TICKS)
            .defineInRange("solarMoveTicksPerPixel", 100, MIN_MOVE_DURATION_TICKS, MAX_MOVE_DURATION_TICKS);

    /**
     * Built last so it holds all nine values defined above.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Each accessor calls get() on every read, so callers see the currently loaded value rather
     * than a cached copy.
     */
    public static int gridSize() { return GRID_SIZE.get(); }
    public static int sailsPerPixel() { return SAILS_PER_PIXEL.get(); }
    public static int framesPerPixel() { return FRAMES_PER_PIXEL.get(); }
    public static long capacityPerSail() { return CAPACITY_PER_SAIL.get(); }
    public static long generationPerSailPerTick() { return GENERATION_PER_SAIL.get(); }
    public static int moveMaxDots() { return MOVE_DOTS_MAX.get(); }
    public static long moveSailsPerDot() { return MOVE_SAILS_PER_DOT.get(); }
    public static int moveDurationTicks() { return MOVE_DURATION_TICKS.get(); }
    public static int moveTicksPerPixel() { return MOVE_TICKS_PER_PIXEL.get(); }
}
