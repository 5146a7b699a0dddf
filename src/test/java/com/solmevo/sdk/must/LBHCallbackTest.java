package com.solmevo.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.androidref.android.app.ServiceRef;

import org.junit.Test;

/**
 * Covers the H callbacks that rewrite CREATE_SERVICE messages to a stub service.
 */
public class LBHCallbackTest extends SdkTestBase {
    private static final String STUB = LBHCallback.StubService.class.getName();

    /**
     * One token is shared by every message here, and StubService.sServices is keyed by it.
     */
    private IBinder token = new Binder();

    /** A CREATE_SERVICE message as ActivityThread's H receives it. */
    private Message createService(String name) throws Exception {
        // CreateServiceData has a non-public no-arg constructor, so it is built by reflection.
        java.lang.reflect.Constructor<?> ctor = ActivityThreadRef.CreateServiceDataRef.sClass.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object data = ctor.newInstance();
        ServiceInfo info = new ServiceInfo();
        info.name = name;
        ActivityThreadRef.CreateServiceDataRef.info.set(data, info);
        ActivityThreadRef.CreateServiceDataRef.token.set(data, token);
        return Message.obtain(null, LBHCallback.CREATE_SERVICE, data);
    }

    /** Runs the message through the callback and gives the service name that goes on. */
    private String handle(Handler.Callback callback, String name) throws Exception {
        Message msg = createService(name);
        // The callback always returns false, so the system handler still creates the service under
        // the possibly rewritten name.
        assertFalse(callback.handleMessage(msg));
        return ActivityThreadRef.CreateServiceDataRef.info.get(msg.obj).name;
    }

    @Test
    public void callbacksRedirectTheServicesTheyBlock() throws Exception {
        String sdk = "com.excelliance.kxqp.Svc";
        String game = "com.game.Svc";
        // MainProcCallback redirects com.excelliance services to the stub, keeping the real name
        // under the token, and lets game services through.
        assertEquals(STUB, handle(new MainProcCallback(app), sdk));
        // remove leaves the map empty for the next case.
        assertEquals(sdk, LBHCallback.StubService.sServices.remove(token));
        assertEquals(game, handle(new MainProcCallback(app), game));

        // SamSungCallback redirects only when constructed with true.
        assertEquals(STUB, handle(new SamSungCallback(app, true), sdk));
        assertEquals(sdk, handle(new SamSungCallback(app, false), sdk));

        // LBMainHCallback works the other way round: game services go to the stub and SDK services
        // pass.
        assertEquals(STUB, handle(new LBMainHCallback(app), game));
        assertEquals(game, LBHCallback.StubService.sServices.get(token));
        assertEquals(sdk, handle(new LBMainHCallback(app), sdk));
    }

    @Test
    public void stubServiceRestoresTheOriginalNameOnceAndStops() throws Exception {
        // StubService looks its real name up by token, restores it, and stops itself.
        LBHCallback.StubService.sServices.put(token, "com.game.Svc");
        LBHCallback.StubService stub = new LBHCallback.StubService();
        ServiceRef.mToken.set(stub, token);
        stub.onCreate();
        assertEquals("com.game.Svc", ServiceRef.mClassName.get(stub));
        assertTrue(shadowOf(stub).isStoppedBySelf());

        // The map entry is consumed, so a second stub with the same token gets no name.
        LBHCallback.StubService again = new LBHCallback.StubService();
        ServiceRef.mToken.set(again, token);
        again.onCreate();
        assertNull(ServiceRef.mClassName.get(again));
    }

    @Test
    public void mainCallbackHandsGActivityToThePluginManager() throws Exception {
        Object record = Class.forName("android.app.ActivityThread$ActivityClientRecord").getConstructor().newInstance();
        java.lang.reflect.Field intent = record.getClass().getDeclaredField("intent");
        intent.setAccessible(true);
        LBMainHCallback callback = new LBMainHCallback(app);

        intent.set(record, new Intent().setComponent(new ComponentName(app, "com.game.MainActivity")));
        // An ordinary activity is not handled, and nothing is started.
        assertFalse(callback.handleMessage(Message.obtain(null, LBHCallback.LAUNCH_ACTIVITY, record)));
        assertNull(shadowOf(app).getNextStartedActivity());

        intent.set(record, new Intent().setComponent(new ComponentName(app, "com.igexin.sdk.GActivity")));
        // GActivity is taken over: the message is consumed and the activity is started again from
        // the app context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(callback.handleMessage(Message.obtain(null, LBHCallback.LAUNCH_ACTIVITY, record)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.igexin.sdk.GActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
