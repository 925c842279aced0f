/*
 * Carries four headset calls across a binder: connect, disconnect, list connected devices and
 * query connection state. A caller gets an object from Stub.asInterface, which is the service
 * itself when it lives in the same process and otherwise a Proxy. The Proxy writes the interface
 * token and, for every call except the device list, a presence flag followed by the device, then
 * transacts and reads the reply. On the service side Stub.onTransact checks the token, reads the
 * device the same way, runs the matching abstract method, then writes a no-exception header and
 * the result. Both sides must keep the same transaction codes and the same field order.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of a headset service, written as aidl would generate it: a Stub for the
 * service side and a Proxy for a remote binder.
 */
public interface IBluetoothHeadsetNewApi extends IInterface {

    boolean connect(BluetoothDevice device) throws RemoteException;

    boolean disconnect(BluetoothDevice device) throws RemoteException;

    List<BluetoothDevice> getConnectedDevices() throws RemoteException;

    int getConnectionState(BluetoothDevice device) throws RemoteException;

    abstract class Stub extends Binder implements IBluetoothHeadsetNewApi {
        private static final String DESCRIPTOR = "com.rennobex.parrotaudiosuite.bluetooth.IBluetoothHeadsetNewApi";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, so onTransact can recognise its
         * own calls with one range check; renumbering them breaks the contract with the other
         * process.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getConnectedDevices = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so callers
            // in the same process skip the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object when the binder lives in this process, else a
         * proxy that sends each call through the binder.
         */
        public static IBluetoothHeadsetNewApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluetoothHeadsetNewApi) {
                return (IBluetoothHeadsetNewApi) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the four are left to Binder's default handling, which for example
            // answers INTERFACE_TRANSACTION.
            if (code < TRANSACTION_connect || code > TRANSACTION_getConnectionState) {
                return super.onTransact(code, data, reply, flags);
            }
            // Fails the call when the sender wrote a different interface token.
            data.enforceInterface(DESCRIPTOR);
            // The device-list call carries no argument. The others read a flag int, where 0 means
            // a null device and any other value means a parceled device follows, mirroring
            // Proxy.call.
            BluetoothDevice device = code != TRANSACTION_getConnectedDevices && data.readInt() != 0
                    ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
            // The header is written before the result so that Proxy can call readException before
            // it reads the payload.
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_connect:
                    // Booleans travel as 1 or 0, and the Proxy treats any nonzero value as true.
                    reply.writeInt(connect(device) ? 1 : 0);
                    break;
                case TRANSACTION_disconnect:
                    reply.writeInt(disconnect(device) ? 1 : 0);
                    break;
                case TRANSACTION_getConnectedDevices:
                    reply.writeTypedList(getConnectedDevices());
                    break;
                // Only TRANSACTION_getConnectionState can reach this branch, because the range
                // check above has already excluded every other code.
                default:
                    reply.writeInt(getConnectionState(device));
                    break;
            }
            // Returning true tells Binder that the code was handled.
            return true;
        }

        private static class Proxy implements IBluetoothHeadsetNewApi {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call and hands back the reply, already checked for a remote exception; the
             * caller recycles it.
             */
            private Parcel call(int code, BluetoothDevice device) throws RemoteException {
                // Both parcels come from the pool. Data is recycled in finally on every path,
                // while reply is recycled here only on failure and otherwise handed to the caller.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code != TRANSACTION_getConnectedDevices) {
                        if (device != null) {
                            data.writeInt(1);
                            device.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    // Flags 0 make this a blocking two-way call that waits for the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Throws the exception that the service side recorded in the reply header, if
                    // there is one.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean connect(BluetoothDevice device) throws RemoteException {
                Parcel reply = call(TRANSACTION_connect, device);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public boolean disconnect(BluetoothDevice device) throws RemoteException {
                Parcel reply = call(TRANSACTION_disconnect, device);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public List<BluetoothDevice> getConnectedDevices() throws RemoteException {
                Parcel reply = call(TRANSACTION_getConnectedDevices, null);
                // Rebuilds the list written by writeTypedList, creating each device through
                // BluetoothDevice.CREATOR.
                List<BluetoothDevice> result = reply.createTypedArrayList(BluetoothDevice.CREATOR);
                reply.recycle();
                return result;
            }

            @Override
            public int getConnectionState(BluetoothDevice device) throws RemoteException {
                Parcel reply = call(TRANSACTION_getConnectionState, device);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }
        }
    }
}
