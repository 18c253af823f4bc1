// Stand-in for the structure toolgun's CapturePlan: the blueprint id of the sub-level being saved and the origin (its
// plot's centre block) that saved positions count from.
package com.enxv.aeronauticsstructuretool.blueprint.model;

import net.minecraft.core.BlockPos;

import java.util.UUID;

public record CapturePlan(UUID blueprintId, BlockPos origin) {
}
