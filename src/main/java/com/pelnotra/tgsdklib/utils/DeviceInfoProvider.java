/*
 * Reads the advertising id by binding the Google Play services advertising-id service, waiting for
 * its binder and sending one raw binder call. The service connection delivers the binder on the
 * main thread, and a latch hands it to the calling thread. Calling getAdvertisingId on the main
 * thread would therefore block that same thread until the 5 s timeout. Only one instance exists,
 * and it holds the application context.
 */
package com.pelnotra.tgsdklib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Blocks: call it off
 * the main thread.
 */
public class DeviceInfoProvider {
    /**
     * Created on the first getInstance call; the context passed to any later call is ignored.
     */
    private static DeviceInfoProvider instance;
    private final Context context;

    private DeviceInfoProvider(Context context) {
        // Only the application context is stored, so keeping this singleton in a static field does
        // not hold on to an Activity passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoProvider(context);
        }
        return instance;
    }

    /** Binds the service, waits up to 5 s for its binder, reads the id and unbinds. */
    public String getAdvertisingId() throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        // Checking first gives a specific error when Play services has no such service, rather
        // than a failed bind.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            throw new Exception("Advertising id service not found");
        }
        // A one-element array lets the anonymous connection store the binder. The latch's
        // countDown and await make that write visible to the waiting thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A failed bind throws before the try block, so unbindService below runs only for a
        // connection that was bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new Exception("Advertising id service not bound");
        }
        try {
            // A timeout and a null binder both end here, and the finally block still unbinds.
            if (!connected.await(5, TimeUnit.SECONDS) || binder[0] == null) {
                throw new Exception("Advertising id service did not connect");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token has to match the descriptor the remote service checks before
                // it will handle transaction code 1.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder[0].transact(1, data, reply, 0);
                // A remote exception is rethrown here before the reply's string is read.
                reply.readException();
                return reply.readString();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }
}
