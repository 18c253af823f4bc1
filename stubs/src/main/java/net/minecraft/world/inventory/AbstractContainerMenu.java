// Stand-in for Minecraft's AbstractContainerMenu: the slots a player sees in an open container.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The menu's data slots, kept in step with the client's menu. */
    public final java.util.List<DataSlot> dataSlots = new java.util.ArrayList<>();

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** The client's menu takes a data value the server sent. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** A button of the menu's screen was clicked (the client sends its id); true when the menu acted on it. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Whether the player is still at the block the menu was opened on (within 8 blocks). */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    /**
     * Moves the stack into the slots from start to end (backwards when reverse): first onto stacks of the same item,
     * then into empty slots that accept it. The stack is shrunk by what moved; true when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && stack.isStackable() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int room = Math.min(slot.getMaxStackSize(stack), stack.getMaxStackSize()) - here.getCount();
                    if (room > 0) {
                        int count = Math.min(room, stack.getCount());
                        stack.shrink(count);
                        slot.set(here.copyWithCount(here.getCount() + count));
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    int count = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    if (count > 0) {
                        slot.setByPlayer(stack.split(count));
                        moved = true;
                    }
                }
            }
        }
        return moved;
    }

    private ItemStack carried = ItemStack.EMPTY;

    /** The stack on the player's cursor while the menu is open. */
    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * A slot clicked with the mouse: a PICKUP click takes the slot's stack onto an empty cursor, or puts the carried
     * stack down (onto the same item as far as it fits, else swapping the two). Other kinds of click do nothing here.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The button is ignored here, so a right click acts as a left one; Minecraft takes half or
        // places one.
        if (slotId < 0 || slotId >= slots.size() || clickType != ClickType.PICKUP) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (!here.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(here.getCount());
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (here.isEmpty()) {
                slot.setByPlayer(carried.split(Math.min(slot.getMaxStackSize(carried), carried.getCount())));
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                int count = Math.min(slot.getMaxStackSize(carried) - here.getCount(), carried.getCount());
                if (count > 0) {
                    carried.shrink(count);
                    slot.set(here.copyWithCount(here.getCount() + count));
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.setByPlayer(carried);
                carried = here;
            }
        }
    }

    /**
     * Sends nothing here; Minecraft pushes changed slots and data to the client.
     */
    public void broadcastChanges() {
    }

    /**
     * The carried stack is kept here; Minecraft gives it back to the player or drops it.
     */
    public void removed(Player player) {
    }
}
