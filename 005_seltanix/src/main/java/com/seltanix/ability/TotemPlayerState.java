package com.seltanix.ability;

/** Per-player cooldown state for the Totem of Undying ability. */
public class TotemPlayerState {
    /** Game tick when the next use is allowed. 0 = ready immediately. */
    public long readyTick = 0L;
}
