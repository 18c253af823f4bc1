// Stand-in for the structure toolgun's LinkedBlockReferenceRemapper: turns a block entity's reference to another block
// into a blueprint position (with the blueprint it is in) on save, and back into a position in the pasted plot on load.
package com.enxv.aeronauticsstructuretool.blueprint.geometry;

import com.enxv.aeronauticsstructuretool.blueprint.model.CapturePlan;
import com.enxv.aeronauticsstructuretool.blueprint.model.LoadedSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import java.util.Map;
import java.util.UUID;

public final class LinkedBlockReferenceRemapper {
    private LinkedBlockReferenceRemapper() {
    }

    public static void remapForSave(CompoundTag holder, String positionKey, String subLevelKey, CapturePlan plan,
                                    FlexibleBlockPosCodec.Encoding encoding, String context) {
        BlockPos target = FlexibleBlockPosCodec.readRequired(holder, positionKey, context);
        FlexibleBlockPosCodec.write(holder, positionKey, target.subtract(plan.origin()), encoding);
        holder.putUUID(subLevelKey, plan.blueprintId());
    }

    /** A reference into a blueprint that was not pasted with this one fails when a mapped target is required. */
    public static void remapForLoad(CompoundTag holder, String positionKey, String subLevelKey, Map<UUID, ?> loadedByBlueprintId,
                                    LoadedSubLevel current, FlexibleBlockPosCodec.Encoding encoding, boolean requireMappedTarget,
                                    String context) {
        Object loaded = holder.hasUUID(subLevelKey) ? loadedByBlueprintId.get(holder.getUUID(subLevelKey)) : current;
        if (!(loaded instanceof LoadedSubLevel target)) {
            if (requireMappedTarget) throw new IllegalStateException(context + ": the linked block's blueprint was not pasted");
            return;
        }
        BlockPos saved = FlexibleBlockPosCodec.readRequired(holder, positionKey, context);
        FlexibleBlockPosCodec.write(holder, positionKey, LoadedSubLevelCoordinates.toGlobalBlockPos(target, saved), encoding);
    }
}
