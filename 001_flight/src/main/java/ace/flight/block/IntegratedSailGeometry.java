/*
 * Records a sail block's shape, saves it to NBT and maps unit-cube model points onto that shape.
 * The constructor clamps every field, so every instance, including ones built by the editing
 * helpers or loaded from a tag, stays in range. Each helper returns a new instance instead of
 * changing this one.
 */
package ace.flight.block;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/** Per-block sail shape: thickness range and edge lengths in sixteenths, plus a slope flag. */
public record IntegratedSailGeometry(int thicknessMin, int thicknessMax, int edgeU, int edgeV, boolean slope) {
    public static final IntegratedSailGeometry DEFAULT = new IntegratedSailGeometry(6, 10, 16, 16, false);
    /**
     * Thickness always stays at least one sixteenth: (12,5,20,0) becomes min 12, max 13, U 16, V
     * 1.
     */
    public IntegratedSailGeometry {
        thicknessMin = Math.clamp(thicknessMin, 0, 15);
        thicknessMax = Math.clamp(thicknessMax, thicknessMin + 1, 16);
        edgeU = Math.clamp(edgeU, 1, 16);
        edgeV = Math.clamp(edgeV, 1, 16);
    }

    /**
     * A positive delta thickens either side: the positive side raises max, and the negative side
     * lowers min. From the default, thickness(false,2) gives min 4.
     */
    public IntegratedSailGeometry thickness(boolean positiveSide, int delta) {
        return positiveSide
                ? new IntegratedSailGeometry(thicknessMin, Math.clamp(thicknessMax + delta, thicknessMin + 1, 16),
                edgeU, edgeV, slope)
                : new IntegratedSailGeometry(Math.clamp(thicknessMin - delta, 0, thicknessMax - 1), thicknessMax,
                edgeU, edgeV, slope);
    }
    public IntegratedSailGeometry edge(boolean alongU, int delta) {
        return new IntegratedSailGeometry(thicknessMin, thicknessMax,
                edgeU + (alongU ? delta : 0), edgeV + (alongU ? 0 : delta), slope);
    }
    public IntegratedSailGeometry toggleShape() {
        return new IntegratedSailGeometry(thicknessMin, thicknessMax, edgeU, edgeV, !slope);
    }
    /**
     * Scales x by edgeU/16, maps y from 0..1 into min..max sixteenths, and scales z by edgeV/16. A
     * slope tapers z by 1-x. For the default, (1,0.5,1) maps to (1,0.5,1); with slope, z becomes
     * 0.
     */
    public Vec3 deform(Vec3 point) {
        return new Vec3(point.x * edgeU / 16.0,
                (thicknessMin + (thicknessMax - thicknessMin) * point.y) / 16.0,
                (point.z * edgeV / 16.0) * (slope ? 1.0 - point.x : 1.0));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Min", thicknessMin); tag.putInt("Max", thicknessMax);
        tag.putInt("U", edgeU); tag.putInt("V", edgeV); tag.putBoolean("Slope", slope);
        return tag;
    }
    public static IntegratedSailGeometry load(CompoundTag tag) {
        // Without both thickness ints the tag counts as unset and DEFAULT is used. A missing edge
        // falls back to 16 and a missing slope to false.
        if (!tag.contains("Min", Tag.TAG_INT) || !tag.contains("Max", Tag.TAG_INT)) return DEFAULT;
        return new IntegratedSailGeometry(tag.getInt("Min"), tag.getInt("Max"),
                tag.contains("U", Tag.TAG_INT) ? tag.getInt("U") : 16,
                tag.contains("V", Tag.TAG_INT) ? tag.getInt("V") : 16,
                tag.getBoolean("Slope"));
    }
}
