/*
 * Binder plumbing for a single call, onResult, that carries an activation's error code, token and
 * message to a client. A client subclasses Stub and hands it over as a binder. The other side
 * wraps that binder with asInterface and calls onResult, which Proxy packs into a Parcel and Stub
 * unpacks.
 */
package com.cloud.sdk.activate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback of ActivateRemoteService: told each activation's result across processes. */
public interface ActivateRemoteCallback extends IInterface {
    String DESCRIPTOR = "com.cloud.sdk.activate.ActivateRemoteCallback";
    /**
     * Proxy and Stub must both use this code; it is the only transaction Stub handles itself.
     */
    int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

    void onResult(int errorCode, String token, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements ActivateRemoteCallback {
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the
            // binder stays in its own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ActivateRemoteCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub itself is returned and calls skip parceling; a remote
            // binder gets a Proxy.
            if (local instanceof ActivateRemoteCallback) return (ActivateRemoteCallback) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onResult) {
                // Rejects a Parcel whose interface token is not DESCRIPTOR; the arguments are then
                // read in the order Proxy wrote them.
                data.enforceInterface(DESCRIPTOR);
                onResult(data.readInt(), data.readString(), data.readString());
                if (reply != null) reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements ActivateRemoteCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(int errorCode, String token, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(token);
                    data.writeString(errorMessage);
                    // Flags 0 make the call wait until the other side's onTransact returns;
                    // readException rethrows an exception that side wrote into the reply.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
