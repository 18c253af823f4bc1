package ace.flight.block;

import ace.flight.item.NavigationProfileItem;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity with one navigation profile slot, shared with its menus. Subclasses hear of
 * changes to the slot through onProfileSlotMutated; a breaking block drops the held profile.
 */
public abstract class NavigationProfileHolderBlockEntity extends SmartBlockEntity {
    private static final String TAG_PROFILE_ITEM = "profileItem";

    private final SimpleContainer profileSlot = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return NavigationProfileItem.isNavigationProfile(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    };
    /**
     * While set, the slot listener does nothing. Internal writes use it to avoid syncing or
     * notifying subclasses.
     */
    private boolean quietSlotUpdate;

    protected NavigationProfileHolderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Any change made through the slot marks the block entity dirty, sends it to clients and
        // tells the subclass.
        profileSlot.addListener(container -> {
            if (quietSlotUpdate) return;
            setChanged();
            sendData();
            onProfileSlotMutated();
        });
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public SimpleContainer getProfileContainer() {
        return profileSlot;
    }

    public ItemStack getHeldItem() {
        return profileSlot.getItem(0);
    }

    /**
     * Tells menus and clients that the held stack changed in place (its data was rewritten)
     * without calling onProfileSlotMutated again.
     */
    public void invalidateProfileSlot() {
        quietSlotUpdate = true;
        // The finally block resets the flag even if a listener throws, so later changes are heard
        // again.
        try {
            profileSlot.setChanged();
        } finally {
            quietSlotUpdate = false;
        }
        // The slot's own listener was silenced, so only the block entity is marked dirty here.
        setChanged();
    }

    /**
     * Called after a player or automation changed the slot.
     */
    protected void onProfileSlotMutated() {
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * Releases what the block entity holds open; called whenever it is removed, by breaking or
     * unloading.
     */
    public void remove() {
    }

    @Override
    public void setRemoved() {
        // Drops the profile only when the block itself goes on the server; chunk unloads and the
        // client keep it.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            Containers.dropContents(level, worldPosition, profileSlot);
        }
        // Runs on every removal, before super.setRemoved.
        remove();
        super.setRemoved();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // saveOptional also writes an empty stack, so reading the tag clears a slot emptied since.
        tag.put(TAG_PROFILE_ITEM, getHeldItem().saveOptional(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Quiet, so loading or a client packet does not resend data or count as a player change.
        quietSlotUpdate = true;
        try {
            profileSlot.setItem(0, ItemStack.parseOptional(registries, tag.getCompound(TAG_PROFILE_ITEM)));
        } finally {
            quietSlotUpdate = false;
        }
    }
}
