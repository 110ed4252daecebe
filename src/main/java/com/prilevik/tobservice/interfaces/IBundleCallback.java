/*
 * Declares a callback that receives a Bundle, such as a reply carrying "key_result_code" for
 * BundleUtils to read. A subclass of Stub answers it, and asInterface gives back only a locally
 * held instance under DESCRIPTOR, otherwise null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBundleCallback extends IInterface {
    void callBack(Bundle data) throws RemoteException;

    abstract class Stub extends BinderStub implements IBundleCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IBundleCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IBundleCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
