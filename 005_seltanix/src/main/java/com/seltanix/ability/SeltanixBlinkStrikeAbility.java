package com.seltanix.ability;

import com.seltanix.item.ResistorNodeItem;
import com.seltanix.network.MarkedEntityPayload;
import com.seltanix.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * BLINK STRIKE — a two-stage melee ability.
 *
 * <ul>
 *   <li><b>Stage 1 — mark.</b> Activate while looking at a living entity within 32
 *       blocks to mark it. Marking costs no energy.</li>
 *   <li><b>Stage 2 — strike.</b> With the mark held, activate again to pay the cost and
 *       teleport 1 block short of the target along the player's facing, staying there
 *       for {@link #ORBIT_TICKS} ticks. Holding shift cancels and clears the mark.</li>
 * </ul>
 * A player target carrying a resistor node of equal or higher tier resists the ability.
 */
public class SeltanixBlinkStrikeAbility implements Ability {
    public static final double BASE_MARK_RANGE = 32.0;
    public static final double ORBIT_DISTANCE = 1.0;
    /**
     * How long the player is held beside the target after each strike, in ticks (20 = 1s).
     */
    public static final int ORBIT_TICKS = 20;
    /**
     * Cooldown started by each strike before a new mark may be engaged.
     */
    public static final long COOLDOWN_TICKS = 1_200L;
    private static final long BASE_COST = 6_000L;
    /**
     * Punch knockback at power tier 0 or below; each tier above adds one.
     */
    private static final double PUNCH_BASE = 2.0;

    /**
     * Teleports granted per mark: 1 without a power upgrade, 2 at tier 0, one more per tier.
     */
    public static int teleportsFor(int powerTier) {
        // A power tier of -1 gives 1 teleport, 0 gives 2 and 2 gives 4. Tiers below -1 are clamped
        // to -1.
        return 2 + Math.max(-1, powerTier);
    }

    /**
     * Punch knockback for the given power tier.
     */
    public static double punchKnockbackFor(int powerTier) {
        // Negative tiers are clamped, so the knockback is 2.0 without a power upgrade and 4.0 at
        // tier 2.
        return PUNCH_BASE + Math.max(0, powerTier);
    }

    @Override
    public long baseActivationCost() {
        return BASE_COST;
    }

    @Override
    public void tick(Player player, AbilityContext context) {
        // The state lives on the player and not in this shared instance.
        BlinkStrikePlayerState state = player.getData(ModAttachments.BLINK_STRIKE_STATE.get());
        if (state.markedEntity == null) {
            return;
        }

        // Drop the lock if the target is gone, dead or out of range.
        Entity marked = findByUuid(player.level(), state.markedEntity);
        // Runs every tick, so a mark that goes stale is dropped even without activation.
        if (marked == null || !marked.isAlive() || marked.distanceTo(player) > BASE_MARK_RANGE) {
            clearLock(player, state);
            return;
        }

        // While engaged, follow the target every tick.
        if (state.lockedTicks > 0) {
            state.lockedTicks--;
            // The player is re-teleported each tick so that they stay beside a moving target for
            // the whole hold.
            teleportBeside(player, marked);
        } else if (state.teleportsRemaining <= 0) {
            // All teleports are spent and the hold has ended: drop the mark.
            clearLock(player, state);
        }
        // Otherwise the mark holds until the next activation.
    }

    @Override
    public void onActivate(Player player, AbilityContext context, boolean shiftHeld) {
        // Marking and teleporting happen on the server only, since the UUID lookup works only on a
        // ServerLevel.
        if (player.level().isClientSide) {
            return;
        }
        BlinkStrikePlayerState state = player.getData(ModAttachments.BLINK_STRIKE_STATE.get());

        // Shift-click always cancels the ability and clears the mark.
        if (shiftHeld) {
            clearLock(player, state);
            return;
        }

        // Ignore activations while the player is still held beside the target.
        if (state.lockedTicks > 0) {
            return;
        }

        long now = player.level().getGameTime();
        // A mark with teleports remaining keeps going regardless of the cooldown.
        boolean volleyInProgress = state.markedEntity != null && state.teleportsRemaining > 0;
        if (!volleyInProgress && now < state.readyTick) {
            // Rounds up to whole seconds. For example, 21 ticks left shows as 2.
            long leftSec = (state.readyTick - now + 19) / 20;
            player.displayClientMessage(Component.translatable("seltanix.tooltip.blink_cooldown", leftSec), true);
            return;
        }

        // Resolve the marked entity (re-validate in case it moved out of range).
        Entity marked = state.markedEntity == null ? null : findByUuid(player.level(), state.markedEntity);
        // Any failure clears the mark, so the code then falls through to acquiring a new one in
        // the same activation.
        if (marked == null || !marked.isAlive() || marked.distanceTo(player) > BASE_MARK_RANGE) {
            clearLock(player, state);
            marked = null;
        }

        // STAGE 1 — no lock yet: acquire one on the entity in front of us.
        if (marked == null) {
            Entity target = raycastEntity(player, BASE_MARK_RANGE);
            if (target == null) {
                return; // no living entity in sight
            }
            // Resistance is checked before any energy is spent.
            if (resistedByResistor(target, context.powerTier())) {
                return; // resisted outright — no energy spent
            }
            // Mark the target. No energy, teleport or cooldown on lock-on.
            state.markedEntity = target.getUUID();
            state.teleportsRemaining = teleportsFor(context.powerTier());
            sendLockUpdate(player, target.getId());
            return;
        }

        // STAGE 2 — already marked: a resistor on the target clears the mark.
        if (resistedByResistor(marked, context.powerTier())) {
            clearLock(player, state);
            return;
        }
        // Pay one activation cost, then teleport and start the hold beside the target.
        if (!context.tryActivate(this)) {
            return; // not enough energy
        }
        teleportBeside(player, marked);
        state.lockedTicks = ORBIT_TICKS;
        state.teleportsRemaining--;
        state.punchKnockback = punchKnockbackFor(context.powerTier());
        // Each strike restarts the cooldown.
        state.readyTick = now + COOLDOWN_TICKS;
    }

    // Moves the player ORBIT_DISTANCE blocks short of the target along the
    // player's horizontal facing, keeping the player's rotation.
    private static void teleportBeside(Player player, Entity target) {
        Vec3 targetPos = target.position();
        double rad = Math.toRadians(player.getYRot());
        // This gives the horizontal unit vector for Minecraft yaw, where yaw 0 faces +Z.
        Vec3 forward = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        // Only a ServerPlayer is moved. On a client-side player this method does nothing.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.teleport(
                    targetPos.x - forward.x * ORBIT_DISTANCE,
                    targetPos.y,
                    targetPos.z - forward.z * ORBIT_DISTANCE,
                    player.getYRot(),
                    player.getXRot());
        }
    }

    /**
     * Cancels any engagement and clears the mark. Cooldown is NOT reset here — it's
     * stamped on each strike in onActivate.
     */
    public static void clearLock(Player player, BlinkStrikePlayerState state) {
        state.markedEntity = null;
        state.lockedTicks = 0;
        state.teleportsRemaining = 0;
        // -1 tells the client that there is no marked entity.
        sendLockUpdate(player, -1);
    }

    // Ends only the current hold. The mark, remaining teleports and cooldown persist.
    public static void disengageOrbit(BlinkStrikePlayerState state) {
        state.lockedTicks = 0;
    }

    /**
     * A player target carrying a resistor node resists unless the power tier
     * exceeds the resistor's tier. Non-players never resist.
     */
    private static boolean resistedByResistor(Entity target, int powerTier) {
        if (target instanceof ServerPlayer targetPlayer) {
            int resistorTier = ResistorNodeItem.findTier(targetPlayer);
            // A tier of -1 means the target carries no resistor. A resistor tier equal to the
            // power tier still resists.
            return resistorTier != -1 && powerTier <= resistorTier;
        }
        return false;
    }

    /** Push the current lock state to the player's client for the HUD indicator. */
    public static void sendLockUpdate(Player player, int entityId) {
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer,
                    new MarkedEntityPayload(entityId));
        }
    }

    private static Entity findByUuid(Level level, UUID id) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getEntity(id);
        }
        return null;
    }

    // Finds the first living entity along the player's look ray within maxDistance.
    private static Entity raycastEntity(Player player, double maxDistance) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(maxDistance));
        // The search box covers the whole ray path, padded by one block, so that entities near the
        // line are included.
        AABB searchBox = player.getBoundingBox().expandTowards(look.scale(maxDistance)).inflate(1.0, 1.0, 1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player,
                eye,
                end,
                searchBox,
                e -> e instanceof LivingEntity && e.isAlive() && e != player && !e.isSpectator(),
                maxDistance * maxDistance);
        return hit != null ? hit.getEntity() : null;
    }

    @Override
    public List<Component> extraTooltipLines(
            AbilitySlotResolver.ExpansionStats stats) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(
                "seltanix.tooltip.blink_slot_1", teleportsFor(stats.powerTier())));
        lines.add(Component.translatable(
                "seltanix.tooltip.blink_slot_2",
                String.format("%.1f", punchKnockbackFor(stats.powerTier()))));
        lines.add(Component.translatable("seltanix.tooltip.blink_slot_3"));
        return lines;
    }
}
