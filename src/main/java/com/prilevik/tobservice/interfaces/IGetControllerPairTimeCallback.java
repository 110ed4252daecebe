/*
 * Declares no callback methods. Its Stub only attaches itself under DESCRIPTOR, so asInterface
 * finds it locally, and any other binder, including a null one, gives null.
 */
package com.prilevik.tobservice.interfaces;

import android.os.IBinder;
import android.os.IInterface;

public interface IGetControllerPairTimeCallback extends IInterface {
    abstract class Stub extends BinderStub implements IGetControllerPairTimeCallback {
        public static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IGetControllerPairTimeCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IGetControllerPairTimeCallback asInterface(IBinder binder) {
            return query(binder, DESCRIPTOR);
        }
    }
}
