/*
 * Application class that keeps a static reference to itself, set in onCreate; a getInstance call
 * before that creates a separate plain instance.
 */
package com.obnetix.bpm;

import android.app.Application;

public class SoftApplication extends Application {

    private static SoftApplication instance;

    public static SoftApplication getInstance() {

        if (instance == null) {
            instance = new SoftApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
