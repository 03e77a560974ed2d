/*
 * Defines a Binder interface with one call that passes a string message to a kiosk service, either
 * in-process or across processes. The service side extends Stub, which registers itself under
 * DESCRIPTOR and unpacks incoming transactions in onTransact. Callers turn an IBinder into an
 * IKioskService through Stub.asInterface. That returns the local object when it is in the same
 * process, and otherwise a Proxy that writes the message into a Parcel and sends it with transact.
 * Default is a no-op implementation.
 */
package ru.ixdaza.tkiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKioskService extends IInterface {
    static final String DESCRIPTOR = "ru.ixdaza.tkiosk.IKioskService";
    
    void receiveMessage(final String message) throws RemoteException;


    public static class Default implements IKioskService {
        public IBinder asBinder() {
            return null;
        }
        public void receiveMessage(String message) throws RemoteException {}

    }
    abstract class Stub extends Binder implements IKioskService
    {
        /**
         * Transaction codes for user methods start at FIRST_CALL_TRANSACTION; this value must match
         * the code sent by Proxy.receiveMessage.
         */
        static final int TRANSACTION_receiveMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from this process whose local interface matches is
         * returned directly, which skips parceling. Any other binder is wrapped in a Proxy.
         */
        public static IKioskService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IKioskService) {
                return (IKioskService) localInterface;
            }
            return new Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry an interface token, and enforceInterface rejects a
            // parcel whose token is not DESCRIPTOR.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_receiveMessage) {
                receiveMessage(data.readString());
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

         private static class Proxy implements IKioskService
        {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void receiveMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order, token and then string, must match the read order in
                    // onTransact. Flags 0 makes transact wait for the reply, and readException
                    // rethrows any exception the service reported.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_receiveMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
