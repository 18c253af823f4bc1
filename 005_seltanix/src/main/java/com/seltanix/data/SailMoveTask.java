package com.seltanix.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Movimiento de sails entre pixels del mapa 2D.
 *
 * Visual: se lanzan {@link #DOTS_PER_LAUNCH} puntos a la vez; cada punto tarda
 * {@link #durationTicks} tics en llegar. La siguiente tanda se lanza escalonada
 * cada {@link #staggerTicks} tics.
 *
 * Logica: las sails viajan en "olas" de {@link #dotCount} puntos. Cuando una ola llega
 * y el origen aun tiene sails y el destino espacio libre, se lanza otra ola.
 */
public class SailMoveTask {

    /** Puntos lanzados a la vez. */
    public static final int DOTS_PER_LAUNCH = 2;

    public int srcFace, srcPixel;
    public int dstFace, dstPixel;
    public UUID owner;
    /** Puntos en vuelo en la ola actual. */
    public int dotCount;
    /** Tic absoluto en el que partió la ola. */
    public long waveStartTick;
    /** Vuelo completo por punto (ticks). */
    public int durationTicks;
    /** Corrimiento de ESTRUCTURA: mueve el pixel completo (owner, sails y frames) al llegar. */
    public boolean structure;

    public SailMoveTask(int srcFace, int srcPixel, int dstFace, int dstPixel, UUID owner,
            int dotCount, long waveStartTick, int durationTicks, boolean structure) {
        this.srcFace = srcFace;
        this.srcPixel = srcPixel;
        this.dstFace = dstFace;
        this.dstPixel = dstPixel;
        this.owner = owner;
        this.dotCount = dotCount;
        this.waveStartTick = waveStartTick;
        this.durationTicks = durationTicks;
        this.structure = structure;
    }

    /** Tic absoluto en el que llega el ultimo punto de la ola actual al destino. */
    public long arrivalTick() {
        // Ceiling division by launch size. For example, 5 dots make 3 launches.
        int launches = (dotCount + DOTS_PER_LAUNCH - 1) / DOTS_PER_LAUNCH;
        int stagger = staggerTicks(durationTicks);
        // The last launch departs (launches - 1) staggers after the start. For example, duration
        // 50 gives stagger 6, so 3 launches arrive at start + 50 + 12. Zero dots arrive after the
        // duration alone.
        return waveStartTick + durationTicks + (long) Math.max(0, launches - 1) * stagger;
    }

    /** Intervalo entre lanzamientos escalonados. */
    public static int staggerTicks(int durationTicks) {
        // 12% of the flight time, at least 1 tick. For example, 50 ticks gives a stagger of 6.
        return Math.max(1, Math.round(durationTicks * 0.12f));
    }

    /** Tic absoluto de lanzamiento de un punto (render: aparecen escalonados). */
    public static long launchTick(long waveStartTick, int dotIndex, int durationTicks) {
        // Dots leave in pairs. For example, index 3 belongs to launch 1, so it departs one stagger
        // after the start.
        return waveStartTick + (long) (dotIndex / DOTS_PER_LAUNCH) * staggerTicks(durationTicks);
    }

    public boolean touchesPixel(int face, int pixel) {
        return (face == srcFace && pixel == srcPixel) || (face == dstFace && pixel == dstPixel);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SrcFace", srcFace);
        tag.putInt("SrcPixel", srcPixel);
        tag.putInt("DstFace", dstFace);
        tag.putInt("DstPixel", dstPixel);
        // owner must be non-null here.
        tag.putUUID("Owner", owner);
        tag.putInt("Dots", dotCount);
        tag.putLong("WaveStart", waveStartTick);
        tag.putInt("Duration", durationTicks);
        tag.putBoolean("Structure", structure);
        return tag;
    }

    public static SailMoveTask load(CompoundTag tag) {
        // An entry without an owner is rejected, and the caller drops it.
        if (!tag.hasUUID("Owner")) return null;
        // Duration is forced to at least 1 tick and dots to 0 or more.
        int duration = Math.max(1, tag.getInt("Duration"));
        return new SailMoveTask(tag.getInt("SrcFace"), tag.getInt("SrcPixel"),
            tag.getInt("DstFace"), tag.getInt("DstPixel"), tag.getUUID("Owner"),
            Math.max(0, tag.getInt("Dots")), tag.getLong("WaveStart"), duration,
            tag.getBoolean("Structure"));
    }
}
