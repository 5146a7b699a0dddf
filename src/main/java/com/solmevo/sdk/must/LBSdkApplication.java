package com.solmevo.sdk.must;

import android.app.Application;
import android.content.Context;

import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;

/**
 * The application that Android starts: it hands each process's start to LBSdkHelper.
 */
public class LBSdkApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is attached first. The helper then gets the process name through init
        // before its own attachBaseContext runs.
        super.attachBaseContext(base);
        LBSdkHelper helper = LBSdkHelper.getInstance(this);
        helper.init(ActivityThreadRef.getProcessName());
        helper.attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LBSdkHelper.getInstance(this).onCreate(this);
    }
}
