package com.fenreto.opa.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenreto.opa.response.PushEvent;

import java.util.List;

/**
 * Binder interface for the remote service. The Stub and the Proxy must agree on the descriptor
 * string, on each method's transaction code and on the order in which arguments are written and
 * read. Changing any of these on one side only breaks every call across processes.
 */
public interface IRemoteService extends IInterface {

    void stopPolling() throws RemoteException ;

    void startPolling() throws RemoteException ;

    void registerCallback(IRemoteListener listener) throws RemoteException;

    void  cancelEvent(String eventName) throws RemoteException;

    void removeEvent(String eventName) throws RemoteException;

    void putEvent(String eventName, String callback) throws RemoteException;

    void subscribeEvent(String eventName, String eventTags, EventCallback callback) throws RemoteException;

    void unsubscribeEvent(String eventName) throws RemoteException;

    void reportEvent(String eventName) throws RemoteException;

    void refreshConfig() throws RemoteException;

    List<PushEvent> getPushEvents() throws RemoteException;

    void flushEvents() throws RemoteException;

    void resetState() throws RemoteException;

    /**
     * Server side. An implementation subclasses this, and Android's Binder dispatches incoming
     * transactions to onTransact.
     */
    public abstract class Stub extends Binder implements IRemoteService {
        public Stub() {
            // Registers this object under the descriptor, so a caller in the same process can get
            // it back from queryLocalInterface without going through a Parcel.
            this.attachInterface(this, "com.fenreto.opa.remote.IRemoteService");
        }

        /**
         * Turns a binder received from bindService or a callback into a IRemoteService. A null
         * binder gives null.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.fenreto.opa.remote.IRemoteService");
                // In the same process the object itself is returned and calls are direct.
                // Otherwise the binder is wrapped in a Proxy that marshals every call.
                return iin != null && iin instanceof IRemoteService?(IRemoteService)iin:new Stub.Proxy(obj);
            }
        }

        /**
         * Transaction codes: 1 registerCallback, 2 startPolling, 3 stopPolling, 4 flushEvents, 5
         * getPushEvents, 6 subscribeEvent, 7 cancelEvent, 8 removeEvent, 9 unsubscribeEvent, 10
         * putEvent, 11 refreshConfig, 12 resetState, 13 reportEvent. The Proxy uses the same
         * numbers.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1: {
                    // Rejects a Parcel whose interface token does not match the descriptor. This
                    // stops a call meant for another interface from being run here.
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    // A null binder written by the caller reaches the implementation as a null
                    // listener.
                    this.registerCallback(IRemoteListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.startPolling();
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.stopPolling();
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.flushEvents();
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    List _result = this.getPushEvents();
                    reply.writeNoException();
                    // The caller reads the exception status first and the list second, so these
                    // two writes must stay in this order.
                    reply.writeTypedList(_result);
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    // Arguments are read in the exact order the Proxy writes them: name, tags,
                    // then callback binder.
                    this.subscribeEvent(data.readString(), data.readString(), EventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.cancelEvent(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.removeEvent(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.unsubscribeEvent(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    // Reads the event name first and the callback string second, matching putEvent
                    // in the Proxy.
                    this.putEvent(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.refreshConfig();
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.resetState();
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.fenreto.opa.remote.IRemoteService");
                    this.reportEvent(data.readString());
                    reply.writeNoException();
                    return true;
                }
                // A descriptor query made by the framework. No interface token is sent with it, so
                // none is enforced.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.fenreto.opa.remote.IRemoteService");
                    return true;
                }
                // Unknown codes go to Binder, which handles the standard system transactions and
                // returns false for the rest.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side, used only for a binder that lives in another process. Each method writes
         * the token and its arguments, makes a blocking call and reads the reply.
         */
        private static class Proxy implements IRemoteService {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            public void stopPolling() throws RemoteException {
                // Parcels come from a shared pool. Both must be recycled in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    // Flag 0 makes the call synchronous, so the caller blocks until the remote
                    // method returns.
                    this.binder.transact(3, _data, _reply, 0);
                    // Rethrows, in this process, any exception the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void startPolling() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    this.binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();

                }

            }

            public void registerCallback(IRemoteListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    // A null listener is sent as a null binder rather than causing an NPE here.
                    _data.writeStrongBinder(listener != null?listener.asBinder():null);
                    this.binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void unsubscribeEvent(String eventName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    _data.writeString(eventName);
                    this.binder.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void reportEvent(String eventName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    _data.writeString(eventName);
                    this.binder.transact(13, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void cancelEvent(String eventName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    _data.writeString(eventName);
                    this.binder.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void refreshConfig() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    this.binder.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public List<PushEvent> getPushEvents() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List _result;
                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    this.binder.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList gives null when the remote side wrote a null list.
                    // Otherwise each element is rebuilt with PushEvent.CREATOR.
                    _result = _reply.createTypedArrayList(PushEvent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void flushEvents() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    this.binder.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void resetState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    this.binder.transact(12, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void subscribeEvent(String eventName, String eventTags, EventCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    _data.writeString(eventName);
                    _data.writeString(eventTags);
                    // The callback is passed as a binder so the remote side can call back into
                    // this process. Null is allowed.
                    _data.writeStrongBinder(callback != null?callback.asBinder():null);
                    this.binder.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void removeEvent(String eventName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    _data.writeString(eventName);
                    this.binder.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void putEvent(String eventName, String callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fenreto.opa.remote.IRemoteService");
                    _data.writeString(eventName);
                    _data.writeString(callback);
                    this.binder.transact(10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
