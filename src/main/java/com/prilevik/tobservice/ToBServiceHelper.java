package com.prilevik.tobservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prilevik.tobservice.impl.ToBServiceProxyImpl;
import com.prilevik.tobservice.interfaces.IToBService;
import com.prilevik.tobservice.interfaces.IToBServiceProxy;

/**
 * Binds the headset's ToB system service and holds the proxy over it while it is connected.
 */
public final class ToBServiceHelper {

    private static final String SERVICE_PACKAGE = "com.picovr.tobservice";
    private static final String SERVICE_ACTION = "com.picovr.tobservice.ToBService";
    private static final ToBServiceHelper INSTANCE = new ToBServiceHelper();

    private volatile IToBServiceProxy serviceBinder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IToBService service = IToBService.Stub.asInterface(binder);
            serviceBinder = service == null ? null : new ToBServiceProxyImpl(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
        }
    };

    private ToBServiceHelper() {
    }

    public static ToBServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Asks for the binding; the proxy is there once the service has connected.
     */
    public void bindTobService(Context context) {
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The proxy over the connected service, or null before it connects and after it disconnects.
     */
    public IToBServiceProxy getServiceBinder() {
        return serviceBinder;
    }
}
