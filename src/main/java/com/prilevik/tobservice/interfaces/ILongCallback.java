/*
 * Declares no callback methods. Its Stub only attaches itself under DESCRIPTOR, and asInterface
 * gives back a locally held instance or null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;

public interface ILongCallback extends IInterface {
    abstract class Stub extends BinderStub implements ILongCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.ILongCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static ILongCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
