/*
 * Turns the adapter's ACTION_STATE_CHANGED broadcasts into an Observable, through one shared
 * provider.
 */
package com.cyrivo.saec.core.provider;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.Observable;
import rx.android.content.ContentObservable;

/**
 * Bluetooth adapter state changes as an Observable.
 */
public class BluetoothProvider {

    private static BluetoothProvider INSTANCE;

    public static synchronized BluetoothProvider getInstance() {
        if (INSTANCE == null)
            INSTANCE = new BluetoothProvider();
        return INSTANCE;
    }

    /**
     * Emits each ACTION_STATE_CHANGED broadcast while subscribed.
     */
    public Observable<Intent> fromBroadcast(Context context) {
        // The new state is read from the intent's BluetoothAdapter.EXTRA_STATE extra, as
        // switchBluetoothOn in AppLauncher puts it there.
        return ContentObservable.fromBroadcast(context, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
