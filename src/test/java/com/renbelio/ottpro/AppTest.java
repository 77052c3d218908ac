/*
 * Base class for the Robolectric app tests. A fresh PanelServer starts before each test and stops
 * after it. launchAs sets the Android ID the app reads, then starts the main activity. The helpers
 * sign in through the UI, read a view's text and compare screen classes.
 */
package com.renbelio.ottpro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.PanelServer;

/** Runs the app in its host against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String MAIN = "com.renbelio.ottpro.TonnyStudioSlcMainActivity";
    /** The stand-in's registered example device, whose ID is VMBEXZV. */
    protected static final String REGISTERED = "livingroom-tv";
    protected final Host host = new Host();
    protected PanelServer server;

    @Before public void startServers() throws Exception { server = PanelServer.start(); }

    @After public void stopServers() { server.stop(); }

    protected Intent main() { return new Intent().setClassName(RuntimeEnvironment.getApplication(), MAIN); }

    protected Activity launchAs(String androidId) {
        // The ID must be set before launch, because the app reads it as it starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return host.launch(main());
    }

    /** Signs in on the login screen as a user would; returns the screen that follows. */
    protected Activity signIn(String user, String password) {
        host.step("type edt_auth_user_name " + user);
        host.step("type edt_auth_password " + password);
        host.step("click btn_active");
        return host.settle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void assertScreen(Class<?> expected, Activity actual) {
        // Compares class names, so a failure message shows both names.
        assertEquals(expected.getName(), actual.getClass().getName());
    }
}
