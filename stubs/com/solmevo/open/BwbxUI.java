package com.solmevo.open;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BwbxUI of the downloaded UI jar (lbui.jar): it records that it was made and
 * initialised.
 */
public class BwbxUI {
    public static final List<String> calls = new ArrayList<String>();
    private final Context mContext;

    public BwbxUI(Context context) {
        mContext = context;
    }

    public void init() {
        calls.add("init " + mContext.getPackageName());
    }
}
