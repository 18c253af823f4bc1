// Stand-in for Create's CopycatBlockEntity: the block entity of a copycat block: the material it looks like and the
// item that was used up to give it that look.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class CopycatBlockEntity extends SmartBlockEntity {
    private BlockState material = Blocks.AIR.defaultBlockState();
    private ItemStack consumedItem = ItemStack.EMPTY;

    public CopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockState getMaterial() {
        return material;
    }

    /**
     * Empty means air in this stub; Create uses its copycat base block as the empty material.
     */
    public boolean hasCustomMaterial() {
        return !material.isAir();
    }

    public ItemStack getConsumedItem() {
        return consumedItem;
    }

    public void setMaterial(BlockState material) {
        this.material = material;
        notifyUpdate();
    }

    public void setConsumedItem(ItemStack stack) {
        consumedItem = stack.copyWithCount(1);
        setChanged();
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Item", consumedItem.saveOptional(registries));
        // Read rebuilds only this block's default state, losing its properties; Create reads the
        // whole state back.
        tag.put("Material", NbtUtils.writeBlockState(material));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        consumedItem = ItemStack.parseOptional(registries, tag.getCompound("Item"));
        // the material's block (its default state)
        material = tag.contains("Material") ? BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getCompound("Material").getString("Name")))
                .defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
}
