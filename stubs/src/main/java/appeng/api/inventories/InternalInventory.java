// Stand-in for AE2's InternalInventory: the item slots a machine holds.
package appeng.api.inventories;

public interface InternalInventory {
    /** An inventory with no slots. */
    static InternalInventory empty() {
        return new InternalInventory() {
        };
    }
}
