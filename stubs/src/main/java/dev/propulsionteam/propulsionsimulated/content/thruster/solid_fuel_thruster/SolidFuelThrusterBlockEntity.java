// Stand-in for Propulsion Simulated's SolidFuelThrusterBlockEntity: a thruster that works while it holds a solid fuel,
// whose thrust multiplier scales its cap.
package dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.SolidThrusterFuelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SolidFuelThrusterBlockEntity extends AbstractThrusterBlockEntity {
    private ItemStack fuel = ItemStack.EMPTY;
    private boolean superHeated;

    public SolidFuelThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getFuelStack() {
        return fuel;
    }

    public void setFuelStack(ItemStack stack) {
        fuel = stack;
        setChanged();
    }

    public boolean isSuperHeated() {
        return superHeated;
    }

    @Override
    protected double getRawThrustCap() {
        return 5000.0;
    }

    @Override
    protected boolean isWorking() {
        return SolidThrusterFuelManager.getProperties(fuel) != null;
    }

    /** No power without fuel. */
    @Override
    public float getPower() {
        return isWorking() ? super.getPower() : 0.0f;
    }

    @Override
    public float getCurrentThrust() {
        SolidThrusterFuelManager.FuelProperties properties = SolidThrusterFuelManager.getProperties(fuel);
        return properties == null ? 0.0f : super.getCurrentThrust() * properties.thrustMultiplier() * (superHeated ? 2.0f : 1.0f);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (!fuel.isEmpty()) tag.put("Fuel", fuel.save(registries));
        tag.putBoolean("SuperHeated", superHeated);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        fuel = ItemStack.parseOptional(registries, tag.getCompound("Fuel"));
        superHeated = tag.getBoolean("SuperHeated");
    }
}
