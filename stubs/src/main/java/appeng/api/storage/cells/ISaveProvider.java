// Stand-in for AE2's ISaveProvider: the drive or chest holding a cell, told when the cell's contents change.
package appeng.api.storage.cells;

public interface ISaveProvider {
    void saveChanges();
}
