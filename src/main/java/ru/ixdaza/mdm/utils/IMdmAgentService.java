/*
 * Defines a Binder IPC contract for asking an agent service about package updates and for a device
 * QR descriptor, with both ends of the exchange. Stub is the service side: onTransact checks the
 * interface token, reads the String argument, calls the real method, then writes a no-exception
 * header followed by the result. Proxy is the client side and mirrors each call, writing the token
 * and argument into a Parcel and reading the reply in the same order. asInterface picks between
 * the Stub and a Proxy. Default returns fixed false or null answers.
 */
package ru.ixdaza.mdm.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdmAgentService extends IInterface {
    /**
     * Every Proxy call writes this token and every Stub call transaction checks it. Both processes
     * must use the same string, or enforceInterface throws.
     */
    String DESCRIPTOR = "ru.ixdaza.mdm.utils.IMdmAgentService";

    boolean isUpdateAvailable(String packageName) throws RemoteException;

    String getUpdateVersion(String packageName) throws RemoteException;

    boolean installUpdate(String packageName) throws RemoteException;

    String getDeviceQrDescriptor() throws RemoteException;

    abstract class Stub extends Binder implements IMdmAgentService {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; for example,
         * installUpdate is FIRST_CALL_TRANSACTION + 2. Stub and Proxy share these constants, so
         * reordering them breaks any peer built with the old numbering.
         */
        static final int TRANSACTION_isUpdateAvailable = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getUpdateVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_installUpdate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDeviceQrDescriptor = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMdmAgentService asInterface(IBinder obj) {
            if (obj == null) return null;
            // A binder from this process yields the Stub itself, and calls skip parceling. A
            // remote binder yields null here and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMdmAgentService) {
                return (IMdmAgentService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION arrive without one and are therefore not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isUpdateAvailable: {
                    String packageName = data.readString();
                    boolean result = isUpdateAvailable(packageName);
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before it reads the payload.
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false. Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getUpdateVersion: {
                    String packageName = data.readString();
                    String result = getUpdateVersion(packageName);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_installUpdate: {
                    String packageName = data.readString();
                    boolean result = installUpdate(packageName);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDeviceQrDescriptor: {
                    String result = getDeviceQrDescriptor();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which answers system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMdmAgentService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isUpdateAvailable(String packageName) throws RemoteException {
                // Parcels come from the shared pool. They are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order, token then package name, must match the reads in the Stub's
                    // onTransact.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_isUpdateAvailable, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getUpdateVersion(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getUpdateVersion, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean installUpdate(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_installUpdate, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDeviceQrDescriptor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No argument follows the token, which matches the Stub branch that reads
                    // nothing before calling getDeviceQrDescriptor.
                    mRemote.transact(TRANSACTION_getDeviceQrDescriptor, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Returns false or null for every call and a null binder, giving a do-nothing implementation
     * that never performs a Binder transaction.
     */
    class Default implements IMdmAgentService {
        @Override
        public boolean isUpdateAvailable(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public String getUpdateVersion(String packageName) throws RemoteException {
            return null;
        }

        @Override
        public boolean installUpdate(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public String getDeviceQrDescriptor() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
