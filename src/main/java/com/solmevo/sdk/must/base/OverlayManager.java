/*
 * Keeps the state of one overlay resource in the "lebian_module_overlayinfo" preference group: an
 * id, a resource file path and two booleans. enableOverlay applies that state through
 * PluginManagerWrapper by setting capability bits 1<<21 and 1<<24 and registering the resource
 * path. clearOverlay restores the bits, unregisters and deletes the file, then wipes the group.
 * getOverlayId reports the id and clears everything when the recorded file has disappeared. Each
 * process has one instance.
 */
package com.solmevo.sdk.must.base;

import android.content.Context;

import com.solmevo.sdk.must.PluginManagerWrapper;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.must.utils.Xlog;

import java.io.File;

public class OverlayManager {
    private static final String TAG = "OverlayManager";

    /**
     * Created on the first getInstance call. The context passed then is kept, and contexts passed
     * on later calls are ignored.
     */
    private static OverlayManager instance = null;
    private Context mContext;
    private VersionManager vm;

    /**
     * Gives the shared VersionManager this context, because enableOverlay asks it for the current
     * detail.
     */
    private OverlayManager(Context context) {
        mContext = context;
        vm = VersionManager.getInstance();
        vm.setContext(mContext);
    }

    public static synchronized OverlayManager getInstance(Context context) {
        if (instance == null) instance = new OverlayManager(context);
        return instance;
    }

    /**
     * Returns the stored id, or "-1" when none is stored. When a path is recorded but the file is
     * missing, it returns "-1" and clears all overlay state as a side effect. If no path is
     * recorded, the stored id is returned unchanged.
     */
    public String getOverlayId() {
        String id = PreferencesHelper.getString(mContext, "lebian_module_overlayinfo", "id", "-1");
        String path = PreferencesHelper.getString(mContext, "lebian_module_overlayinfo", "overlay_res", null);
        if (path != null) {
            File f = new File(path);
            if (!f.exists()) {
                id = "-1";
                clearOverlay();
            }
        }

        return id;
    }

    public void clearOverlay() {
        String name = mContext.getPackageName();

        // A bit is reset to true only when its flag was stored as true. enableOverlay wrote !flag,
        // so a false flag had already left the bit true.
        boolean md = PreferencesHelper.getBoolean(mContext, "lebian_module_overlayinfo", "overlay_md", false);
        if (md)
            PluginManagerWrapper.getInstance(mContext).updatePackageCapFlag(0, name, 1 << 21, true);

        boolean sign = PreferencesHelper.getBoolean(mContext, "lebian_module_overlayinfo", "overlay_sign", false);
        if (sign)
            PluginManagerWrapper.getInstance(mContext).updatePackageCapFlag(0, name, 1 << 24, true);

        String path = PreferencesHelper.getString(mContext, "lebian_module_overlayinfo", "overlay_res", null);
        if (path != null) {
            // The resource is unregistered before the file is deleted, so the plugin side never
            // keeps a path to a removed file.
            PluginManagerWrapper.getInstance(mContext).setOverlayResource(0, name, null);
            new File(path).delete();
        }

        // The group is cleared last because the steps above still read its keys.
        PreferencesHelper.clear(mContext, "lebian_module_overlayinfo");
    }

    public void enableOverlay() {
        // The overlay is applied only if an extracted package is recorded as installed or
        // VersionManager has a current detail.
        boolean canPay = (PreferencesHelper.getString(mContext, "lebian_module_extractinfo", "installed", null) != null) ||
                (vm.getCurrentDetail() != null);
        if (canPay) {
            String id = PreferencesHelper.getString(mContext, "lebian_module_overlayinfo", "id", "-1");
            // "-1" is the same no-overlay sentinel that getOverlayId uses as its default.
            if (!id.equals("-1")) {
                Xlog.d(TAG, "enable overlay " + id);
                String name = mContext.getPackageName();

                boolean md = PreferencesHelper.getBoolean(mContext, "lebian_module_overlayinfo", "overlay_md", false);
                // The bit is set to the inverse of the flag. For example, overlay_md=true turns
                // bit 1<<21 off, and false turns it on.
                PluginManagerWrapper.getInstance(mContext).updatePackageCapFlag(0, name, 1 << 21, !md);

                boolean sign = PreferencesHelper.getBoolean(mContext, "lebian_module_overlayinfo", "overlay_sign", false);
                PluginManagerWrapper.getInstance(mContext).updatePackageCapFlag(0, name, 1 << 24, !sign);

                String path = PreferencesHelper.getString(mContext, "lebian_module_overlayinfo", "overlay_res", null);
                if (path != null) {
                    File f = new File(path);
                    // If the file is gone, clearOverlay wipes the group and leaves both capability
                    // bits true, undoing the two calls above.
                    if (f.exists())
                        PluginManagerWrapper.getInstance(mContext).setOverlayResource(0, name, path);
                    else clearOverlay();
                }
            }
        }
    }
}
