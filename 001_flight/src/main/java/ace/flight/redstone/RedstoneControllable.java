package ace.flight.redstone;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity that redstone proxies can drive. A proxy is known by its id and by its world
 * position; the overloads without an id are the older form and behave as if the id were null, in
 * which case a proxy is matched by position alone. Slots are 1-based; 0 means "no slot".
 */
public interface RedstoneControllable {
    List<RedstoneAction> getRedstoneActions();

    /**
     * The action's own translation; targetIndex is the 1-based entry number on the proxy, for
     * targets that name their actions per entry.
     */
    default Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        // The first action with a matching id wins. A null actionId matches none and shows as "?".
        for (RedstoneAction action : getRedstoneActions()) {
            if (action.id().equals(actionId)) return Component.translatable(action.translationKey());
        }
        return Component.literal(actionId == null ? "?" : actionId);
    }

    void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace);

    default void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // A null id makes the implementation match the proxy by position alone.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    /**
     * linked true takes (or refreshes) a slot for the proxy with its 1-based entry index; false
     * releases the proxy's slot and its claims.
     */
    void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos);

    default void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    /**
     * Whether this proxy already holds a slot or a free slot is left.
     */
    boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos);

    int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos);

    @Nullable
    UUID getLinkedProxyId(int slot);

    void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions);

    default void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    /**
     * Every action claimed by any linked proxy.
     */
    Set<String> getProxyClaimedActions();

    /**
     * The actions claimed by every linked proxy except the given one.
     */
    Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos);

    default Set<String> getProxyClaimedActionsExcluding(BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(null, proxyPos);
    }

    /**
     * Slot bookkeeping shared by the controllable block entities: which proxies hold which slot,
     * their entry index on the proxy and the actions each claims. Claims are sent to clients with
     * the block entity so the proxy editor can grey out actions other proxies hold.
     */
    final class ProxyLinks {
        /**
         * Parallel arrays indexed by slot minus one. An unlinked slot always holds a null id, a
         * null position, index 0 and no claims, as clearSlot leaves it.
         */
        private final UUID[] ids;
        private final BlockPos[] positions;
        private final int[] linkIndices;
        private final boolean[] linked;
        private final Set<String>[] claims;

        @SuppressWarnings("unchecked")
        public ProxyLinks(int slots) {
            ids = new UUID[slots];
            positions = new BlockPos[slots];
            linkIndices = new int[slots];
            linked = new boolean[slots];
            claims = new Set[slots];
            // Starting with empty sets means claimed() and claimedExcluding() never add a null
            // set.
            for (int i = 0; i < slots; i++) claims[i] = Set.of();
        }

        public int size() {
            return linked.length;
        }

        /**
         * With both ids known they decide; otherwise the position does.
         */
        private boolean matches(int index, @Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
            if (!linked[index]) return false;
            // When both ids are known the id decides even if the positions differ, so a moved
            // proxy keeps its slot. If either id is missing the position decides, and a null
            // position matches nothing.
            if (proxyId != null && ids[index] != null) return proxyId.equals(ids[index]);
            return proxyPos != null && proxyPos.equals(positions[index]);
        }

        private int indexOf(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
            for (int i = 0; i < linked.length; i++) {
                if (matches(i, proxyId, proxyPos)) return i;
            }
            return -1;
        }

        private int freeIndex() {
            for (int i = 0; i < linked.length; i++) {
                if (!linked[i]) return i;
            }
            return -1;
        }

        public boolean accepts(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
            // True for a proxy that already holds a slot even when every slot is taken, so a
            // relink is always accepted.
            return indexOf(proxyId, proxyPos) >= 0 || freeIndex() >= 0;
        }

        public int slotOf(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
            // A miss gives -1 + 1 = 0, the "no slot" value.
            return indexOf(proxyId, proxyPos) + 1;
        }

        public boolean isLinked(int slot) {
            // Slot 0 and out-of-range slots report as unlinked rather than throwing.
            return slot >= 1 && slot <= linked.length && linked[slot - 1];
        }

        public int linkIndex(int slot) {
            return isLinked(slot) ? linkIndices[slot - 1] : 0;
        }

        @Nullable
        public UUID proxyId(int slot) {
            return isLinked(slot) ? ids[slot - 1] : null;
        }

        /**
         * Returns true when anything changed. A link with no free slot is refused and returns
         * false.
         */
        public boolean notify(boolean link, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
            int index = indexOf(proxyId, proxyPos);
            if (!link) {
                if (index < 0) return false;
                clearSlot(index);
                return true;
            }
            // An existing match is refreshed in place. Otherwise the lowest free slot is taken.
            if (index < 0) index = freeIndex();
            if (index < 0) return false;
            // A null argument keeps the stored value, which for a newly taken slot is null after
            // clearSlot.
            BlockPos position = proxyPos == null ? positions[index] : proxyPos.immutable();
            UUID id = proxyId == null ? ids[index] : proxyId;
            // Computed before the writes below. Claims are left untouched on a refresh, so a
            // relink does not drop them.
            boolean changed = !linked[index] || linkIndices[index] != linkIndex
                    || !Objects.equals(ids[index], id) || !Objects.equals(positions[index], position);
            linked[index] = true;
            linkIndices[index] = linkIndex;
            ids[index] = id;
            positions[index] = position;
            return changed;
        }

        private void clearSlot(int index) {
            linked[index] = false;
            linkIndices[index] = 0;
            ids[index] = null;
            positions[index] = null;
            claims[index] = Set.of();
        }

        public boolean updateClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimed) {
            int index = indexOf(proxyId, proxyPos);
            if (index < 0) return false;
            // Copying stops later changes to the caller's set from leaking in, and a null set
            // clears the claims. Set.copyOf throws on a null element.
            Set<String> next = claimed == null ? Set.of() : Set.copyOf(claimed);
            // An unchanged claim set returns false, so callers can skip a resync.
            if (next.equals(claims[index])) return false;
            claims[index] = next;
            return true;
        }

        public Set<String> claimed() {
            // Insertion order keeps slot order first, then each slot's claim order.
            Set<String> all = new LinkedHashSet<>();
            for (int i = 0; i < linked.length; i++) {
                if (linked[i]) all.addAll(claims[i]);
            }
            return all;
        }

        public Set<String> claimedExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
            Set<String> all = new HashSet<>();
            for (int i = 0; i < linked.length; i++) {
                // If the given proxy matches no slot, the claims of every linked proxy are
                // returned.
                if (linked[i] && !matches(i, proxyId, proxyPos)) all.addAll(claims[i]);
            }
            return all;
        }

        /**
         * Positions are stored relative to the owner, so a moved or copied structure keeps them.
         */
        public void write(CompoundTag tag, String key, BlockPos owner) {
            ListTag list = new ListTag();
            for (int i = 0; i < linked.length; i++) {
                CompoundTag slot = new CompoundTag();
                // Every slot is written, unlinked ones included, so a list position equals its
                // slot index; read depends on this.
                slot.putBoolean("linked", linked[i]);
                if (linked[i]) {
                    slot.putInt("index", linkIndices[i]);
                    if (ids[i] != null) slot.putUUID("id", ids[i]);
                    // For example, a proxy at (10, 64, 5) with the owner at (8, 64, 5) stores the
                    // packed offset (2, 0, 0).
                    if (positions[i] != null) slot.putLong("offset", positions[i].subtract(owner).asLong());
                    ListTag claimList = new ListTag();
                    for (String claim : claims[i]) claimList.add(StringTag.valueOf(claim));
                    slot.put("claims", claimList);
                }
                list.add(slot);
            }
            tag.put(key, list);
        }

        public void read(CompoundTag tag, String key, BlockPos owner) {
            // Clearing first means slots absent from the tag come back unlinked, not stale.
            for (int i = 0; i < linked.length; i++) clearSlot(i);
            ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
            // Entries beyond the slot count are dropped, and a shorter list leaves the remaining
            // slots unlinked.
            for (int i = 0; i < Math.min(list.size(), linked.length); i++) {
                CompoundTag slot = list.getCompound(i);
                if (!slot.getBoolean("linked")) continue;
                linked[i] = true;
                linkIndices[i] = slot.getInt("index");
                ids[i] = slot.hasUUID("id") ? slot.getUUID("id") : null;
                positions[i] = slot.contains("offset") ? owner.offset(BlockPos.of(slot.getLong("offset"))) : null;
                Set<String> read = new LinkedHashSet<>();
                ListTag claimList = slot.getList("claims", Tag.TAG_STRING);
                for (int c = 0; c < claimList.size(); c++) read.add(claimList.getString(c));
                // Duplicate claims collapse here, and the stored set is immutable.
                claims[i] = Set.copyOf(read);
            }
        }

        @Override
        public String toString() {
            // Shows only the entry indices, not ids, positions or claims.
            return "ProxyLinks" + Arrays.toString(linkIndices);
        }
    }
}
