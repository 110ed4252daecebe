package com.prilevik.tobservice.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of the Stubs: a local binder that answers queryLocalInterface with itself under its
 * descriptor.
 */
public abstract class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * The interface the binder holds under the descriptor, or null for a null binder or one that
     * holds none.
     */
    @SuppressWarnings("unchecked")
    static <T extends IInterface> T query(IBinder binder, String descriptor) {
        return binder == null ? null : (T) binder.queryLocalInterface(descriptor);
    }
}
