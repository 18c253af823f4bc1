// Stand-in for Jade's EnergyView: an energy bar's text and fill; its data is a tag of the current and the capacity.
package snownee.jade.api.view;

import net.minecraft.nbt.CompoundTag;

public class EnergyView {
    public String current;
    public String max;
    public float ratio;

    /** The data of an energy bar: "Cur" and "Capacity". */
    public static CompoundTag of(long current, long capacity) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Cur", current);
        tag.putLong("Capacity", capacity);
        return tag;
    }
}
