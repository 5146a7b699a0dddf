package com.solmevo.sdk.main.bwbx;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BwbxUtil of the downloaded main jar (assetsonly.jar), the game's resource
 * download: it records each call with its arguments.
 */
public class BwbxUtil {
    public static final List<String> calls = new ArrayList<String>();

    /** Needs the application; without one, callers fall back to init(Context). */
    public static void init(Context context, Application app) {
        if (app == null) {
            throw new IllegalArgumentException("no application");
        }
        calls.add("init " + app.getClass().getSimpleName());
    }

    public static void init(Context context) {
        calls.add("init");
    }

    public static void userRetry() {
        calls.add("userRetry");
    }

    public static void userClick(int area, int type) {
        calls.add("userClick " + area + " " + type);
    }

    public static void userDownload() {
        calls.add("userDownload");
    }

    public static void downloadAll(boolean state) {
        calls.add("downloadAll " + state);
    }

    public static void userAction(int action, int source) {
        calls.add("userAction " + action + " " + source);
    }

    public static void downloadFullRes(Context context) {
        calls.add("downloadFullRes " + context.getPackageName());
    }
}
