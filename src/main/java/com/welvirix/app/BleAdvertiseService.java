/*
 * Advertises a byte payload over Bluetooth LE for clients bound to the service. addressBind stores
 * an address once, and each advertise call then joins that address to the frame and restarts the
 * single advertisement. startAdvertising and stopAdvertising share the instance lock, one callback
 * and the mAdvertising flag, so a new frame always stops the running advertisement first.
 * Unbinding or destroying the service stops advertising.
 */
package com.welvirix.app;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Broadcasts the car's address followed by the command frame as a non-connectable Bluetooth LE
 * advertisement, manufacturer-specific data under id 0xFFFF. Each frame replaces the last one.
 */
public class BleAdvertiseService extends Service {

    private static final String TAG = "BleAdvertiseService";
    private static final int MANUFACTURER_ID = 0xFFFF;

    private final BleAdvertiseBinder mBinder = new BleAdvertiseBinder();
    /**
     * Empty until addressBind is called, so advertise sends the frame alone before that.
     */
    private byte[] mAddress = new byte[0];
    /**
     * True only between a start that reached the advertiser and the next stop; it guards the stop
     * call.
     */
    private boolean mAdvertising;

    /**
     * The same callback object both starts and stops advertising, so a stop finds the
     * advertisement this service began.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "onStartFailure " + errorCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopAdvertising();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopAdvertising();
        super.onDestroy();
    }

    // Null while Bluetooth is off.
    private BluetoothLeAdvertiser getAdvertiser() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
    }

    private synchronized void stopAdvertising() {
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        // With Bluetooth off there is no advertiser to call, but the flag is still cleared below.
        if (mAdvertising && advertiser != null) {
            advertiser.stopAdvertising(mAdvertiseCallback);
        }
        mAdvertising = false;
    }

    private synchronized void startAdvertising(byte[] payload) {
        // Android refuses a second start with a callback that is already advertising, so the
        // running advertisement is stopped first.
        stopAdvertising();
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser == null) {
            // With Bluetooth off this frame is dropped and mAdvertising stays false.
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, payload)
                .build();
        advertiser.startAdvertising(settings, data, mAdvertiseCallback);
        mAdvertising = true;
    }

    public class BleAdvertiseBinder extends Binder {

        public void addressBind(byte[] address) {
            Log.d(TAG, "addressBind");
            mAddress = address.clone();
        }

        // Copies the frame, since the caller goes on changing its array.
        public void advertise(byte[] data) {
            // For a 5-byte address and an 8-byte frame the payload is 13 bytes: the address at 0
            // to 4 and the frame at 5 to 12.
            byte[] payload = new byte[mAddress.length + data.length];
            System.arraycopy(mAddress, 0, payload, 0, mAddress.length);
            System.arraycopy(data, 0, payload, mAddress.length, data.length);
            startAdvertising(payload);
        }
    }
}
