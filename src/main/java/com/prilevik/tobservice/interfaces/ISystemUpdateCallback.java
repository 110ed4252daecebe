/*
 * Declares no callback methods. Its Stub only attaches itself under DESCRIPTOR, so asInterface
 * gives back a locally held instance, otherwise null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;

public interface ISystemUpdateCallback extends IInterface {
    abstract class Stub extends BinderStub implements ISystemUpdateCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.ISystemUpdateCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static ISystemUpdateCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
