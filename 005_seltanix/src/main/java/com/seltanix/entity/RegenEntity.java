/*
 * Runs a server-side step counter that, once started by a plain click, moves STEP by one every
 * SPEED ticks and bounces between 0 and maxStep(), which GROUP sets; both settings are synced and
 * clamped. Shift-click opens a menu whose opening data carries this entity's id. The timer,
 * direction and running flag live only on the server, and nothing is written to save data, so a
 * reloaded entity starts idle with default synced values. Any damage removes it.
 */
package com.seltanix.entity;

import com.seltanix.menu.RegenMenu;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Regen Speed — device-based proof of concept.
 *
 * A plain click starts a synced step counter that LOOPS (forward to maxStep(), reverse to 0,
 * repeat). Shift-click opens the settings menu for speed and group size.
 */
public class RegenEntity extends Entity implements MenuProvider {

    // --- tuning ---
    public static final int MIN_SPEED     = 1;    // ticks/step (1 = fastest, 20 = slowest)
    /**
     * Speed counts ticks per step, so a larger value is slower.
     */
    public static final int MAX_SPEED     = 20;
    public static final int DEFAULT_SPEED = 5;

    public static final int MIN_GROUP     = 1;    // levels per step (1 = fewest, 16 = most)
    /**
     * Group counts levels per step; a larger group gives fewer steps per pass.
     */
    public static final int MAX_GROUP     = 16;
    public static final int DEFAULT_GROUP = 4;

    // --- synced state ---
    private static final EntityDataAccessor<Integer> SPEED =
            SynchedEntityData.defineId(RegenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STEP =
            SynchedEntityData.defineId(RegenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GROUP =
            SynchedEntityData.defineId(RegenEntity.class, EntityDataSerializers.INT);

    // --- transient animation state (server truth). Not persisted — reset on each click. ---
    private int stepTimer = 0;
    private boolean reverse = false;
    private boolean running = false;

    public RegenEntity(EntityType<? extends RegenEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SPEED, DEFAULT_SPEED);
        builder.define(STEP, 0);
        builder.define(GROUP, DEFAULT_GROUP);
    }

    public int getSpeed() { return this.entityData.get(SPEED); }

    public void setSpeed(int ticksPerStep) {
        // Out-of-range input is clamped rather than rejected, e.g. 0 becomes 1 and 50 becomes 20.
        this.entityData.set(SPEED, Math.max(MIN_SPEED, Math.min(MAX_SPEED, ticksPerStep)));
    }

    public int getGroup() { return this.entityData.get(GROUP); }

    public void setGroup(int levelsPerStep) {
        this.entityData.set(GROUP, Math.max(MIN_GROUP, Math.min(MAX_GROUP, levelsPerStep)));
    }

    public int getStep() { return this.entityData.get(STEP); }

    /** Number of steps in one pass — ceil(256 / group). */
    public int maxStep() {
        // Guards the division against a group below 1; e.g. group 4 gives (256+3)/4 = 64 steps and
        // group 3 gives 258/3 = 86, the ceiling of 85.33.
        int g = Math.max(MIN_GROUP, getGroup());
        return (256 + g - 1) / g;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        if (!running) return;

        int speed = Math.max(MIN_SPEED, getSpeed());
        stepTimer++;
        // STEP changes only on every speed-th tick; with speed 5, ticks 1 to 4 return early and
        // tick 5 resets the timer and moves one step.
        if (stepTimer < speed) return;
        stepTimer = 0;

        int step = getStep() + (reverse ? -1 : 1);
        int max = maxStep();
        // With group 4 the step climbs to 64, flips to reverse, falls back to 0 and flips forward
        // again. If the group grows mid-run so max drops below the current step, the step snaps to
        // the new max and reverses.
        if (step >= max) { step = max; reverse = true; }       // hit the end -> bounce back
        else if (step <= 0) { step = 0; reverse = false; }     // back at the start -> go forward again
        // Only the server writes STEP, and the client sees it through synced data.
        this.entityData.set(STEP, step);
    }

    // --- interaction: a plain click starts the animation; shift-click opens the menu ---

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return handleClick(player);
    }

    @Override
    public InteractionResult interactAt(Player player, Vec3 hitPos, InteractionHand hand) {
        return handleClick(player);
    }

    private InteractionResult handleClick(Player player) {
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            // The menu's opening data writes this entity's id, which is sent to the client along
            // with the menu.
            if (player.isShiftKeyDown()) {
                sp.openMenu(this, buf -> buf.writeInt(this.getId()));
            } else {
                // Begin (or restart) the looping cycle from step 0.
                stepTimer = 0;
                reverse = false;
                running = true;
                this.entityData.set(STEP, 0);
            }
        }
        // Both sides report success, so the click is consumed even though only the server changes
        // state.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean isPushable() { return false; }

    /** Removed on any hit. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage source, of any amount, removes it, and returning true reports the hit as
        // taken.
        if (!this.level().isClientSide) this.discard();
        return true;
    }

    // --- MenuProvider ---

    @Override
    public Component getDisplayName() {
        return Component.literal("Regen Speed (TEMP)");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu is given this entity's id, not a reference to the entity itself.
        return new RegenMenu(containerId, inventory, this.getId());
    }

    // --- NBT: nothing is saved. ---

    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
    }
}
