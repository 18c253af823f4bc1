/*
 * Declares the common config spec that the static block builds once at class load. Each value is
 * range-checked, and RailgunEnergy and the strike mixin read these values only after SPEC reports
 * it is loaded.
 */
package com.talvotra.railgunaddon;

import net.neoforged.neoforge.common.ModConfigSpec;

public class RailgunConfig {
    public static final ModConfigSpec.IntValue MAX_ENERGY;
    public static final ModConfigSpec.IntValue COST_PER_SHOT;
    public static final ModConfigSpec.IntValue MAX_TRANSFER;
    public static final ModConfigSpec.IntValue RADIUS;
    public static final ModConfigSpec.EnumValue<DestructionMode> DESTRUCTION_MODE;
    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        MAX_ENERGY = builder
                .comment("Maximum energy capacity of the Orbital Railgun in RF.")
                .defineInRange("maxEnergy", 100_000_000, 1, Integer.MAX_VALUE);

        COST_PER_SHOT = builder
                .comment("Energy consumed per orbital strike in RF.")
                .defineInRange("costPerShot", 100_000_000, 1, Integer.MAX_VALUE);

        MAX_TRANSFER = builder
                .comment("Maximum RF transferred per operation (charge speed). Higher values charge the railgun faster.")
                .defineInRange("maxTransfer", 5_000_000, 1, Integer.MAX_VALUE);

        // The upper bound of 100 limits the strike's block loop to a square of at most 201 by 201
        // columns.
        RADIUS = builder
                .comment("Radius of the orbital strike crater in blocks (default: 24).")
                .defineInRange("radius", 24, 1, 100);

        DESTRUCTION_MODE = builder
                .comment("Global destruction behavior for orbital strikes.")
                .defineEnum("destructionMode", DestructionMode.DESTROY_ALL);

        SPEC = builder.build();
    }

    /**
     * Declaration order matters: RailgunEnergy caps and cycles modes by ordinal, treating a later
     * constant as more destructive than an earlier one.
     */
    public enum DestructionMode {
        DAMAGE_ONLY,
        DESTROY_BLOCKS_NO_BEDROCK,
        DESTROY_ALL
    }
}
