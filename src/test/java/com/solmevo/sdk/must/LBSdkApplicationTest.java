package com.solmevo.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.debug.PreferencesHelper;

import org.junit.Test;

public class LBSdkApplicationTest extends SdkTestBase {

    @Test
    public void mainProcessStartRunsThroughSdkManager() {
        assertTrue(app instanceof LBSdkApplication);
        // Starting the main process writes comp_flag as 0. The default -1 would mean it was never
        // written.
        assertEquals(0, PreferencesHelper.getInt(app, "lebian_module_base", "comp_flag", -1));
    }
}
