// Stand-in for Minecraft's Entity: a thing in a level with a position, rotation and tick count.
package net.minecraft.world.entity;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean removed;
    private Entity vehicle;
    public int tickCount;
    /** The yaw at the last tick. */
    public float yRotO;
    /** The pitch at the last tick (the stand-in turns entities only between ticks, so it follows xRot). */
    public float xRotO;
    private final EntityType<?> type;
    protected final SynchedEntityData entityData;
    public boolean noPhysics;
    private boolean noGravity;
    private Vec3 deltaMovement = Vec3.ZERO;
    /** NeoForge's data attachments of this entity, by type. */
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected Entity(Level level) {
        this(null, level);
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    /** The entity's width and height: its type's, or a player's when it has no type. */
    public float getBbWidth() {
        return type == null ? 0.6f : type.getWidth();
    }

    public float getBbHeight() {
        return type == null ? 1.8f : type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    /** Damage from a source; a plain entity takes none. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactAt(Player player, Vec3 hitPos, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> t.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** The client's copy of an entity takes the id the server gave it. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Vec3 position() {
        return position;
    }

    /** The position drawn at a partial tick; the stand-in keeps no previous position, so it is the position. */
    public Vec3 getPosition(float partialTick) {
        return position;
    }

    /** What the entity rides (a seat, a boat), or null. */
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        // Only the field is set here; the game also checks the mount is allowed and adds the
        // entity to the vehicle's passengers.
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() {
        vehicle = null;
    }

    public boolean isPassenger() {
        return getVehicle() != null;
    }

    public boolean shouldRiderSit() {
        return true;
    }

    /** Crouching: a sneaking player's pose. */
    public boolean isCrouching() {
        return isShiftKeyDown();
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public float getEyeHeight() {
        // Every entity gets a standing player's 1.62 here; the game takes eye height from the
        // entity's dimensions and pose.
        return 1.62f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        // Ignores partialTick here, unlike the game, which blends the last and current position by
        // it.
        return getEyePosition();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0f);
    }

    public Vec3 getViewVector(float partialTick) {
        // Ignores partialTick here; the game blends the last and current rotation by it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    /** The first block the entity's look meets within the distance, or a miss. */
    public HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTicks);
        Vec3 look = getViewVector(partialTicks);
        // Steps 0.01 at a time and counts any non-air block as a full cube, so the hit point lies
        // up to 0.01 past the face and an edge or corner crossing leaves the face UP; the game
        // casts against each block's outline shape for the exact point and face.
        for (double d = 0; d <= hitDistance; d += 0.01) {
            Vec3 at = eye.add(look.x * d, look.y * d, look.z * d);
            BlockPos pos = BlockPos.containing(at);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && (hitFluids || state.getFluidState().isEmpty())) {
                Vec3 before = eye.add(look.x * (d - 0.01), look.y * (d - 0.01), look.z * (d - 0.01));
                BlockPos prev = BlockPos.containing(before);
                Direction face = Direction.UP;
                for (Direction dir : Direction.values()) {
                    if (pos.relative(dir).equals(prev)) {
                        face = dir;
                    }
                }
                return new BlockHitResult(at, face, pos, false);
            }
        }
        Vec3 end = eye.add(look.scale(hitDistance));
        return BlockHitResult.miss(end, Direction.getNearest(look), BlockPos.containing(end));
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /** The axis direction the entity looks along most closely (used for facing placement). */
    public Direction getNearestViewDirection() {
        return Direction.getNearest(getLookAngle());
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    public double distanceToSqr(Vec3 v) {
        return position.distanceToSqr(v);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new Vec3(x, y, z));
    }

    public double distanceToSqr(Entity e) {
        return position.distanceToSqr(e.position);
    }

    public float distanceTo(Entity e) {
        return (float) Math.sqrt(distanceToSqr(e));
    }

    public void tick() {
        tickCount++;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only marks it removed here; the game also takes it out of its level.
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public Component getName() {
        // The class name here; the game uses the custom name if set, else the type's name.
        return Component.literal(getClass().getSimpleName());
    }

    public Component getDisplayName() {
        return getName();
    }

    @Override
    public void sendSystemMessage(Component message) {
    }
}
