/*
 * Holds the running Application in a static field, set in onCreate, for code lacking a Context.
 */
package com.velleno.eagle;

import android.app.Application;

public class MyApplication extends Application {
    public static MyApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
