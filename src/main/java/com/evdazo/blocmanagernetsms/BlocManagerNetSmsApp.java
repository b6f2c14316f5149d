/*
 * Application subclass that, at process start, stores the application context in a static field,
 * initialises the SMS database with it, and creates one OkHttpClient that activities share through
 * getHttpClient.
 */
package com.evdazo.blocmanagernetsms;

import android.app.Application;
import android.content.Context;

import okhttp3.OkHttpClient;

public class BlocManagerNetSmsApp extends Application {
    private static Context mContext;
    private OkHttpClient client;

    public void onCreate() {
        super.onCreate();

        // initialize the database
        SmsService.initDatabase(mContext = getApplicationContext());
        client = new OkHttpClient();
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    public static Context getAppContext() {
        return mContext;
    }
}
