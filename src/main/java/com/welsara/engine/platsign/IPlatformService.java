/*
 * Defines a binder interface with four string getters and the code that calls them across
 * processes. Stub is the service side: it unpacks incoming transactions by code and calls the
 * matching method. Proxy is the client side: each method writes the interface token, sends the
 * call over the remote binder and reads back the exception status and string. asInterface picks
 * between the local object and a Proxy. A process-wide default implementation can answer when a
 * transaction is not handled.
 */
package com.welsara.engine.platsign;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlatformService extends IInterface {

    public String getCertification() throws RemoteException;

    public String getCustomIsbn() throws RemoteException;

    public String getFlashID() throws RemoteException;

    public String getSeries() throws RemoteException;

    public static abstract class Stub extends Binder implements IPlatformService {

        /**
         * Cast an IBinder object into an IPlatformService interface, generating
         * a proxy if needed.
         */
        public static IPlatformService asInterface(IBinder obj)

        {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process and already implements the interface, it is
            // returned directly so calls skip parcel marshalling; otherwise a Proxy wraps it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlatformService))) {
                return ((IPlatformService) iin);
            }
            return new Proxy(obj);
        }

        /**
         * The client writes this token and the service checks it with enforceInterface, which
         * throws when the two descriptors differ.
         */
        private static final String DESCRIPTOR = "com.welsara.engine.platsign.IPlatformService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()

        {
            // Registering the descriptor lets queryLocalInterface find this object from
            // asInterface in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static boolean setDefaultImpl(IPlatformService impl) {
            // Once a default is set, any further call throws, even with null; before that, passing
            // null returns false and sets nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPlatformService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the descriptor query the binder framework sends to identify the
                    // interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getCertification: {
                    // Each case checks the interface token first, then writes the no-exception
                    // marker before the result, the order in which the Proxy reads them back.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCertification();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCustomIsbn: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCustomIsbn();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFlashID: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getFlashID();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_getSeries: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSeries();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order; client and
         * service must use the same values, so changing an offset breaks calls between them.
         */
        static final int TRANSACTION_getCertification = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getCustomIsbn = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getFlashID = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getSeries = (IBinder.FIRST_CALL_TRANSACTION + 3);

        private static class Proxy implements IPlatformService {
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

            public String getCertification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous, blocking until the reply parcel is
                    // filled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCertification, _data, _reply, 0);
                    // transact returns false when the call was not handled; then the registered
                    // default, if any, answers instead and the reply parcel is not read.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCertification();
                    }
                    // Rethrows an exception the service wrote into the reply, before the result is
                    // read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // The finally block returns both parcels to the pool on every path, including
                    // the early default return and thrown exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getCustomIsbn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same sequence as getCertification, using this method's own transaction code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCustomIsbn, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCustomIsbn();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getFlashID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same sequence as getCertification, using this method's own transaction code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getFlashID, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getFlashID();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getSeries() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same sequence as getCertification, using this method's own transaction code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSeries, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSeries();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by all Proxy instances and set only through Stub.setDefaultImpl.
             */
            public static IPlatformService sDefaultImpl;
        }
    }

    /**
     * Implementation that returns null from every query and has no binder.
     */
    class Default implements IPlatformService {
        @Override
        public String getCustomIsbn() throws RemoteException {
            return null;
        }

        @Override
        public String getSeries() throws RemoteException {
            return null;
        }

        @Override
        public String getFlashID() throws RemoteException {
            return null;
        }

        @Override
        public String getCertification() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
