// Stand-in for the structure toolgun's BlockEntityCompatibilityPipeline: walks the block entity tags of a saved plot.
package com.enxv.aeronauticsstructuretool.blueprint.compat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import java.util.function.Consumer;

public final class BlockEntityCompatibilityPipeline {
    private BlockEntityCompatibilityPipeline() {
    }

    public static void forEachBlockEntity(CompoundTag plotTag, Consumer<CompoundTag> consumer) {
        ListTag blockEntities = plotTag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            consumer.accept(blockEntities.getCompound(i));
        }
    }
}
