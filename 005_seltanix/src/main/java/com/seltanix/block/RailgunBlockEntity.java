/*
 * Runs a sun-facing railgun that, each 20-tick interval, spends 2000 energy and one solar sail or
 * Dyson frame to add to a pixel of the shared sphere grid. Each server tick it counts down its
 * cooldown and re-reads its owner's target from the saved network data. It then checks the
 * cooldown, ammo and energy, the Overworld, and a clear sky line to the sun. Next it re-validates
 * the pixel against the grid, fires, hurts living entities along the beam, broadcasts effect
 * packets, bumps the pixel's counts and clears the target once the pixel is full. Energy comes in
 * through its own receive-only IEnergyStorage, and one tag serves saving and client sync.
 */
package com.seltanix.block;

import com.seltanix.config.DysonConfig;
import com.seltanix.data.DysonSphereSavedData;
import com.seltanix.data.PlayerNetworkData;
import com.seltanix.data.SpherePixel;
import com.seltanix.network.RailgunChargeStartPacket;
import com.seltanix.network.RailgunFireEffectPacket;
import com.seltanix.registry.ModBlockEntities;
import com.seltanix.registry.ModItems;
import com.seltanix.util.SunPosition;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RailgunBlockEntity extends BlockEntity implements GeoBlockEntity, IEnergyStorage {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // One shot every 20 ticks
    public static final int SHOT_INTERVAL_TICKS = 20;

    /**
     * Kept within 0..capacity by receiveEnergy and reduced by costPerShot on each shot.
     */
    public int storedEnergy = 0;
    /**
     * 40,000 holds enough for 20 shots at 2000 each.
     */
    public final int capacity = 40000;
    public final int costPerShot = 2000;

    // Targeting — followed from the owner's network data
    public UUID owner = null;
    /**
     * -1 in either index means no target; hasTarget needs both to be 0 or more.
     */
    public int targetFace = -1;
    public int targetPixel = -1;
    public boolean frameMode = false; // true = place Dyson frames, false = place solar sails

    // Turret rotation angles
    public float aimYaw = 0;
    public float aimPitch = 0;
    public long lastAimUpdateTick = Long.MIN_VALUE;

    /**
     * Set to SHOT_INTERVAL_TICKS after a shot and decremented at the start of every server tick.
     */
    private int fireCooldown = 0;

    public static final int FIRE_EFFECT_DURATION_TICKS = 10;
    public static final int CHARGE_TICKS = 10;
    public long chargeEffectEndTime = Long.MIN_VALUE;
    public long lastChargeParticleSpawnTime = Long.MIN_VALUE;

    public static final float FIN_HEAT_PER_SHOT = 0.05f;
    public static final float FIN_HEAT_DECAY_PER_SECOND = 0.02f;
    public float finHeat = 0.0f;
    public float lastHeatDecayTick = Float.NaN;

    /**
     * A single ammo slot whose accepted item depends on frameMode at insert time.
     */
    public final ItemStackHandler itemHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Validity is checked against the current mode only, so a stack inserted earlier stays
            // put after a mode switch; canShoot re-checks the item type.
            return frameMode
                    ? stack.getItem() == ModItems.DYSON_FRAME.get()
                    : stack.getItem() == ModItems.SOLAR_SAIL.get();
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the entity for saving whenever the ammo stack changes.
            setChanged();
        }
    };

    public RailgunBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RAILGUN_BE.get(), pos, blockState);
    }

    /**
     * Needs at least costPerShot energy and a non-empty slot holding the item that matches the
     * mode.
     */
    public boolean canShoot() {
        var ammo = itemHandler.getStackInSlot(0);
        if (storedEnergy < costPerShot || ammo.isEmpty()) return false;
        return frameMode
                ? ammo.getItem() == ModItems.DYSON_FRAME.get()
                : ammo.getItem() == ModItems.SOLAR_SAIL.get();
    }

    /**
     * Re-checks canShoot so a direct call cannot spend energy or ammo the railgun lacks.
     */
    public void shoot() {
        if (!canShoot()) return;
        storedEnergy -= costPerShot;
        itemHandler.getStackInSlot(0).shrink(1);
        setChanged();
    }

    // Y-offset from block origin to the head pivot (where the barrel meets the body)
    public static final double HEAD_PIVOT_Y = 1.34375;

    /**
     * Beam reach for entity damage, longer than the 384-block ray used for the sun check.
     */
    private static final double SHOT_BEAM_RANGE = 500.0;
    private static final double SHOT_HIT_RADIUS = 1.0;
    private static final float SHOT_DAMAGE = 100.0f;

    /** True if this block is in the Overworld. */
    public boolean isValidLocation() {
        // A block with no level yet counts as invalid, which also makes the sun check fail.
        return level != null && level.dimension() == Level.OVERWORLD;
    }

    public boolean hasLineOfSightToSun() {
        if (!isValidLocation()) return false;
        Vector3f sunDir = SunPosition.direction(level.getTimeOfDay(1.0f));
        // A sun direction at or below the horizon (y of 0 or less) means night, so there is no
        // view.
        if (sunDir.y <= 0) return false;

        // The ray starts at the centre of the block at head pivot height.
        Vec3 start = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + HEAD_PIVOT_Y, worldPosition.getZ() + 0.5);
        // Fixed long ray toward the sun; any block collision blocks the view.
        float maxRange = 384.0f;
        Vec3 end = start.add(sunDir.x * maxRange, sunDir.y * maxRange, sunDir.z * maxRange);

        var collision = level.clip(new ClipContext(
                start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        // Only a ray that hits no collidable block counts as a clear view; fluids are ignored.
        return collision.getType() == HitResult.Type.MISS;
    }

    /**
     * Needs a sun above the horizon, like the sight check, before building the beam.
     */
    private static void damageEntitiesInBeam(ServerLevel level, BlockPos pos, Vector3f sunDir) {
        if (sunDir.y <= 0) return;
        Vec3 direction = new Vec3(sunDir.x, sunDir.y, sunDir.z);
        Vec3 start = new Vec3(pos.getX() + 0.5, pos.getY() + HEAD_PIVOT_Y, pos.getZ() + 0.5);
        Vec3 end = start.add(direction.scale(SHOT_BEAM_RANGE));
        // A box around the whole segment, inflated by the hit radius, gives a cheap first filter
        // before the exact distance test.
        AABB swept = new AABB(start, end).inflate(SHOT_HIT_RADIUS);

        // Only living, alive entities inside the box are candidates.
        List<Entity> targets = level.getEntities((Entity) null, swept,
                e -> e instanceof LivingEntity && e.isAlive());
        for (Entity target : targets) {
            Vec3 center = target.getBoundingBox().getCenter();
            // Each candidate is tested by its bounding-box centre's squared distance to the beam
            // segment.
            if (distanceToSegmentSq(start, end, center) <= SHOT_HIT_RADIUS) {
                target.hurt(level.damageSources().generic(), SHOT_DAMAGE);
            }
        }
    }

    /**
     * Closest distance in 3D from point p to segment [a, b], squared.
     */
    private static double distanceToSegmentSq(Vec3 a, Vec3 b, Vec3 p) {
        // Projects p onto the line through a and b and clamps to the segment. Example: a=(0,0,0),
        // b=(10,0,0), p=(12,3,0) gives 120/100 = 1.2, clamped to 1, closest (10,0,0), result 4+9 =
        // 13.
        Vec3 ab = b.subtract(a);
        double lengthSq = ab.lengthSqr();
        // A zero-length segment has no direction to project onto, so the distance to a is used.
        if (lengthSq < 1e-9) {
            return p.distanceToSqr(a);
        }
        double t = Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / lengthSq));
        return p.distanceToSqr(a.add(ab.scale(t)));
    }

    /** True if the railgun has a globe target from its network. */
    public boolean hasTarget() {
        return targetFace >= 0 && targetPixel >= 0;
    }

    /**
     * The order matters. The cooldown counts down even without a target, the target is refreshed
     * before it is checked, and the charge packet goes out only while a target exists.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, RailgunBlockEntity be) {
        if (level.isClientSide()) return;
        if (!(level instanceof ServerLevel serverLevel)) return;

        // After a shot sets 20, the count reaches 10 ten ticks later, when the charge packet is
        // sent, and reaches 0 ten ticks after that, when firing is allowed again, matching
        // CHARGE_TICKS.
        if (be.fireCooldown > 0) be.fireCooldown--;

        // Re-read target from the owner's saved network data every tick.
        if (be.owner != null) {
            be.followOwnerTarget(serverLevel);
        }

        // Stops when the railgun is unowned or the owner's data supplies no target.
        if (be.owner == null || !be.hasTarget()) return;
        // Broadcast a charge-start effect to all players.
        if (be.fireCooldown == FIRE_EFFECT_DURATION_TICKS) {
            PacketDistributor.sendToAllPlayers(
                new RailgunChargeStartPacket(pos));
        }
        if (be.fireCooldown > 0) return;
        if (!be.canShoot()) return;
        // Needs a clear view of the sun.
        if (!be.hasLineOfSightToSun()) return;

        // Re-validate the stored target against the server's sphere state.
        // Helper for already-full / unowned-by-us targets:
        //   frameMode: clear the frame target only — sail target is left untouched.
        //   sail mode: clear the whole sail target.
        DysonSphereSavedData validateData = DysonSphereSavedData.get(serverLevel);
        // A face outside 0..5 or a pixel outside that face's grid row is dropped as invalid before
        // the grid is indexed.
        if (be.targetFace < 0 || be.targetFace >= 6 || be.targetPixel < 0
                || be.targetPixel >= validateData.grid[be.targetFace].length) {
            be.clearTargetAndSync();
            return;
        }
        SpherePixel validateTarget = validateData.grid[be.targetFace][be.targetPixel];
        int validateSails  = DysonConfig.sailsPerPixel();
        int validateFrames = DysonConfig.framesPerPixel();
        if (be.frameMode) {
            // Frames are only placed on a pixel this owner claimed and has already filled with
            // sails; otherwise, or once frames are full, the owner's frame target is cleared.
            boolean ownerAlreadyBuilding =
                validateTarget.owner != null && validateTarget.owner.equals(be.owner)
                && validateTarget.sailCount >= validateSails;
            if (!ownerAlreadyBuilding || validateTarget.frameCount >= validateFrames) {
                PlayerNetworkData stalePData = validateData.players.get(be.owner);
                if (stalePData != null) stalePData.clearFrameTarget();
                be.clearTargetAndSync();
                return;
            }
        } else if (validateTarget.sailCount >= validateSails) {
            // A pixel already at the sail limit clears the owner's whole sail target, whoever owns
            // the pixel.
            PlayerNetworkData stalePData = validateData.players.get(be.owner);
            if (stalePData != null) stalePData.clearTarget();
            be.clearTargetAndSync();
            return;
        }

        // The shot spends energy and ammo before any grid change, and canShoot was already checked
        // above, so it goes through.
        be.shoot();

        // Damage any living entities currently in the beam's path.
        damageEntitiesInBeam(serverLevel, pos, SunPosition.direction(serverLevel.getTimeOfDay(1.0f)));
        // Broadcast the firing effect to all players.
        PacketDistributor.sendToAllPlayers(
            new RailgunFireEffectPacket(pos));

        // Place sail or frame on the globe
        DysonSphereSavedData data = DysonSphereSavedData.get(serverLevel);
        // The grid is read again here, though the target was validated just above in the same
        // tick.
        SpherePixel target = data.grid[be.targetFace][be.targetPixel];
        int spp = DysonConfig.sailsPerPixel();
        int fpp = DysonConfig.framesPerPixel();

        if (be.frameMode) {
            target.frameCount++;
        } else {
            target.sailCount++;
            // The first sail on an unowned pixel claims it for this railgun's owner; later sails
            // don't change the owner.
            if (target.owner == null) target.owner = be.owner;
        }

        // Creates network data for an owner who has none, so the sail count below always has
        // somewhere to go.
        PlayerNetworkData pData = data.players.computeIfAbsent(
            be.owner, k -> new PlayerNetworkData());

        // Only sail mode counts toward the network's total sails.
        if (!be.frameMode) pData.totalSails++;

        // Example: with 4 sails per pixel, the shot that raises sailCount to 4 finishes the pixel
        // and clears both the network and the local target.
        boolean done = be.frameMode ? target.frameCount >= fpp : target.sailCount >= spp;
        if (done) {
            if (be.frameMode) pData.clearFrameTarget(); else pData.clearTarget();
            be.targetFace = -1;
            be.targetPixel = -1;
        }

        // The cooldown restarts only after a real shot; returns above leave it at 0 so the next
        // tick tries again.
        be.fireCooldown = SHOT_INTERVAL_TICKS;
        be.setChanged();
        be.syncToClients();
        data.markDirty();
        // Both dirty calls are made on the saved data after the grid and player counts change.
        data.setDirty();
    }

    /**
     * Read the owner's railgun target from PlayerNetworkData and apply it to this BE.
     * Only marks changed and syncs when the target actually differs.
     */
    private void followOwnerTarget(ServerLevel level) {
        DysonSphereSavedData data = DysonSphereSavedData.get(level);
        var pData = data.players.get(owner);
        // An owner with no network data gives -1/-1, so the railgun ends up with no target.
        int newFace = -1, newPixel = -1;
        if (pData != null) {
            newFace  = frameMode ? pData.frameTargetFace  : pData.targetFace;
            newPixel = frameMode ? pData.frameTargetPixel : pData.targetPixel;
        }
        // Only a changed pair is saved and synced, so a steady target costs nothing per tick.
        if (newFace != targetFace || newPixel != targetPixel) {
            targetFace = newFace;
            targetPixel = newPixel;
            setChanged();
            syncToClients();
        }
    }

    /**
     * Clears only this entity's copy; the callers above clear the network data themselves when
     * needed.
     */
    private void clearTargetAndSync() {
        targetFace = -1;
        targetPixel = -1;
        setChanged();
        syncToClients();
    }

    public void syncToClients() {
        BlockEntitySync.syncToClients(this);
    }

    // ── IEnergyStorage (all faces) ──────────────────────────────────────

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Accepts up to the free space. Example: 39,000 stored and 5,000 offered gives 1,000. A
        // simulated call reports this without storing it.
        int energyReceived = Math.min(capacity - storedEnergy, maxReceive);
        if (!simulate) {
            storedEnergy += energyReceived;
            setChanged();
        }
        return energyReceived;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0; // Railgun doesn't release energy back
    }

    @Override
    public int getEnergyStored() {
        return storedEnergy;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        // Reports true even when full; receiveEnergy then accepts 0.
        return true;
    }

    // ── GeckoLib ─────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No controllers
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ── Persistence ─────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saves energy, ammo, target, mode and owner, and writes the owner only when one is set.
        tag.putInt("StoredEnergy", storedEnergy);
        tag.put("Inventory", itemHandler.serializeNBT(registries));
        tag.putInt("TargetFace", targetFace);
        tag.putInt("TargetPixel", targetPixel);
        tag.putBoolean("FrameMode", frameMode);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        storedEnergy = tag.getInt("StoredEnergy");
        if (tag.contains("Inventory")) {
            itemHandler.deserializeNBT(registries, tag.getCompound("Inventory"));
        }
        // Missing target keys load as -1 so an old or empty tag means no target, not face 0 pixel
        // 0.
        targetFace = tag.contains("TargetFace") ? tag.getInt("TargetFace") : -1;
        targetPixel = tag.contains("TargetPixel") ? tag.getInt("TargetPixel") : -1;
        frameMode = tag.getBoolean("FrameMode");
        // A tag without an owner UUID leaves the railgun unowned, which stops tick after the
        // cooldown step.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The client update tag is the full save, so clients get the target, mode, ammo and energy
        // too.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Client updates load through the same path as saved data.
        loadAdditional(tag, registries);
    }
}
