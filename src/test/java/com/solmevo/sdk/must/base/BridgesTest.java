package com.solmevo.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.main.GameUtil;
import com.solmevo.sdk.main.bwbx.BwbxUtil;

import org.junit.Test;

import java.util.Arrays;

public class BridgesTest extends SdkTestBase {

    @Test
    public void bwbxUtilHelperReachesBwbxUtil() {
        // A non-null second argument is recorded with a name ("init LBSdkApplication"); a null one
        // leaves a bare "init".
        BwbxUtilHelper.init(app, app);
        BwbxUtilHelper.init(app, null);
        BwbxUtilHelper.userRetry(app);
        BwbxUtilHelper.userClick(app, 1, 2);
        BwbxUtilHelper.userDownload(app);
        BwbxUtilHelper.downloadAll(app, true);
        BwbxUtilHelper.userAction(app, 3, 4);
        BwbxUtilHelper.downloadFullRes(app);
        assertEquals(Arrays.asList("init LBSdkApplication", "init", "userRetry", "userClick 1 2", "userDownload",
            "downloadAll true", "userAction 3 4", "downloadFullRes " + app.getPackageName()), BwbxUtil.calls);
    }

    @Test
    public void gameUtilCalls() {
        BaseUtil.checkCache(app, true);
        Bundle data = new Bundle();
        data.putInt("res", 1);
        // The bundle is recorded by its keys, so this call is logged as "switchToDownloadFullRes 2
        // [res]".
        BaseUtil.switchToDownloadFullRes(app, 2, data);
        // The no-argument form is recorded as type 1 with a null bundle.
        BaseUtil.switchToDownloadFullRes(app);
        assertEquals(Arrays.asList("checkCache true " + app.getPackageName(), "switchToDownloadFullRes 2 [res]",
            "switchToDownloadFullRes 1 null"), GameUtil.calls);
    }

    @Test
    public void globalSettingsHelper() {
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(app, "USE_REGENG", false));
        assertFalse(GlobalSettingsHelper.getGlobalBoolean(app, "NO_SUCH_SETTING", false));
        // SELECTED_AREA is present and reads 0, so the default of 7 is not used.
        assertEquals(0, GlobalSettingsHelper.getGlobalInt(app, "SELECTED_AREA", 7));
        assertEquals(7, GlobalSettingsHelper.getGlobalInt(app, "NO_SUCH_SETTING", 7));
    }
}
