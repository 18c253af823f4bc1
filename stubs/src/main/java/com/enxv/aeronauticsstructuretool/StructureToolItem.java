// Stand-in for the structure toolgun item: used on a block of a sub-level it saves that sub-level as a blueprint (kept
// by id in the stack); used again, it pastes the blueprint as a new sub-level above the clicked block.
package com.enxv.aeronauticsstructuretool;

import com.enxv.aeronauticsstructuretool.blueprint.BlueprintPaster;
import com.enxv.aeronauticsstructuretool.blueprint.model.CapturedSubLevel;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;

public class StructureToolItem extends Item {
    public StructureToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (data.hasUUID("Blueprint")) {
            BlueprintPaster.paste(level, data.getUUID("Blueprint"), context.getClickedPos().above());
            return InteractionResult.SUCCESS;
        }
        LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(new ChunkPos(context.getClickedPos()));
        if (plot == null) return InteractionResult.FAIL;
        CapturedSubLevel captured = BlueprintPaster.capture(level, (ServerSubLevel) plot.getSubLevel());
        data.putUUID("Blueprint", captured.blueprintId());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return InteractionResult.SUCCESS;
    }
}
