package com.seltanix.ability;

import java.util.UUID;

/** Per-player Blink Strike engagement state, stored as a data attachment. */
public class BlinkStrikePlayerState {
    /** UUID of the locked entity, or null when nothing is marked. */
    public UUID markedEntity;
    /** Ticks left in the active hold beside the target; > 0 means "engaged". */
    public int lockedTicks;
    /** Teleports remaining before the mark expires. */
    public int teleportsRemaining;
    /** Knockback magnitude for the next punch. */
    public double punchKnockback;
    /** Game time (gameTime + cooldown) at which the ability may be engaged again. */
    public long readyTick;
}
