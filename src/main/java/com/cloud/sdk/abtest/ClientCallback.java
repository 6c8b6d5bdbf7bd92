/*
 * Defines a Binder interface with one call, notifyChanged, that can cross process boundaries. Stub
 * is the receiving side: a subclass implements notifyChanged, and onTransact checks the interface
 * token on each incoming parcel before calling it. Proxy is the sending side: it writes the same
 * token, sends the transaction code and rethrows any exception the far side reported. asInterface
 * returns the local object when the binder lives in this process and wraps it in a Proxy
 * otherwise.
 */
package com.cloud.sdk.abtest;

public interface ClientCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    static abstract class Stub extends android.os.Binder implements ClientCallback {
        /**
         * Interface token that Proxy writes and enforceInterface checks in onTransact; both ends
         * must use the same string or the incoming call throws.
         */
        private static final java.lang.String DESCRIPTOR = "com.cloud.sdk.abtest.IClientCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so asInterface in the same process skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cloud.sdk.abtest.IClientCallback interface,
         * generating a proxy if needed.
         */
        public static ClientCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ClientCallback))) {
                return ((ClientCallback) iin);
            }
            // No local implementation under this descriptor means the binder belongs to another
            // process, so calls go through a Proxy that marshals them.
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyChanged();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ClientCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void notifyChanged() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call, so notifyChanged returns only
                    // after the remote onTransact has replied.
                    mRemote.transact(Stub.TRANSACTION_notifyChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_notifyChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void notifyChanged() throws android.os.RemoteException;
}
