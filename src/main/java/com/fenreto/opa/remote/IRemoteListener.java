/*
 * Two halves share one descriptor and fifteen transaction codes. Stub runs in the app process:
 * onTransact checks the interface token, reads each call's arguments and writes the answer. Proxy
 * runs in the service process and writes arguments in exactly the order Stub reads them. Eleven
 * plain string getters share one path on both sides (stringValue and callString). getTrustMeta,
 * track, getOrDefault and checkEvent each have their own layout. A nullable Parcelable travels as
 * a presence int, 1 or 0, followed by the object only when that int is 1.
 */
package com.fenreto.opa.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenreto.opa.response.PushEvent;
import com.fenreto.p.TrustMeta;

import java.util.HashMap;
import java.util.Map;

/**
 * Binder interface from the push service back to the app process: the service reads the app's
 * server, account and device values through it, reports tracking events and asks the app to check
 * a push's schema. Stub and Proxy share the descriptor and the transaction codes (1..15, in the
 * order of the methods below).
 */
public interface IRemoteListener extends IInterface {

    String getServerUrl() throws RemoteException;

    String getAccountId() throws RemoteException;

    String getSessionId() throws RemoteException;

    String getDeviceId() throws RemoteException;

    String getUserId() throws RemoteException;

    String getDeviceToken() throws RemoteException;

    /**
     * Code 7: the one getter whose reply holds a Parcelable, written after a presence int.
     */
    TrustMeta getTrustMeta() throws RemoteException;

    String getRegion() throws RemoteException;

    String getChannelId() throws RemoteException;

    String getFlavor() throws RemoteException;

    String getDebugFlag() throws RemoteException;

    String getEnvironment() throws RemoteException;

    /**
     * Code 13: properties go through Parcel.writeMap, so every value must be a type Parcel can
     * write, or the call fails while the request is being built.
     */
    void track(String eventId, String result, Map properties) throws RemoteException;

    /**
     * Code 14: the key is written before the default, and both go back as strings.
     */
    String getOrDefault(String key, String defaultValue) throws RemoteException;

    /**
     * Code 15: event may be null, and the answer comes back as an int, 1 for true.
     */
    boolean checkEvent(PushEvent event, boolean isTest) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteListener {
        static final String DESCRIPTOR = "com.fenreto.opa.remote.IRemoteListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, else a Proxy over the binder; null gives null. */
        public static IRemoteListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteListener ? (IRemoteListener) local : new Proxy(obj);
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
            // Codes above 15 or below 1 are left to Binder, which reports them as unhandled.
            if (code < 1 || code > 15) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller did not write this interface's token first.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 7: {
                    TrustMeta meta = getTrustMeta();
                    reply.writeNoException();
                    // The presence flag tells the reader whether a TrustMeta follows.
                    // Proxy.getTrustMeta reads it back the same way.
                    reply.writeInt(meta != null ? 1 : 0);
                    if (meta != null) meta.writeToParcel(reply, 0);
                    return true;
                }
                case 13: {
                    String eventId = data.readString();
                    String result = data.readString();
                    // The loader of the concrete Stub class is used to rebuild any Parcelable
                    // values inside the map.
                    HashMap properties = data.readHashMap(getClass().getClassLoader());
                    track(eventId, result, properties);
                    reply.writeNoException();
                    return true;
                }
                case 14: {
                    // Java evaluates the arguments left to right, so the key is read before the
                    // default, matching the order Proxy writes them. If the two reads are split
                    // into separate statements, that order must stay.
                    String value = getOrDefault(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                }
                case 15: {
                    // The event, with its presence flag, is read before the isTest int, because
                    // that is the order Proxy writes them.
                    PushEvent event = data.readInt() != 0 ? PushEvent.CREATOR.createFromParcel(data) : null;
                    boolean ok = checkEvent(event, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                default: {
                    // Reached for codes 1 to 6 and 8 to 12, the plain string getters.
                    String value = stringValue(code);
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                }
            }
        }

        /**
         * Reached only for codes 1 to 6 and 8 to 12, so the default branch serves code 12,
         * getEnvironment.
         */
        private String stringValue(int code) throws RemoteException {
            switch (code) {
                case 1: return getServerUrl();
                case 2: return getAccountId();
                case 3: return getSessionId();
                case 4: return getDeviceId();
                case 5: return getUserId();
                case 6: return getDeviceToken();
                case 8: return getRegion();
                case 9: return getChannelId();
                case 10: return getFlavor();
                case 11: return getDebugFlag();
                default: return getEnvironment();
            }
        }

        /** Client side, for a listener that lives in another process. */
        private static class Proxy implements IRemoteListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Shared by the eleven string getters. The reply holds an exception marker and then
             * one string, which may be null.
             */
            private String callString(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    // Must come before readString, because the reply starts with the exception
                    // marker that Stub wrote with writeNoException.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public String getServerUrl() throws RemoteException { return callString(1); }
            @Override public String getAccountId() throws RemoteException { return callString(2); }
            @Override public String getSessionId() throws RemoteException { return callString(3); }
            @Override public String getDeviceId() throws RemoteException { return callString(4); }
            @Override public String getUserId() throws RemoteException { return callString(5); }
            @Override public String getDeviceToken() throws RemoteException { return callString(6); }
            @Override public String getRegion() throws RemoteException { return callString(8); }
            @Override public String getChannelId() throws RemoteException { return callString(9); }
            @Override public String getFlavor() throws RemoteException { return callString(10); }
            @Override public String getDebugFlag() throws RemoteException { return callString(11); }
            @Override public String getEnvironment() throws RemoteException { return callString(12); }

            @Override
            public TrustMeta getTrustMeta() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    // Mirrors case 7 in Stub: a 0 flag gives null, and nothing more is read.
                    return reply.readInt() != 0 ? TrustMeta.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void track(String eventId, String result, Map properties) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(eventId);
                    data.writeString(result);
                    // The map goes in after the two strings, which is the order case 13 in Stub
                    // reads them.
                    data.writeMap(properties);
                    remote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getOrDefault(String key, String defaultValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(defaultValue);
                    remote.transact(14, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkEvent(PushEvent event, boolean isTest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(event != null ? 1 : 0);
                    if (event != null) event.writeToParcel(data, 0);
                    // Written after the event so that Stub reads the event first and the isTest
                    // flag second.
                    data.writeInt(isTest ? 1 : 0);
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
