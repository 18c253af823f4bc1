/*
 * Gives the navigation profile builder's screen its slots and status values. The profile slot is
 * index 0, the two probe slots are 1 and 2, then come 27 main inventory slots and 9 hotbar slots.
 * Client and server build them in the same order, so slot indices agree. On the server the three
 * builder slots use the block entity's own containers; on the client they use empty
 * SimpleContainers of matching size, which the sync fills. Sixteen data slots carry eight ints,
 * two slots each, read live from the block entity on the server and from clientData on the client.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.item.NavigationProfileItem;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of the navigation profile builder: the profile slot, the two AFN probe slots (one item
 * each) and the player's inventory, plus the builder's config and probe revisions and the probe's
 * status for the editor. AFN channel captures name this menu by its container id.
 */
public class NavigationProfileBuilderMenu extends AbstractContainerMenu {
    public static final int PROFILE_SLOT = 0;
    public static final int FIRST_PROBE_SLOT = 1;
    /**
     * Number of builder slots before the player inventory begins; quickMoveStack uses it to tell
     * the two groups apart.
     */
    private static final int BUILDER_SLOTS = 3;
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_PROBE_REVISION = 8;
    private static final int DATA_PROBE_STATUS = 10;
    /**
     * The config revision is a long, so it takes two int values, a low half and a high half, four
     * slots in all.
     */
    private static final int DATA_CONFIG_REVISION_LOW = 12;
    private static final int DATA_CONFIG_REVISION_HIGH = 14;
    private static final int DATA_COUNT = 16;

    @Nullable
    private final NavigationProfileBuilderBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];

    public NavigationProfileBuilderMenu(int containerId, Inventory playerInventory) {
        // Client-side construction: throwaway containers of one and two slots stand in for the
        // builder's own, so the slot layout matches the server's.
        this(containerId, playerInventory, null, new SimpleContainer(1), new SimpleContainer(2));
    }

    public NavigationProfileBuilderMenu(int containerId, Inventory playerInventory, NavigationProfileBuilderBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, blockEntity.getProfileContainer(), blockEntity.getAfnProbeItems());
    }

    private NavigationProfileBuilderMenu(int containerId, Inventory playerInventory,
                                         @Nullable NavigationProfileBuilderBlockEntity blockEntity,
                                         Container profile, Container probes) {
        super(PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        // Only navigation profiles may enter the profile slot, one at a time.
        addSlot(new Slot(profile, 0, 80, 20) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return NavigationProfileItem.isNavigationProfile(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        for (int i = 0; i < 2; i++) {
            // Probe slots accept any item but hold one each; the two sit 72 pixels apart.
            addSlot(new Slot(probes, i, 44 + i * 72, 50) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the three main rows; the hotbar's indices
                // 0 to 8 follow below at y 142.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new BuilderDataSlot(i));
        }
    }

    /**
     * The builder this menu was opened on; null on the client.
     */
    @Nullable
    public NavigationProfileBuilderBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public long getConfigRevision() {
        // The low half is masked to 32 unsigned bits before the join, so a low half such as
        // 0xFFFFFFFF does not sign-extend over the high half. Low 5 and high 1 give 0x100000005.
        return (intValue(DATA_CONFIG_REVISION_LOW) & 0xFFFFFFFFL) | ((long) intValue(DATA_CONFIG_REVISION_HIGH) << 32);
    }

    public int getAfnProbeRevision() {
        return intValue(DATA_PROBE_REVISION);
    }

    public AfnVariableReceiveStatus getAfnProbeStatus() {
        AfnVariableReceiveStatus[] values = AfnVariableReceiveStatus.values();
        int ordinal = intValue(DATA_PROBE_STATUS);
        // An ordinal outside the enum falls back to WAITING_FOR_PAYLOAD.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD;
    }

    /**
     * Shift-click moves between the builder's slots and the player's inventory; profiles go to the
     * profile slot, anything else to a free probe slot, one item at a time.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Items from a builder slot go to the player slots, searched from the end, so the hotbar
        // fills first.
        if (index < BUILDER_SLOTS) {
            if (!moveItemStackTo(stack, BUILDER_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (NavigationProfileItem.isNavigationProfile(stack)) {
            // Profiles may only target the profile slot; if it is occupied nothing moves and EMPTY
            // is returned.
            if (!moveItemStackTo(stack, PROFILE_SLOT, PROFILE_SLOT + 1, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, FIRST_PROBE_SLOT, BUILDER_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack leaves the slot empty, while a partial move only marks the slot
        // changed. The returned copy is the stack as it was before the move.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // On the server the block at the position must still be the same builder instance, so a
        // replaced builder closes the menu. The client has only the type check and the 8-block
        // distance check from the block centre.
        return player.level().getBlockEntity(pos) instanceof NavigationProfileBuilderBlockEntity builder
                && (blockEntity == null || builder == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        int base = index - (index & 1);
        BlockPos pos = blockEntity.getBlockPos();
        // Read on every call, though only the two revision pairs use it.
        long revision = blockEntity.getConfigRevision();
        int raw = switch (base) {
            case DATA_READY -> 1;
            case DATA_X -> pos.getX();
            case DATA_Y -> pos.getY();
            case DATA_Z -> pos.getZ();
            case DATA_PROBE_REVISION -> blockEntity.getAfnProbeRevision();
            // The status travels as its enum ordinal and is mapped back in getAfnProbeStatus.
            case DATA_PROBE_STATUS -> blockEntity.getAfnProbeSample().status().ordinal();
            case DATA_CONFIG_REVISION_LOW -> (int) revision;
            // The unsigned shift keeps the top 32 bits of the revision as the high value.
            case DATA_CONFIG_REVISION_HIGH -> (int) (revision >>> 32);
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(raw, index - base);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private final class BuilderDataSlot extends DataSlot {
        private final int index;

        BuilderDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            clientData[index] = value;
        }
    }
}
