package com.solmevo.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.vm.PluginManager;

import org.junit.Test;

import java.io.File;

public class OverlayManagerTest extends SdkTestBase {
    private static final String MODULE = "lebian_module_overlayinfo";

    /**
     * Writes the overlay file and the three preference keys it is described by. Returns the file
     * so tests can delete it or check that it is gone.
     */
    private File overlay(String id) throws Exception {
        File res = write(new File(app.getFilesDir(), "overlay.res"), "res");
        PreferencesHelper.putString(app, MODULE, "id", id);
        PreferencesHelper.putBoolean(app, MODULE, "overlay_md", true);
        PreferencesHelper.putString(app, MODULE, "overlay_res", res.getPath());
        return res;
    }

    @Test
    public void enableAndClearOverlay() throws Exception {
        String pkg = app.getPackageName();
        File res = overlay("5");
        OverlayManager om = OverlayManager.getInstance(app);
        // With no current version, enableOverlay sets no capability flags.
        om.enableOverlay();
        assertTrue(PluginManager.capFlags.isEmpty());

        version("current", "v2", "");
        om.enableOverlay();
        // Enabling sets bit 24 (16777216). Clearing adds bit 21, giving 18874368.
        assertEquals((Integer) (1 << 24), PluginManager.capFlags.get(pkg));
        assertEquals(res.getPath(), PluginManager.overlays.get(pkg));
        assertEquals("5", om.getOverlayId());

        om.clearOverlay();
        assertEquals((Integer) ((1 << 21) | (1 << 24)), PluginManager.capFlags.get(pkg));
        assertNull(PluginManager.overlays.get(pkg));
        assertFalse(res.exists());
        assertTrue(PreferencesHelper.getAll(app, MODULE).isEmpty());
    }

    @Test
    public void overlayIdOfAMissingFile() throws Exception {
        // A recorded overlay whose file is gone reads as "-1", and its preferences are wiped.
        overlay("6").delete();
        assertEquals("-1", OverlayManager.getInstance(app).getOverlayId());
        assertTrue(PreferencesHelper.getAll(app, MODULE).isEmpty());
    }
}
