package com.solmevo.sdk.main;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GameUtil of the downloaded main jar (assetsonly.jar): it records each call, so
 * that the SDK's reflective calls can be seen.
 */
public class GameUtil {
    public static final List<String> calls = new ArrayList<String>();
    private static GameUtil sInstance;
    private Context mContext;

    public static GameUtil getIntance() {
        if (sInstance == null) {
            sInstance = new GameUtil();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void checkCache(boolean checkCurrVer) {
        calls.add("checkCache " + checkCurrVer + " " + mContext.getPackageName());
    }

    public static void switchToDownloadFullRes(Context context, int dataType, Bundle data) {
        calls.add("switchToDownloadFullRes " + dataType + " " + (data == null ? null : new ArrayList<String>(data.keySet())));
    }
}
