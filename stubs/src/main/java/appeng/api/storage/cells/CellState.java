// Stand-in for AE2's CellState: how full a cell is (the colour of its light in a drive).
package appeng.api.storage.cells;

public enum CellState {
    /**
     * AE2 also has ABSENT, for a slot without a cell.
     */
    EMPTY, NOT_EMPTY, TYPES_FULL, FULL
}
