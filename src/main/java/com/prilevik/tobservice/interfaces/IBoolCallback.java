/*
 * Declares a callback that takes one boolean result. A subclass of Stub answers it, and
 * asInterface gives back a callback only when the binder holds one locally under DESCRIPTOR,
 * otherwise null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBoolCallback extends IInterface {
    void callBack(boolean result) throws RemoteException;

    abstract class Stub extends BinderStub implements IBoolCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IBoolCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IBoolCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
