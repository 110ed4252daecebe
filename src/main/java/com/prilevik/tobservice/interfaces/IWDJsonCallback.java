/*
 * Declares no callback methods. Its Stub only attaches itself under DESCRIPTOR, and asInterface
 * gives back a locally held instance or null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;

public interface IWDJsonCallback extends IInterface {
    abstract class Stub extends BinderStub implements IWDJsonCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IWDJsonCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IWDJsonCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
