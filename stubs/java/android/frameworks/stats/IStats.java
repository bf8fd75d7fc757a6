/*
 * Stand-in for the stats HAL interface (android.frameworks.stats.IStats), which neither
 * android-all nor any registry serves. It holds what AtomStatsReporter calls: the descriptor,
 * reportVendorAtom, and the binder Stub / Proxy pair that carries an atom across a binder.
 */
package android.frameworks.stats;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStats extends IInterface {
    String DESCRIPTOR = "android.frameworks.stats.IStats";

    void reportVendorAtom(VendorAtom vendorAtom) throws RemoteException;

    /** A local service: a binder that unpacks each atom a Proxy sends and reports it. */
    abstract class Stub extends Binder implements IStats {
        static final int TRANSACTION_reportVendorAtom = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != TRANSACTION_reportVendorAtom) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            reportVendorAtom(VendorAtom.readFrom(data));
            return true;
        }

        /** Sends each atom to the binder in mRemote, one way. */
        public static class Proxy implements IStats {
            public IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void reportVendorAtom(VendorAtom vendorAtom) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    vendorAtom.writeTo(data);
                    mRemote.transact(TRANSACTION_reportVendorAtom, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
