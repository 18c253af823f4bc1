/*
 * Intercepts right-clicks made with the tool gun and, on the server only, routes each one by the
 * stored selection and the block entity that was hit. onRightClickBlock consumes the click on both
 * sides, then calls handle, which turns the selection read from the ItemStack back into a block
 * entity and dispatches to linkToComputer, linkToProxy or bindSeat. The selection and the pending
 * group are read and written through the ItemStack passed to each helper, so they stay with the
 * gun. Every outcome is shown to the player as a translated action-bar message keyed under PREFIX.
 */
package ace.flight.neoforge;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.AerodynamicTrailCreatorBlockEntity;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.weld.WeldedEngineLinks;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.redstone.RedstoneControllable;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Turns tool gun clicks on blocks into links. The first click selects a source (a flight control
 * computer, a creative computer, a redstone proxy or a mouse flight controller); later clicks link
 * or unlink what they hit to it:
 * <ul>
 * <li>computer: thrusters, sails, smart vector thrusters, flap bearings, swivel mounts and
 * controllers; an engine or flap on another welded body goes to the weld links;</li>
 * <li>redstone proxy: controllable blocks and swivel mounts; sneak-clicking smart vector thrusters
 * or trail creators gathers a group, clicking one of them then links the group;</li>
 * <li>mouse flight controller or creative computer: the clicked block becomes its seat.</li>
 * </ul>
 * Clicking the source again, or the gun used on a sail with nothing selected, resizes the sail.
 * The click never reaches the block itself.
 */
public final class FlightControlToolGunInteractionHandler {
    /**
     * Every message key is appended to this, so "selected" is looked up as PREFIX + "selected".
     */
    private static final String PREFIX = "tool_gun.create_flight_control.";

    private FlightControlToolGunInteractionHandler() {
    }

