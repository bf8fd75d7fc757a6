/*
 * Stand-in for the stats HAL parcelable android.frameworks.stats.VendorAtom (served by no
 * registry): an atom id under a reverse domain name, with its values.
 */
package android.frameworks.stats;

import android.os.Parcel;

/**
 * Unlike the AIDL-generated class, which implements Parcelable, this stub parcels itself only
 * through package-private writeTo and readFrom.
 */
public class VendorAtom {
    public String reverseDomainName;
    public int atomId;
    public VendorAtomValue[] values;

    void writeTo(Parcel parcel) {
        parcel.writeString(reverseDomainName);
        parcel.writeInt(atomId);
        parcel.writeInt(values == null ? -1 : values.length);
        if (values != null) {
            for (VendorAtomValue value : values) {
                parcel.writeInt(value.tag);
                parcel.writeValue(value.value);
            }
        }
    }

    static VendorAtom readFrom(Parcel parcel) {
        VendorAtom atom = new VendorAtom();
        atom.reverseDomainName = parcel.readString();
        atom.atomId = parcel.readInt();
        int count = parcel.readInt();
        if (count >= 0) {
            atom.values = new VendorAtomValue[count];
            for (int i = 0; i < count; i++) {
                int tag = parcel.readInt();
                atom.values[i] = new VendorAtomValue(tag,
                        parcel.readValue(VendorAtom.class.getClassLoader()));
            }
        }
        return atom;
    }
}
