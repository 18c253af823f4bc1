// Stand-in for Minecraft's LivingEntity: an entity with health and items in its hands.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import java.util.HashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    /** Ticks left of the window after a hit in which a later hit lands only by its excess over the last one. */
    public int invulnerableTime;
    protected float lastHurt;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    /** Body and head yaw, now and at the last tick (the stand-in does not turn bodies: they stay 0). */
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(Level level) {
        super(level);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the damage from its health (on the server); at 0 the entity dies unless a LivingDeathEvent listener cancels it.
     *  A hit opens a 20-tick window; in its first 10 ticks a hit lands only by what it exceeds the last one. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isDeadOrDying()) {
            return false;
        }
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            setHealth(getHealth() - (amount - lastHurt));
        } else {
            invulnerableTime = 20;
            setHealth(getHealth() - amount);
        }
        lastHurt = amount;
        if (isDeadOrDying() && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            die(source);
        }
        return true;
    }

    /** A dead mob leaves the level; a dead player stays, dead, until it respawns. */
    protected void die(DamageSource source) {
        // Removed at once here; Minecraft leaves a dead mob dying for 20 ticks first.
        discard();
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    /** Pushes the entity away from the direction (x, z) with the strength. */
    public void knockback(double strength, double x, double z) {
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        // The lift applies even in mid-air here; Minecraft adds it only on the ground.
        setDeltaMovement(new Vec3(motion.x / 2 - push.x, Math.min(0.4, motion.y / 2 + strength), motion.z / 2 - push.z));
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        effects.values().removeIf(effect -> !effect.tick());
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public boolean isBaby() {
        return false;
    }

    /** How far through an arm swing the entity is (0: not swinging; the stand-in swings no arms). */
    public float getAttackAnim(float partialTick) {
        return 0;
    }

    public float getScale() {
        return 1;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        // Fixed at 20 here; Minecraft reads the max-health attribute.
        return 20;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }
}
