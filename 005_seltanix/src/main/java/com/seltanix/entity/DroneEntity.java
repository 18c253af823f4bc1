package com.seltanix.entity;

import com.seltanix.item.ResistorNodeItem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Drone that hovers above one shoulder of its owner for a limited time and periodically
 * fires at the nearest living entity and at the entity the owning player is looking at.
 * Damage against players is reduced by an equipped Resistor Node.
 */
public class DroneEntity extends Entity {
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    /** Nearest target entity ID — synced to client, -1 = none */
    private static final EntityDataAccessor<Integer> TARGET_ID_NEAREST =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    /** Aim target entity ID — synced to client, -1 = none */
    private static final EntityDataAccessor<Integer> TARGET_ID_AIM =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    /** Remaining ticks to flash nearest-target laser — synced for visibility */
    private static final EntityDataAccessor<Integer> LASER_TICKS_NEAREST =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    /** Remaining ticks to flash aim-target laser — synced for visibility */
    private static final EntityDataAccessor<Integer> LASER_TICKS_AIM =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);

    public static final int LIFE_TICKS = 100; // auto-despawn after 5 seconds
    public static final int BASE_FIRE_INTERVAL = 20;
    public static final float BASE_DAMAGE = 1.0f;

    private static final double TARGET_RANGE   = 16.0;
    private static final double AIM_MIN_DOT    = 0.9;

    private static final double HOVER_SIDE_OFFSET   = 0.90;  // push outward from shoulder
    private static final double HOVER_HEIGHT_OFFSET = 0.40;  // above player top (head + small gap)

    /** How many server ticks a hit-highlight lingers (4 = 0.2 s at 20 TPS) */
    private static final int LASER_FLASH_TICKS = 4;

    private int lifeTicks    = 0;
    private int fireCooldown = 0;
    private double damageMultiplier = 1.0;
    private int speedPercent = 0;
    /** +1 = right side, -1 = left side */
    private int side = 1;

    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(TARGET_ID_NEAREST, -1);
        builder.define(TARGET_ID_AIM, -1);
        builder.define(LASER_TICKS_NEAREST, 0);
        builder.define(LASER_TICKS_AIM, 0);
    }

    // --- Public API -----------------------------------------------------------

    public void setOwnerEntity(Entity owner) {
        this.entityData.set(OWNER_ID, owner.getId());
    }

    /** @param side +1 right shoulder, -1 left shoulder */
    public void setSide(int side) {
        this.side = side;
    }

    public void setDamageMultiplier(double d) {
        this.damageMultiplier = d;
    }

    public void setSpeedPercent(int p) {
        this.speedPercent = p;
        // Fire interval shrinks with speed bonus: 20 / (1 + p/100), rounded, never below 1 tick.
        // Example: p = 50 gives round(13.33) = 13; p = 100 gives 10; p = 4000 gives 1. Setting
        // this also resets the current countdown.
        this.fireCooldown = Math.max(1, Math.round(BASE_FIRE_INTERVAL / (1.0f + p / 100.0f)));
    }

    @Nullable
    public Entity getOwnerEntity() {
        int id = this.entityData.get(OWNER_ID);
        return id == -1 ? null : this.level().getEntity(id);
    }

    @Nullable
    public Entity getNearestTargetEntity() {
        int id = this.entityData.get(TARGET_ID_NEAREST);
        return id == -1 ? null : this.level().getEntity(id);
    }

    @Nullable
    public Entity getAimTargetEntity() {
        int id = this.entityData.get(TARGET_ID_AIM);
        return id == -1 ? null : this.level().getEntity(id);
    }

    /** Remaining nearest-target laser flash ticks (syncs to client). */
    public int getNearestLaserTicks() {
        return this.entityData.get(LASER_TICKS_NEAREST);
    }

    /** Remaining aim-target laser flash ticks (syncs to client). */
    public int getAimLaserTicks() {
        return this.entityData.get(LASER_TICKS_AIM);
    }

    // --- Tick -----------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // All targeting, damage and lifetime run on the server only; the client just reads the
        // synced IDs and laser timers.
        if (this.level().isClientSide) return;

        Entity owner = getOwnerEntity();
        // The drone cannot exist without a live owner; an unset owner (-1) resolves to null and
        // the drone is discarded on its first server tick.
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        lifeTicks++;
        // Lifetime is checked before firing, so the drone acts on ticks 1 through LIFE_TICKS and
        // is removed on the tick after.
        if (lifeTicks > LIFE_TICKS) {
            this.discard();
            return;
        }

        // Repositioning before the target search means the search box is centred on the current
        // shoulder spot, not last tick's.
        repositionOnOwner(owner);

        // Decay laser flash timers
        decayLaserTicks();

        fireCooldown--;
        if (fireCooldown > 0) return;

        // The search box is a cube of half-width TARGET_RANGE around the drone, so corner entities
        // can be farther than 16 blocks; the owner is excluded so it is never hit.
        List<LivingEntity> candidates = this.level().getEntitiesOfClass(
                LivingEntity.class,
                this.getBoundingBox().inflate(TARGET_RANGE),
                e -> e.isAlive() && !e.isSpectator() && e != owner
        );

        LivingEntity nearest = findNearestTarget(candidates);
        // Nearest and aimed target may be the same entity, in which case it is shot twice in one
        // volley; the second, equal hit falls in the target's hurt cooldown and lands nothing.
        LivingEntity aimed   = findAimTarget(owner, candidates);

        boolean firedAny = false;

        if (nearest != null) {
            fireAt(nearest, TARGET_ID_NEAREST, LASER_TICKS_NEAREST);
            firedAny = true;
        }

        if (aimed != null) {
            fireAt(aimed, TARGET_ID_AIM, LASER_TICKS_AIM);
            firedAny = true;
        }

        // With no target, polling every 5 ticks instead of the full interval lets the drone fire
        // soon after something enters range.
        if (!firedAny) {
            // No targets — short idle poll
            fireCooldown = 5;
            return;
        }

        // Same interval formula as setSpeedPercent, so the cadence after a shot matches the one
        // chosen at setup.
        fireCooldown = Math.max(1, Math.round(BASE_FIRE_INTERVAL / (1.0f + speedPercent / 100.0f)));
    }

    /** Decrements laser flash timers by 1 each tick on the server. */
    private void decayLaserTicks() {
        if (this.entityData.get(LASER_TICKS_NEAREST) > 0)
            this.entityData.set(LASER_TICKS_NEAREST, this.entityData.get(LASER_TICKS_NEAREST) - 1);
        if (this.entityData.get(LASER_TICKS_AIM) > 0)
            this.entityData.set(LASER_TICKS_AIM, this.entityData.get(LASER_TICKS_AIM) - 1);
    }

    /**
     * Apply damage and sync target/laser state.
     * @param targetIdKey which entity-id slot to write
     * @param laserTicksKey which laser-timer slot to write
     */
    private void fireAt(LivingEntity target, EntityDataAccessor<Integer> targetIdKey,
                        EntityDataAccessor<Integer> laserTicksKey) {
        Entity owner = getOwnerEntity();
        // Player-owned drones deal damage credited to the owner as a player attack; otherwise a
        // generic source is used.
        target.hurt(damageSourceFor(owner), computeDamage(target));

        // Sync target ID and restart flash timer
        this.entityData.set(targetIdKey, target.getId());
        // Restarting the flash timer on every hit keeps the laser visible for LASER_FLASH_TICKS
        // ticks after the most recent shot.
        this.entityData.set(laserTicksKey, LASER_FLASH_TICKS);

        // Small spark burst at impact point
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    4, 0.2, 0.2, 0.2, 0.01);
        }
    }

    private float computeDamage(LivingEntity target) {
        float dmg = (float)(BASE_DAMAGE * damageMultiplier);
        if (target instanceof Player targetPlayer) {
            int resistorTier = ResistorNodeItem.findTier(targetPlayer);
            if (resistorTier != -1) {
                // A found tier indexes DRONE_REDUCTION directly; a reduction of 0.25 turns 1.0
                // damage into 0.75.
                dmg *= (1.0f - ResistorNodeItem.DRONE_REDUCTION[resistorTier]);
            }
        }
        return dmg;
    }

    /**
     * Positions the drone above the owner's shoulder based on owner's yaw.
     */
    public void repositionOnOwner(Entity owner) {
        // Yaw is turned into a sideways unit vector (cos, sin), perpendicular to the facing
        // direction; side picks which shoulder.
        double yRad = Math.toRadians(owner.getYRot());
        double rx   = Math.cos(yRad);
        double rz   = Math.sin(yRad);

        double x = owner.getX() + rx * side * HOVER_SIDE_OFFSET;
        // Height tracks the owner's bounding box, so a crouching owner lowers the drone as well.
        double y = owner.getY() + owner.getBbHeight() + HOVER_HEIGHT_OFFSET;
        double z = owner.getZ() + rz * side * HOVER_SIDE_OFFSET;

        this.setPos(x, y, z);
    }

    @Nullable
    private LivingEntity findNearestTarget(List<LivingEntity> candidates) {
        LivingEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            double distSq = e.distanceToSqr(this);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = e;
            }
        }
        return nearest;
    }

    @Nullable
    private LivingEntity findAimTarget(Entity owner, List<LivingEntity> candidates) {
        // Only players have a look direction to aim along; other owners get no aim target.
        if (!(owner instanceof Player player)) return null;

        Vec3 eyePos  = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0f);
        LivingEntity best    = null;
        // Starting bestDot at AIM_MIN_DOT means only targets within about 25.8 degrees of the look
        // direction (cos > 0.9) count; the one most directly in line wins.
        double      bestDot  = AIM_MIN_DOT;

        for (LivingEntity e : candidates) {
            Vec3 toTarget = e.getEyePosition().subtract(eyePos);
            // Skips targets whose eyes coincide with the player's, which would give a zero-length
            // vector that cannot be normalized.
            if (toTarget.lengthSqr() < 1e-4) continue;
            double dot = toTarget.normalize().dot(lookVec);
            if (dot > bestDot) {
                bestDot  = dot;
                best     = e;
            }
        }
        return best;
    }

    private DamageSource damageSourceFor(@Nullable Entity owner) {
        if (owner instanceof Player player) {
            return this.level().damageSources().playerAttack(player);
        }
        return this.level().damageSources().generic();
    }

    // --- Save data — nothing is stored -----------------------------------------

    @Override protected void readAdditionalSaveData(CompoundTag compound) {}
    /**
     * Nothing is saved, so a drone reloaded from disk has no owner and discards itself on its
     * first tick.
     */
    @Override protected void addAdditionalSaveData(CompoundTag compound) {}

}
