/*
 * Binder interface written in AIDL style, in two halves. Stub is extended by the receiving side
 * and maps incoming transaction codes onto the two methods. Proxy is used by the calling side in
 * another process and turns each method call into a transaction. Neither call carries arguments or
 * a return value; only the interface token and any exception travel.
 */
package com.fenreto.opa.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from the push service to the app for one display record: onSuccess when the
 * record was stored, onFinished always at the end. Codes: 1 onSuccess, 2 onFinished.
 */
public interface EventCallback extends IInterface {

    void onSuccess() throws RemoteException;

    void onFinished() throws RemoteException;

    abstract class Stub extends Binder implements EventCallback {
        static final String DESCRIPTOR = "com.fenreto.opa.remote.EventCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the Stub itself is returned, so the calls are plain Java calls with
         * no parcels.
         */
        public static EventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof EventCallback ? (EventCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binder's standard descriptor query is answered before the code check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != 1 && code != 2) {
                // Codes other than 1 and 2 go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException unless the sender wrote this descriptor with
            // writeInterfaceToken, as Proxy does.
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) onSuccess(); else onFinished();
            // Marks success in the reply so that the caller's readException returns normally.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements EventCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: it waits for the other process to reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void onSuccess() throws RemoteException { call(1); }
            @Override public void onFinished() throws RemoteException { call(2); }
        }
    }
}
