package com.cyrivo.saec.core.provider;

import android.app.IntentService;

/**
 * Base of the app's services. TabsActivity calls stopService on each bound service before it
 * unbinds it when the app quits.
 */
public abstract class AbstractService extends IntentService {

    public AbstractService(String name) {
        super(name);
    }

    public abstract void stopService();
}
