/*
 * Binder plumbing that lets another process register or drop an ActivateRemoteCallback and start
 * an activation of a given type. Callers get a Proxy from asInterface, and it writes each call
 * into a Parcel under one of three transaction codes. The service's Stub subclass receives the
 * Parcel in onTransact, turns any callback binder back into a callback, and calls its own method.
 * Each call waits for the reply, and an exception reported back is rethrown to the caller.
 */
package com.cloud.sdk.activate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface of ActivateService: other processes register callbacks and ask to activate. */
public interface ActivateRemoteService extends IInterface {
    String DESCRIPTOR = "com.cloud.sdk.activate.ActivateRemoteService";
    /**
     * Codes start at FIRST_CALL_TRANSACTION, and Stub and Proxy both map methods by these numbers,
     * so changing one side alone routes calls to the wrong method.
     */
    int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 2;

    void registerCallback(ActivateRemoteCallback listener) throws RemoteException;

    void unregisterCallback(ActivateRemoteCallback listener) throws RemoteException;

    void activate(int activeType) throws RemoteException;

    abstract class Stub extends Binder implements ActivateRemoteService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ActivateRemoteService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ActivateRemoteService) return (ActivateRemoteService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is wrapped with
                    // ActivateRemoteCallback.Stub.asInterface, so a null binder gives a null
                    // callback.
                    registerCallback(ActivateRemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ActivateRemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_activate:
                    data.enforceInterface(DESCRIPTOR);
                    activate(data.readInt());
                    break;
                // Unknown codes go to Binder's own handling and get no reply written here.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Pairs with reply.readException in the Proxy and tells the caller the call ended
            // without an exception.
            if (reply != null) reply.writeNoException();
            return true;
        }

        private static final class Proxy implements ActivateRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Shared writer for all three calls. A non-null arg means activate and writes that
             * int; otherwise the callback's binder, or null, is written. Either way it matches
             * what onTransact reads for each code.
             */
            private void call(int code, IInterface callback, Integer arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) data.writeInt(arg);
                    else data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(ActivateRemoteCallback listener) throws RemoteException {
                call(TRANSACTION_registerCallback, listener, null);
            }

            @Override
            public void unregisterCallback(ActivateRemoteCallback listener) throws RemoteException {
                call(TRANSACTION_unregisterCallback, listener, null);
            }

            @Override
            public void activate(int activeType) throws RemoteException {
                call(TRANSACTION_activate, null, activeType);
            }
        }
    }
}
