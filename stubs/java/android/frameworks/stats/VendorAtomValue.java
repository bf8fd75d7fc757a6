/*
 * Stand-in for the stats HAL union android.frameworks.stats.VendorAtomValue (served by no
 * registry): one value of an atom, its tag telling the kind (0 int, 1 long, 4 boolean, ...).
 */
package android.frameworks.stats;

public final class VendorAtomValue {
    public static final int longValue = 1;

    public final int tag;
    public final Object value;

    public VendorAtomValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public static VendorAtomValue longValue(long value) {
        return new VendorAtomValue(longValue, value);
    }
}
