// Stand-in for the structure toolgun's CapturePlan: the sub-level being saved, its blueprint id and the origin (its
// plot's centre block) that saved positions count from.
package com.enxv.aeronauticsstructuretool.blueprint.model;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;

import java.util.UUID;

public record CapturePlan(UUID blueprintId, ServerSubLevel source, BlockPos origin) {
}
