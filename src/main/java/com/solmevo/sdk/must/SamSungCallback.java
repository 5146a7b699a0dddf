package com.solmevo.sdk.must;

import android.content.Context;
import android.os.Message;

/**
 * Main-process callback on Samsung devices. Services are redirected as MainProcCallback does only
 * when the new version is missing; otherwise every message goes through.
 */
public class SamSungCallback extends MainProcCallback {
    private final boolean mMissingNewVersion;

    public SamSungCallback(Context context, boolean missingNewVersion) {
        super(context);
        mMissingNewVersion = missingNewVersion;
    }

    /**
     * Returning false lets the create service message go on as if not handled here.
     */
    @Override
    protected boolean handleCreateService(Message msg) {
        if (mMissingNewVersion) {
            return super.handleCreateService(msg);
        }
        return false;
    }
}
