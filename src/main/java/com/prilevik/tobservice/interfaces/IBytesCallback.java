/*
 * Declares no callback methods. Its Stub only attaches itself under DESCRIPTOR, and asInterface
 * gives back a locally held instance or null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;

public interface IBytesCallback extends IInterface {
    abstract class Stub extends BinderStub implements IBytesCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IBytesCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IBytesCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
