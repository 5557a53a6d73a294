/*
 * Keeps the running Application in a static field, so code without a Context of its own can reach
 * one through c().
 */
package com.tubevideodownloader.player;

import android.app.Application;
import android.content.Context;

import utils.DownloadManager;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs after instance is set, because load reads the saved lists through App.c().
        DownloadManager.load();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context c() {
        return instance;
    }
}
