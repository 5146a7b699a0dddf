package com.solmevo.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import com.solmevo.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * LBCallImpl reaches either a content provider, by authority, or a service, by class name.
 */
public class LBCallImplTest extends SdkTestBase {
    private static final String AUTHORITY = "com.solmevo.sdk.crashhandler.call";

    /** A provider of the same package that answers call() with what it was given. */
    public static class CallProvider extends ContentProvider {
        /**
         * This is static so the test can make every call throw from outside the provider instance.
         */
        static boolean dead;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (dead) {
                throw new IllegalStateException("provider died");
            }
            // The extras are copied into the answer so the caller can check they arrived (n = 7).
            Bundle answer = new Bundle(extras);
            answer.putString("answer", method + ":" + arg);
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * This reads the private client to check that it is dropped and acquired again.
     */
    private static Object client(LBCallImpl impl) throws Exception {
        Field field = LBCallImpl.class.getDeclaredField("mProviderClient");
        field.setAccessible(true);
        return field.get(impl);
    }

    private String call(LBCallImpl impl) throws Exception {
        Bundle extra = new Bundle();
        extra.putInt("n", 7);
        Bundle answer = impl.call("getInfo", "x", extra);
        assertEquals(7, answer.getInt("n"));
        return answer.getString("answer");
    }

    @Test
    public void callGoesToTheProviderAndReacquiresItAfterRelease() throws Exception {
        Robolectric.setupContentProvider(CallProvider.class, AUTHORITY);
        LBCallImpl impl = new LBCallImpl(app, AUTHORITY, null);
        assertTrue(impl.isAvailable());
        assertEquals("getInfo:x", call(impl));
        Object client = client(impl);
        // release closes the client and clears the field. The next call acquires a fresh one.
        impl.release();
        assertTrue(shadowOf((ContentProviderClient) client).isReleased());
        assertNull(client(impl));
        assertEquals("getInfo:x", call(impl));
        assertNotSame(client, client(impl));

        // A call that throws also drops the client, so the call after it starts clean.
        CallProvider.dead = true;
        try {
            call(impl);
            fail();
        } catch (Exception e) {
        } finally {
            CallProvider.dead = false;
        }
        assertNull(client(impl));
    }

    @Test
    public void nothingToCall() throws Exception {
        // With no provider on this authority and no service, isAvailable is false and call throws
        // with a fixed message.
        LBCallImpl impl = new LBCallImpl(app, "com.solmevo.sdk.crashhandler.none", null);
        assertFalse(impl.isAvailable());
        try {
            impl.call("getInfo", null, null);
            fail();
        } catch (AndroidRuntimeException e) {
            assertEquals("Call is not supported !!", e.getMessage());
        }
    }

    @Test
    public void serviceIsAvailableOnlyInAnotherProcess() {
        String main = app.getApplicationInfo().processName;
        // A service in the app's own process does not count. Only one in a separate process makes
        // the call available.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, "com.game.Own")).processName = main;
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, "com.game.Remote")).processName = main + ":remote";
        assertFalse(new LBCallImpl(app, null, "com.game.Own").isAvailable());
        assertTrue(new LBCallImpl(app, null, "com.game.Remote").isAvailable());
    }
}
