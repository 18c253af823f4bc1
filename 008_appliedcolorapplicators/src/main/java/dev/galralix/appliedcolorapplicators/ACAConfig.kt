/*
 * Builds the common config spec with one integer battery setting for the infinity color
 * applicator, defaulting to 20000 and limited to non-negative values.
 */
package dev.galralix.appliedcolorapplicators

import net.neoforged.neoforge.common.ModConfigSpec

object ACAConfig {
    private val BUILDER = ModConfigSpec.Builder()

    val BATTERY_COLOR_APPLICATOR: ModConfigSpec.ConfigValue<Int> = BUILDER
        .defineInRange("battery.infinityColorApplicator", 20000, 0, Int.MAX_VALUE)


    val SPEC: ModConfigSpec = BUILDER.build()
}
