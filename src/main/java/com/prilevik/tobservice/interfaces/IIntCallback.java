/*
 * Declares a callback that takes one int result. A subclass of Stub answers it, and asInterface
 * gives back a callback only when the binder holds one locally under DESCRIPTOR, otherwise null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIntCallback extends IInterface {
    void callback(int result) throws RemoteException;

    abstract class Stub extends BinderStub implements IIntCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IIntCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IIntCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
