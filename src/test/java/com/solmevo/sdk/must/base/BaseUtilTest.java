package com.solmevo.sdk.must.base;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.solmevo.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class BaseUtilTest extends SdkTestBase {

    private ComponentName component(String name) {
        return new ComponentName(app, name);
    }

    private int state(String name) {
        return app.getPackageManager().getComponentEnabledSetting(component(name));
    }

    @Test
    public void handleComponents() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String main = app.getApplicationInfo().processName;
        for (String name : new String[]{"com.game.Receiver", "com.game.OtherReceiver", "com.solmevo.Receiver"}) {
            pm.addReceiverIfNotPresent(component(name)).processName = main;
        }
        for (String name : new String[]{"com.game.Service", "com.game.OtherService", "com.game.Listener"}) {
            pm.addServiceIfNotPresent(component(name)).processName = main;
        }
        pm.addIntentFilterForService(component("com.game.Listener"),
            new IntentFilter("android.service.notification.NotificationListenerService"));
        for (String name : new String[]{"com.game.Provider", "com.game.OtherProvider"}) {
            pm.addProviderIfNotPresent(component(name)).processName = main;
        }
        version("current", "v2", "");
        String[] kept = {"com.game.Receiver", "com.solmevo.Receiver", "com.game.Service", "com.game.Listener",
            "com.game.Provider"};
        String[] disabled = {"com.game.OtherReceiver", "com.game.OtherService", "com.game.OtherProvider"};

        BaseUtil.getInstance(app).handleComponents(2);
        for (String name : kept) {
            assertEquals(name, COMPONENT_ENABLED_STATE_DEFAULT, state(name));
        }
        for (String name : disabled) {
            assertEquals(name, COMPONENT_ENABLED_STATE_DISABLED, state(name));
        }

        app.getPackageManager().setComponentEnabledSetting(component("com.game.OtherService"),
            COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        BaseUtil.getInstance(app).handleComponents(2);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("com.game.OtherService"));

        BaseUtil.getInstance(app).handleComponents(0);
        for (String name : disabled) {
            assertEquals(name, COMPONENT_ENABLED_STATE_DEFAULT, state(name));
        }
    }
}
