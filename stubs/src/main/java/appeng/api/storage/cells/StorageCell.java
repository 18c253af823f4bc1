// Stand-in for AE2's StorageCell: the storage inside a cell item, with its state light and idle power draw.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
    CellState getStatus();

    /** AE per tick the cell draws while in a drive. */
    double getIdleDrain();

    /** Writes the cell's contents back to its item. */
    void persist();
}