    public static void register() {
        // HIGH priority lets this listener cancel the event before normal-priority listeners and
        // the block's own use handling see it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, FlightControlToolGunInteractionHandler::onRightClickBlock);
    }

    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // Clicks with any other item pass through untouched.
        if (!(stack.getItem() instanceof FlightControlToolGunItem)) return;
        event.setCanceled(true);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so both sides treat
        // the click as used up.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        // Only the server changes links and selections; the client stops after cancelling.
        if (event.getLevel() instanceof ServerLevel level) {
            handle(level, event.getEntity(), stack, event.getPos(), event.getHitVec());
        }
    }

    private static void handle(ServerLevel level, Player player, ItemStack stack, BlockPos pos, BlockHitResult hit) {
        BlockEntity clicked = level.getBlockEntity(pos);
        // A stored selection counts only if it is in the current dimension and its position still
        // holds a source block entity; otherwise source is null, for example when the selected
        // computer has since been broken.
        BlockEntity source = FlightControlToolGunItem.getSelected(stack)
                .filter(selection -> selection.dimension().equals(level.dimension().location()))
                .map(selection -> level.getBlockEntity(selection.pos()))
                .filter(FlightControlToolGunInteractionHandler::isSource)
                .orElse(null);
        if (source == null) {
            // A stale selection is dropped first so it cannot come back on a later click.
            FlightControlToolGunItem.clearSelected(stack);
            if (isSource(clicked)) {
                FlightControlToolGunItem.select(stack, pos, level.dimension().location());
                message(player, "selected");
            } else if (level.getBlockState(pos).getBlock() instanceof IntegratedSailBlock sail) {
                // A sail is resized only when nothing valid is selected.
                sail.adjustGeometry(level, pos, player, hit);
            } else {
                message(player, "no_selection");
            }
            return;
        }
        // Clicking the selected block itself ends the selection.
        if (source.getBlockPos().equals(pos)) {
            FlightControlToolGunItem.clearSelected(stack);
            message(player, "cleared");
            return;
        }
        if (source instanceof FlightControlComputerBlockEntity computer) {
            // Another source is selected instead, except a controller, which the computer links.
            if (isSource(clicked) && !(clicked instanceof FlightControlComputerBlockEntity.WrenchContributor)) {
                FlightControlToolGunItem.select(stack, pos, level.dimension().location());
                message(player, "selected");
                return;
            }
            linkToComputer(level, player, stack, computer, clicked, pos);
        } else if (source instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            // A proxy links controllable blocks; any other source becomes the selection.
            if (isSource(clicked) && !(clicked instanceof RedstoneControllable)) {
                FlightControlToolGunItem.select(stack, pos, level.dimension().location());
                message(player, "selected");
                return;
            }
            linkToProxy(player, stack, proxy, clicked, pos);
        } else if (isSource(clicked)) {
            FlightControlToolGunItem.select(stack, pos, level.dimension().location());
            message(player, "selected");
        } else {
            // When resolve yields null, the click ends without any message.
            MouseFlightControllerBlockEntity terminal = MouseFlightControllerBlockEntity.resolve(source);
            if (terminal != null) bindSeat(player, terminal, pos);
        }
    }

    /**
     * True only for the four source block entity types; null is never a source.
     */
    private static boolean isSource(BlockEntity be) {
        return be instanceof FlightControlComputerBlockEntity
                || be instanceof CreativeFlightControlComputerBlockEntity
                || be instanceof FlightControlRedstoneProxyBlockEntity
                || be instanceof MouseFlightControllerBlockEntity;
    }

    /**
     * Sends an engine or flap that sits on a different body from the computer to the weld links,
     * and toggles everything else through computer.toggleLink, whose return value is used directly
     * as the message key.
     */
    private static void linkToComputer(ServerLevel level, Player player, ItemStack stack,
                                       FlightControlComputerBlockEntity computer, BlockEntity clicked, BlockPos pos) {
        boolean engine = WeldedEngineLinks.supported(clicked) || clicked instanceof IFCCFlapBearing;
        if (engine && !sameBody(level, computer, clicked)) {
            // An engine or flap on another body is a welded link.
            WeldedEngineLinks.tool(computer, pos, player, stack);
            return;
        }
        message(player, computer.toggleLink(pos));
    }

    /**
     * Two block entities are on the same body when neither is inside a sub-level or both share
     * one; && binds before ||, so the null check pairs a with b first.
     */
    private static boolean sameBody(ServerLevel level, BlockEntity first, BlockEntity second) {
        try {
            Object a = AttitudeTargetUtil.getContainingSubLevel(level, first.getBlockPos(), first);
            Object b = AttitudeTargetUtil.getContainingSubLevel(level, second.getBlockPos(), second);
            return a == null && b == null || AttitudeTargetUtil.sameSubLevel(a, b);
        } catch (Exception failed) {
            // If the lookup throws, the blocks are treated as one body, so the click falls back to
            // an ordinary toggle link.
            return true;
        }
    }

    private static void linkToProxy(Player player, ItemStack stack, FlightControlRedstoneProxyBlockEntity proxy,
                                    BlockEntity clicked, BlockPos pos) {
        // Swivel mounts toggle: linking is tried first, and an ALREADY_LINKED result turns the
        // click into an unlink.
        if (clicked instanceof IFCCSwivelMount) {
            FlightControlRedstoneProxyBlockEntity.SwivelMountLinkResult result = proxy.linkSwivelMountedThrusters(pos);
            if (result == FlightControlRedstoneProxyBlockEntity.SwivelMountLinkResult.ALREADY_LINKED) {
                message(player, proxy.unlinkBlock(pos) ? "unlinked" : "link_failed");
            } else {
                // Any other result becomes "swivel." plus its constant name, lowercased with
                // Locale.ROOT so the key does not change with the server's locale.
                message(player, "swivel." + result.name().toLowerCase(Locale.ROOT));
            }
            return;
        }
        boolean groupMember = clicked instanceof SmartVectorThrusterBlockEntity
                || clicked instanceof AerodynamicTrailCreatorBlockEntity;
        // Sneak-clicking toggles the position in the pending group; the message carries the group
        // size after the change.
        if (groupMember && player.isShiftKeyDown()) {
            boolean added = FlightControlToolGunItem.togglePendingGroupMember(stack, pos);
            player.displayClientMessage(Component.translatable(PREFIX + (added ? "group_added" : "group_removed"),
                    FlightControlToolGunItem.getPendingGroup(stack).size()), true);
            return;
        }
        List<BlockPos> group = FlightControlToolGunItem.getPendingGroup(stack);
        // A group needs at least two positions, and the click must land on one of them; the
        // clicked block's type decides whether the group is handled as vector thrusters or trail
        // creators.
        if (groupMember && group.size() >= 2 && group.contains(pos)) {
            boolean vector = clicked instanceof SmartVectorThrusterBlockEntity;
            boolean linked = vector ? proxy.hasVectorThrusterGroup(group) : proxy.hasAerodynamicTrailCreatorGroup(group);
            // A group already linked as a whole is unlinked, so the same click toggles it.
            boolean done = linked
                    ? (vector ? proxy.unlinkVectorThrusterGroup(group) : proxy.unlinkAerodynamicTrailCreatorGroup(group))
                    : (vector ? proxy.linkVectorThrusterGroup(group) : proxy.linkAerodynamicTrailCreatorGroup(group));
            // The pending group is emptied whether the link or unlink succeeded or not.
            FlightControlToolGunItem.setPendingGroup(stack, List.of());
            message(player, done ? (linked ? "unlinked" : "linked") : "link_failed");
            return;
        }
        if (!(clicked instanceof RedstoneControllable)) {
            message(player, "unsupported");
            return;
        }
        // An existing link is removed; the capacity check applies only before adding a new one.
        if (proxy.isLinked(pos)) {
            message(player, proxy.unlinkBlock(pos) ? "unlinked" : "link_failed");
        } else if (!proxy.canAddLinkedEntry()) {
            message(player, "proxy_full");
        } else {
            // The block's description id is stored with the link.
            String description = clicked.getBlockState().getBlock().getDescriptionId();
            message(player, proxy.linkBlock(pos, description) ? "linked" : "link_failed");
        }
    }

    private static void bindSeat(Player player, MouseFlightControllerBlockEntity controller, BlockPos seat) {
        // Clicking the bound seat again unbinds it; Objects.equals also covers a controller with
        // no seat bound yet.
        if (Objects.equals(controller.getLinkedMouseSeatPos(), seat)) {
            controller.setLinkedMouseSeat(null);
            message(player, "seat_unbound");
        } else {
            controller.setLinkedMouseSeat(seat);
            message(player, "seat_bound");
        }
    }

    private static void message(Player player, String key) {
        // The true flag shows the message in the action bar instead of the chat.
        player.displayClientMessage(Component.translatable(PREFIX + key), true);
    }
}
