/*
 * Declares no callback methods. Its Stub only attaches itself under DESCRIPTOR, and asInterface
 * gives back a locally held instance or null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;

public interface IStringCallback extends IInterface {
    abstract class Stub extends BinderStub implements IStringCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IStringCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IStringCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
