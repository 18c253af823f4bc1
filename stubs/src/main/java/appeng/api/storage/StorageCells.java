// Stand-in for AE2's StorageCells: the registered cell handlers; a drive, chest or tool asks them for the storage
// inside a cell item (the first handler that claims the item answers).
package appeng.api.storage;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new CopyOnWriteArrayList<>();

    private StorageCells() {
    }

    public static void addCellHandler(ICellHandler handler) {
        HANDLERS.add(handler);
    }

    /** The storage inside the cell item, or null when no handler claims it. */
    public static StorageCell getCellInventory(ItemStack stack, ISaveProvider host) {
        for (ICellHandler handler : HANDLERS) {
            if (handler.isCell(stack)) {
                return handler.getCellInventory(stack, host);
            }
        }
        return null;
    }
}
