/*
 * Defines a one-method binder interface that triggers a poll across processes. Stub is the
 * receiving side: a service implements poll and returns the Stub as its binder, and onTransact
 * unpacks the poll transaction and runs it. asInterface hands clients either that same object,
 * when it lives in their process, or a Proxy that turns each poll call into a transaction on the
 * remote binder.
 */
package com.dorvitec.business;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder the main process (ProcessMainService) gives the :dpro1 polling service: one call,
 * poll(), run on each polling tick. Written in the form the AIDL compiler produces.
 */
public interface IPollingService extends IInterface {

    void poll() throws RemoteException;

    abstract class Stub extends Binder implements IPollingService {
        private static final String DESCRIPTOR = "com.dorvitec.business.IPollingService";
        /**
         * Proxy sends this code and Stub matches on it, so both sides must use the same value.
         */
        static final int TRANSACTION_poll = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when in the same process, else a proxy. */
        public static IPollingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPollingService) {
                return (IPollingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_poll) {
                // Throws if the parcel's interface token differs from DESCRIPTOR, so poll runs
                // only for callers of this interface.
                data.enforceInterface(DESCRIPTOR);
                poll();
                // Marks success, so the Proxy's readException returns normally; an exception
                // thrown by poll is written back instead of this.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPollingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void poll() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: the caller blocks until the remote poll
                    // has returned.
                    remote.transact(TRANSACTION_poll, data, reply, 0);
                    reply.readException();
                } finally {
                    // The parcels come from a shared pool and go back to it in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
