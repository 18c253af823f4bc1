/*
 * Holds one player's state in the network: color, stored energy, sail count, an optional main
 * receiver location, and two face/pixel targets (one for sails, one for frames) that use -1 for
 * "unset". save writes everything to an NBT tag, and load rebuilds it, defaulting absent targets
 * to -1 and restoring the receiver only when both its keys exist.
 */
package com.seltanix.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Data stored by player within the global Dyson network.
 */
public class PlayerNetworkData {
    /** Player color (RGB, white by default). */
    public int color;

    /** Stored energy. */
    public long totalStoredEnergy;

    /** Total sails owned by the player across the sphere. */
    public int totalSails;

    /** Player Main Receiver position (block pos + dimension). Null if not configured. */
    public BlockPos mainReceiverPos;
    /**
     * The receiver counts as configured only when both this and mainReceiverPos are non-null; save
     * writes neither key otherwise.
     */
    public ResourceKey<Level> mainReceiverDim;

    /** Active sail target: face/pixel where future sails are going to be added. */
    public int targetFace = -1;
    /**
     * Both fields of a pair must be non-negative for the target to count, so face 2 with pixel -1
     * is still no target.
     */
    public int targetPixel = -1;

    /** Target de frames activo: pixel del set en construcción (-1 = libre). */
    public int frameTargetFace = -1;
    public int frameTargetPixel = -1;

    public PlayerNetworkData() {
        // White; load replaces it with the tag's value.
        this.color = 0xFFFFFF;
        this.totalStoredEnergy = 0;
        this.totalSails = 0;
        this.mainReceiverPos = null;
        this.mainReceiverDim = null;
    }

    public boolean hasActiveTarget() {
        return targetFace >= 0 && targetPixel >= 0;
    }

    public void clearTarget() {
        targetFace = -1;
        targetPixel = -1;
    }

    public boolean hasFrameTarget() {
        return frameTargetFace >= 0 && frameTargetPixel >= 0;
    }

    public void clearFrameTarget() {
        frameTargetFace = -1;
        frameTargetPixel = -1;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Color", color);
        tag.putLong("TotalStoredEnergy", totalStoredEnergy);
        tag.putInt("TotalSails", totalSails);
        tag.putInt("TargetFace", targetFace);
        tag.putInt("TargetPixel", targetPixel);
        tag.putInt("FrameTargetFace", frameTargetFace);
        tag.putInt("FrameTargetPixel", frameTargetPixel);
        // Skipping a half-set receiver keeps load from building a position without a dimension.
        if (mainReceiverPos != null && mainReceiverDim != null) {
            // The position is packed into one long, which BlockPos.of reverses in load.
            tag.putLong("MainReceiverPos", mainReceiverPos.asLong());
            tag.putString("MainReceiverDim", mainReceiverDim.location().toString());
        }
        return tag;
    }

    public static PlayerNetworkData load(CompoundTag tag) {
        PlayerNetworkData data = new PlayerNetworkData();
        // An absent key reads as 0 (black), not the constructor's white, because
        // CompoundTag.getInt returns 0 for missing keys.
        data.color = tag.getInt("Color");
        data.totalStoredEnergy = tag.getLong("TotalStoredEnergy");
        data.totalSails = tag.getInt("TotalSails");
        // The contains check keeps -1 for tags without the key, since getInt would give 0, a valid
        // face.
        data.targetFace = tag.contains("TargetFace") ? tag.getInt("TargetFace") : -1;
        data.targetPixel = tag.contains("TargetPixel") ? tag.getInt("TargetPixel") : -1;
        data.frameTargetFace = tag.contains("FrameTargetFace") ? tag.getInt("FrameTargetFace") : -1;
        data.frameTargetPixel = tag.contains("FrameTargetPixel") ? tag.getInt("FrameTargetPixel") : -1;
        if (tag.contains("MainReceiverPos") && tag.contains("MainReceiverDim")) {
            data.mainReceiverPos = BlockPos.of(tag.getLong("MainReceiverPos"));
            data.mainReceiverDim = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("MainReceiverDim")));
        }
        return data;
    }
}
