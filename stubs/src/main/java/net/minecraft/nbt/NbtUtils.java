// Stand-in for Minecraft's NbtUtils: NBT helpers for game values.
package net.minecraft.nbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The block's id as Name and its property values as Properties. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getProperties()) {
                // Writes the lowercased toString; Minecraft uses the property's own value name.
                properties.putString(property.getName(), String.valueOf(state.getValue(property)).toLowerCase(java.util.Locale.ROOT));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }
}
