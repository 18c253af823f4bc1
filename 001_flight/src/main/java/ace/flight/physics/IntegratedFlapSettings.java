package ace.flight.physics;

import ace.flight.block.IntegratedSailBlock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Reads integrated flap settings from persisted sail data. */
public final class IntegratedFlapSettings {
    private IntegratedFlapSettings() {}

    /** Returns the flap model only for an enabled, symmetric integrated sail. */
    @Nullable
    public static IntegratedFlapAerodynamics read(BlockState state, @Nullable CompoundTag settings) {
        // A non-sail block or a missing, disabled or non-symmetric tag yields null, so callers
        // treat the sail as having no flap model.
        if (!(state.getBlock() instanceof IntegratedSailBlock block)
                || !enabledSymmetric(settings)) {
            return null;
        }
        return new IntegratedFlapAerodynamics(block.tier());
    }

    /**
     * A null tag counts as not enabled; an absent key reads as false or zero, so the mode must
     * match the symmetric id exactly.
     */
    public static boolean enabledSymmetric(@Nullable CompoundTag tag) {
        return tag != null
                && tag.getBoolean("SailDefaultEnabled")
                && tag.getInt("SailMode")
                        == IntegratedSailMode.SYMMETRIC.id();
    }
}
