/*
 * Defines a Binder interface with three calls: register and unregister a ClientCallback, and ask
 * the far side to refresh a list of experiments. Proxy marshals each call into a parcel led by the
 * interface token and sends it under its own transaction code; Stub.onTransact checks the token,
 * reads the arguments in the same order and calls the subclass implementation. Callbacks travel as
 * binders, so the receiving side rebuilds them with ClientCallback.Stub.asInterface and can then
 * call notifyChanged back across the process boundary. asInterface returns the local object in the
 * same process and a Proxy otherwise.
 */
package com.cloud.sdk.abtest;

public interface RemoteService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    static abstract class Stub extends android.os.Binder implements RemoteService {
        /**
         * Must match on both ends; enforceInterface throws when an incoming parcel carries a
         * different token.
         */
        private static final java.lang.String DESCRIPTOR = "com.cloud.sdk.abtest.IRemoteService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cloud.sdk.abtest.IRemoteService interface,
         * generating a proxy if needed.
         */
        public static RemoteService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteService))) {
                return ((RemoteService) iin);
            }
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
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ClientCallback _arg0;
                    // A caller that passed no callback sends a null binder, which asInterface
                    // turns into a null argument.
                    _arg0 = ClientCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ClientCallback _arg0;
                    _arg0 = ClientCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshExps: {
                    data.enforceInterface(DESCRIPTOR);

                    // Arguments are read in the order Proxy.refreshExps wrote them: the string
                    // list first, then the flag as an int where any non-zero value means true.
                    java.util.List<String> _arg0;
                    _arg0 = data.createStringArrayList();
                    boolean _arg1;
                    _arg1 = 0 != data.readInt();

                    this.refreshExps(_arg0, _arg1);
                    reply.writeNoException();

                    return true;
                }
            }
            // Codes not listed here are left to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void unregisterCallback(ClientCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends null for a null callback, otherwise its binder: the Stub itself for a
                    // local callback, or the wrapped remote binder for a Proxy.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ClientCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshExps(java.util.List<String> expNames, boolean syncToServer) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeStringList(expNames);
                    // The flag is sent as 1 or 0 because the receiving side reads an int.
                    _data.writeInt(syncToServer ? 1 : 0);

                    // Blocking call with flags 0; readException rethrows here an exception the
                    // remote implementation reported in the reply.
                    mRemote.transact(Stub.TRANSACTION_refreshExps, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each call is identified by its offset from FIRST_CALL_TRANSACTION; both ends must use
         * the same numbers for a call to reach its case in onTransact.
         */
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_refreshExps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

    }

    /**
     * 取消注册回调
     */
    public void unregisterCallback(ClientCallback callback) throws android.os.RemoteException;

    /**
     * 注册回调
     */
    public void registerCallback(ClientCallback callback) throws android.os.RemoteException;

    /**
     * 刷新用户参与的实验
     */
    public void refreshExps(java.util.List<String> expNames, boolean syncToServer) throws android.os.RemoteException;
}
