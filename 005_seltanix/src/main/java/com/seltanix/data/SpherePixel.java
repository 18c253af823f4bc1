package com.seltanix.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents a single pixel in the sphere model grid.
 * 
 * - sailCount: number of sails placed on this pixel
 * - frameCount: number of frames placed on this pixel
 */
public class SpherePixel
{
    /**
     * The owner's UUID, null if unowned
     */
    public UUID owner = null;
    
    /**
     * Number of sails placed on this pixel.
     */
    public int sailCount = 0;
    
    /**
     * Number of frames placed on this pixel.
     */
    public int frameCount = 0;
    
    /**
     * Tests whether this pixel has at least the required number of sails and frames.
     */
    public boolean isComplete(int sailsPerPixel, int framesPerPixel)
    {
        // Counts above the required amount still count as complete; with both requirements at 0,
        // every pixel is complete.
        return sailCount >= sailsPerPixel && frameCount >= framesPerPixel;
    }
    
    /**
     * Gets the number of cardinal-adjacent pixels this pixel is connected to.
     * A connection exists if the adjacent pixel is complete and has the same owner.
     * 
     * @param pixels The sphere grid array
     * @param resolution The grid resolution
     * @return Number of connections (0, 1, 2, 3, or 4)
     */
    public static int connectionCount(SpherePixel[] pixels, int resolution, int pixelIndex, UUID owner, int sailsPerPixel, int framesPerPixel)
    {
        // A null grid counts as no connections rather than throwing.
        if (pixels == null) {
            return 0;
        }
        
        // Row-major layout: index = py * resolution + px, so with resolution 4, index 9 is px 1,
        // py 2. Edges do not wrap, so a border pixel has at most 3 neighbours.
        final int px = pixelIndex % resolution;
        final int py = pixelIndex / resolution;
        int totalConnections = 0;
        
        // check 4 cardinal-adjacent pixels
        if (SpherePixel.isConnected(pixels, py - 1, px, resolution, owner, sailsPerPixel, framesPerPixel)) totalConnections++;
        if (SpherePixel.isConnected(pixels, py + 1, px, resolution, owner, sailsPerPixel, framesPerPixel)) totalConnections++;
        if (SpherePixel.isConnected(pixels, py, px - 1, resolution, owner, sailsPerPixel, framesPerPixel)) totalConnections++;
        if (SpherePixel.isConnected(pixels, py, px + 1, resolution, owner, sailsPerPixel, framesPerPixel)) totalConnections++;
        
        return totalConnections;
    }
    
    /**
     * Helper to check if a pixel at given grid coordinates is connected to the given owner.
     */
    private static boolean isConnected(final SpherePixel[] pixels, int py, int px, final int res, final UUID owner, final int sailsPerPixel, final int framesPerPixel)
    {
        // Out-of-grid neighbours count as unconnected; this check also keeps idx inside the array
        // when pixels holds resolution * resolution entries.
        if (px < 0 || px >= res || py < 0 || py >= res) {
            return false;
        }
        final int idx = py * res + px;
        final SpherePixel spherePixel = pixels[idx];
        
        // Connection counts if:
        // - Adjacent pixel exists
        // - Adjacent pixel has the same owner
        // - Adjacent pixel is complete
        return spherePixel != null && owner != null && owner.equals(spherePixel.owner) && spherePixel.isComplete(sailsPerPixel, framesPerPixel);
    }
    
    /**
     * Serializes this pixel to NBT.
     */
    public CompoundTag save()
    {
        CompoundTag tag = new CompoundTag();
        // The owner key is written only when set; load treats a missing key as unowned.
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        tag.putInt("SailCount", this.sailCount);
        tag.putInt("FrameCount", this.frameCount);
        return tag;
    }
    
    /**
     * Deserializes a pixel from NBT.
     */
    public static SpherePixel load(CompoundTag tag)
    {
        SpherePixel spherePixel = new SpherePixel();
        if (tag.hasUUID("Owner")) {
            spherePixel.owner = tag.getUUID("Owner");
        }
        // A missing count key reads back as 0, so older or partial tags load as an empty pixel.
        spherePixel.sailCount = tag.getInt("SailCount");
        spherePixel.frameCount = tag.getInt("FrameCount");
        return spherePixel;
    }
}
