/*
 * Binder IPC contract with two calls, enterForeground and enterBackground, that take no arguments
 * and return nothing. A client passes the service's IBinder to Stub.asInterface and gets back
 * either the service object itself or a Proxy. Each Proxy call writes the interface token into a
 * pooled Parcel, sends it with a fixed transaction code and waits for the reply. On the service
 * side Stub.onTransact checks the token, runs the matching method on the concrete subclass and
 * writes an empty success reply, so the descriptor string must be identical everywhere it appears.
 */
package com.elrerel.common.performance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppStateService extends IInterface {
    public void enterForeground() throws RemoteException;

    public void enterBackground() throws RemoteException;

    public static abstract class Stub extends Binder implements AppStateService {
        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it when client and service share a process.
            this.attachInterface(this, "com.elrerel.common.performance.IAppStateService");
        }

        public static AppStateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // A caller in the same process gets the local object. Only a remote binder is
                // wrapped in Proxy.
                IInterface iin = binder.queryLocalInterface("com.elrerel.common.performance.IAppStateService");
                return iin != null && iin instanceof AppStateService
                        ? (AppStateService) iin : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.elrerel.common.performance.IAppStateService");
                    return true;
                }

                // Codes 1 and 2 must match the numbers Proxy sends. Changing only one side sends
                // calls to the wrong method.
                case 1: {
                    // enforceInterface throws if the parcel does not start with the token Proxy
                    // writes, so a call meant for another interface never reaches the method.
                    data.enforceInterface("com.elrerel.common.performance.IAppStateService");
                    this.enterForeground();
                    // Marks the reply as carrying no exception, which is what lets Proxy's
                    // readException return normally.
                    reply.writeNoException();
                    return true;
                }

                case 2: {
                    data.enforceInterface("com.elrerel.common.performance.IAppStateService");
                    this.enterBackground();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Any other code is handed to Binder, which handles its own system
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AppStateService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void enterForeground() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.elrerel.common.performance.IAppStateService");
                    // Flags 0 makes the call synchronous: this thread blocks until the service's
                    // onTransact returns.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows on the client side any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void enterBackground() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.elrerel.common.performance.IAppStateService");
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
