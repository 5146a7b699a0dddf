package com.solmevo.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solmevo.sdk.SdkTestBase;

import org.junit.Test;

/**
 * Each module name is its own SharedPreferences file of the same name, which Context can also read
 * directly.
 */
public class PreferencesHelperTest extends SdkTestBase {
    private static final String MODULE = "lebian_module_userinfo";

    @Test
    public void eachModuleIsItsOwnPreferencesFile() {
        PreferencesHelper.putBoolean(app, MODULE, "b", true);
        PreferencesHelper.putInt(app, MODULE, "i", 3);
        PreferencesHelper.putLong(app, MODULE, "l", 4L);
        PreferencesHelper.putString(app, MODULE, "s", "x");
        assertTrue(PreferencesHelper.getBoolean(app, MODULE, "b", false));
        assertEquals(3, PreferencesHelper.getInt(app, MODULE, "i", 0));
        assertEquals(4L, PreferencesHelper.getLong(app, MODULE, "l", 0));
        assertEquals("x", PreferencesHelper.getString(app, MODULE, "s", null));
        assertEquals("x", app.getSharedPreferences(MODULE, Context.MODE_PRIVATE).getString("s", null));
        assertNull(PreferencesHelper.getString(app, "lebian_module_crash", "s", null));
        assertEquals(4, PreferencesHelper.getAll(app, MODULE).size());

        // "s" holds a string, so reading it as an int gives the default 9 rather than an error.
        assertEquals(9, PreferencesHelper.getInt(app, MODULE, "s", 9));

        PreferencesHelper.remove(app, MODULE, "s");
        assertEquals("d", PreferencesHelper.getString(app, MODULE, "s", "d"));
        // clear empties the whole module file, not just one key.
        PreferencesHelper.clear(app, MODULE);
        assertFalse(PreferencesHelper.getBoolean(app, MODULE, "b", false));
        assertTrue(PreferencesHelper.getAll(app, MODULE).isEmpty());
    }
}
