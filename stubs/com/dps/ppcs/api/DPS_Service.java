package com.dps.ppcs.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for a service of the outside push SDK, which no registry serves: it starts and does nothing. */
public class DPS_Service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
