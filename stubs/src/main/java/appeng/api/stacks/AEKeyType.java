// Stand-in for AE2's AEKeyType: the kind of thing a key names (items or fluids).
package appeng.api.stacks;

public final class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType("items");
    private static final AEKeyType FLUIDS = new AEKeyType("fluids");
    private final String name;

    private AEKeyType(String name) {
        this.name = name;
    }

    public static AEKeyType items() {
        return ITEMS;
    }

    public static AEKeyType fluids() {
        return FLUIDS;
    }

    @Override
    public String toString() {
        return name;
    }
}
