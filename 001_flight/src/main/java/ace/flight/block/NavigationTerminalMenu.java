/*
 * Runs the terminal's container screen: a one-item profile slot at index 0, then the redstone
 * editor's ghost frequency slots from index 1, then the player's inventory slots that the editor
 * supplies. The server constructor backs slot 0 with the block entity's profile container. The
 * client constructor passes a null block entity and a new one-slot SimpleContainer. Only a
 * server-side player gives the editor a sender, and the editor's broadcast runs on every
 * broadcastChanges. Slot clicks from index 1 are offered to the editor before vanilla handling,
 * and shift-clicks only move profiles between slot 0 and the player's slots.
 */
package ace.flight.block;

import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.network.SyncNavigationRedstoneEditorPayload;
import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of the navigation terminal: its profile slot, the redstone rules editor's ghost frequency
 * slots and the player's inventory. The server's editor sends its snapshots to the player; the
 * client's mirrors them.
 */
public class NavigationTerminalMenu extends AbstractContainerMenu {
    /**
     * Slot 0 is the profile slot because it is added first; the ghost slots are added next, so the
     * editor's slot n is menu slot n + 1.
     */
    public static final int PROFILE_SLOT = 0;
    public static final int FIRST_GHOST_SLOT = 1;

    /**
     * Null in the client-side menu, which is built without a block entity.
     */
    @Nullable
    private final NavigationTerminalBlockEntity blockEntity;
    private final NavigationRedstoneEditor editor;

    public NavigationTerminalMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null, new SimpleContainer(1));
    }

    public NavigationTerminalMenu(int containerId, Inventory playerInventory, NavigationTerminalBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, blockEntity.getProfileContainer());
    }

    private NavigationTerminalMenu(int containerId, Inventory playerInventory,
                                   @Nullable NavigationTerminalBlockEntity blockEntity, Container profile) {
        super(PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        this.editor = new NavigationRedstoneEditor(blockEntity);
        // Only the server editor gets a sender, so a client editor has no way to send snapshots.
        if (playerInventory.player instanceof ServerPlayer player) {
            // Each snapshot goes only to the player who opened this menu, tagged with this menu's
            // container id.
            editor.sender(snapshot -> PacketDistributor.sendToPlayer(player, new SyncNavigationRedstoneEditorPayload(containerId, snapshot)));
        }
        // The profile slot accepts only navigation profiles, one item at a time; 28, 300 is its
        // screen position.
        addSlot(new Slot(profile, 0, 28, 300) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return NavigationProfileItem.isNavigationProfile(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // The editor's slots are added after the profile slot, so their menu indexes start at
        // FIRST_GHOST_SLOT.
        editor.slots(playerInventory).forEach(this::addSlot);
    }

    /** The terminal this menu was opened on; null on the client. */
    @Nullable
    public NavigationTerminalBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public NavigationRedstoneEditor getEditor() {
        return editor;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs after the vanilla slot sync, each time the menu broadcasts.
        editor.broadcast();
    }

    /** A frequency slot takes the carried stack's frequency (the stack stays carried); other slots click as usual. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Player-inventory slots also reach editor.click, with indexes of GHOST_SLOTS or more;
        // when it returns false the vanilla click runs. Slot ids below 1, such as clicks outside
        // the window, skip the editor.
        if (slotId >= FIRST_GHOST_SLOT && editor.click(slotId - FIRST_GHOST_SLOT, button, clickType, getCarried())) return;
        super.clicked(slotId, button, clickType, player);
    }

    /** Shift-click moves a profile between the profile slot and the player's inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Ghost slots never take part in shift-clicks, and an empty slot moves nothing.
        if (!slot.hasItem() || NavigationRedstoneEditor.ghost(slot)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Player slots follow the profile slot and the GHOST_SLOTS ghost slots.
        int firstPlayerSlot = FIRST_GHOST_SLOT + NavigationRedstoneEditor.GHOST_SLOTS;
        if (index == PROFILE_SLOT) {
            // With reverse set, the profile is placed starting from the last player slot.
            if (!moveItemStackTo(stack, firstPlayerSlot, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!NavigationProfileItem.isNavigationProfile(stack) || !moveItemStackTo(stack, PROFILE_SLOT, PROFILE_SLOT + 1, false)) {
            // A non-profile item, or a profile with nowhere to go, moves nothing; EMPTY stops
            // vanilla's repeat shift-click loop.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the copy of the stack from before the move tells vanilla that something was
        // moved.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu has no block entity, so it never closes itself.
        if (blockEntity == null) return true;
        BlockPos pos = blockEntity.getBlockPos();
        // 64.0 is 8 blocks squared, measured from the block's centre.
        return !blockEntity.isRemoved() && player.level().getBlockEntity(pos) == blockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
