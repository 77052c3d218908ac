/*
 * Drives the app end to end against the test PanelServer, whose data object can be edited between
 * steps to change what the panel answers. Each test launches the main activity as either an
 * unknown device (null Android ID) or the registered one. It then checks the screen shown, the
 * session preferences and the status texts. Editing device() and calling RemoteActivation.refresh
 * stands for a change made in the panel, and host.settle returns the screen that ends up on top.
 */
package com.renbelio.ottpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.renbelio.ottpro.ui.login.RemoteActivation;
import com.renbelio.ottpro.ui.login.RenbeLioLoginActivity;
import com.renbelio.ottpro.ui.retro.RetroCatalogActivity;

import org.json.JSONObject;
import org.junit.Test;

public class ActivationTest extends AppTest {
    /**
     * Returns the server's live record for the registered device, so edits to it change the
     * panel's next reply.
     */
    private JSONObject device() throws Exception { return server.data.getJSONObject("devices").getJSONObject("VMBEXZV"); }

    /**
     * A null Android ID still yields the device ID XFXAL8X, which the panel refuses, so the app
     * stays on login.
     */
    @Test public void unregisteredDeviceStaysOnLoginWithItsIdAndThePanelsRefusal() {
        Activity login = launchAs(null);
        assertScreen(RenbeLioLoginActivity.class, login);
        assertEquals("ID: XFXAL8X", text(login, R.id.tv_mac_hash_id));
        assertEquals("Device not authorized. Ask the administrator to register this ID.", text(login, R.id.tv_state));
    }

    /**
     * The retro button follows the panel's retro_enabled flag, and turning the flag off then
     * refreshing hides the button without a relaunch.
     */
    @Test public void registeredDeviceEntersHomeAndSeesRetroOnlyWhenEnabled() throws Exception {
        Activity home = launchAs(REGISTERED);
        assertScreen(TonnyStudioSlcMainActivity.class, home);
        assertEquals("ID: VMBEXZV", text(home, R.id.tv_mac_hash_id));
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_retro_arcade).getVisibility());
        host.step("click iv_retro_arcade");
        assertScreen(RetroCatalogActivity.class, host.settle());
        host.step("key BACK");
        device().put("retro_enabled", false);
        RemoteActivation.refresh(host.settle());
        assertEquals(View.GONE, host.settle().findViewById(R.id.iv_retro_arcade).getVisibility());
    }

    /**
     * Each refused account shows the server's reason in the status line, and only the valid demo
     * account reaches the home screen.
     */
    @Test public void signInShowsWhyAnAccountIsRefused() {
        launchAs(null);
        assertTrue(text(signIn("demo", "wrong"), R.id.tv_state).endsWith("The playlist is invalid, inactive, or blocked. Contact the administrator."));
        assertTrue(text(signIn("blocked", "blocked123"), R.id.tv_state).endsWith("inactive, or blocked. Contact the administrator."));
        String expired = text(signIn("oldclient", "old123"), R.id.tv_state);
        // The status starts with username and device lines, and the username reads Not identified
        // because no session exists yet.
        assertTrue(expired, expired.startsWith("Username: Not identified\nDevice ID: XFXAL8X\n\n") && expired.endsWith("The playlist has expired. Contact the administrator."));
        assertScreen(TonnyStudioSlcMainActivity.class, signIn("demo", "demo123"));
    }

    /**
     * After a trial session is created, relaunching still shows login for this device, and a
     * second trial request is refused.
     */
    @Test public void trialSignsInOnItsOwnAndOnlyOnce() {
        launchAs(null);
        host.step("click btn_trial");
        Activity home = host.settle();
        assertScreen(TonnyStudioSlcMainActivity.class, home);
        assertTrue(home.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).getString("username", "").startsWith("trial"));
        Activity login = host.launch(main());
        assertScreen(RenbeLioLoginActivity.class, login);
        host.step("click btn_trial");
        assertEquals("A free trial was already created for this device.", text(host.settle(), R.id.tv_state));
    }

    /**
     * Raising the assignment's revision with a new playlist makes refresh sign in as demo.
     * Removing the assignment signs out, setting logged_in to false. Setting enabled to 0 shows
     * the disabled notice.
     */
    @Test public void panelChangesSignInAgainSignOutOrDisable() throws Exception {
        launchAs(REGISTERED);
        JSONObject assignment = device().getJSONObject("assignment").put("revision", "2")
                .put("playlist_url", "http://127.0.0.1:8765/get.php?username=demo&password=demo123");
        RemoteActivation.refresh(host.top());
        Activity home = host.settle();
        assertScreen(TonnyStudioSlcMainActivity.class, home);
        assertEquals("demo", home.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).getString("username", ""));
        device().remove("assignment");
        RemoteActivation.refresh(home);
        Activity login = host.settle();
        assertScreen(RenbeLioLoginActivity.class, login);
        assertFalse(login.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).getBoolean("logged_in", true));
        device().put("assignment", assignment.put("enabled", 0));
        RemoteActivation.refresh(login);
        assertEquals("Activation is disabled in the panel. Contact the administrator.", text(host.settle(), R.id.tv_state));
    }

    @Test public void expiredSessionOpensLoginWithTheAccessNotice() {
        Activity home = launchAs(REGISTERED);
        // An exp_date of 1000 seconds lies long in the past, so the main activity's expiry check
        // sends the next launch to login.
        home.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).edit().putString("exp_date", "1000").commit();
        Activity login = host.launch(main());
        assertScreen(RenbeLioLoginActivity.class, login);
        assertEquals("Username: livingroom\nDevice ID: VMBEXZV\n\nYour access has expired. Renew it or sign in with another account.",
                text(login, R.id.tv_state));
    }

    /**
     * An empty support_phone swaps the QR dialog for the unavailable notice and drops the contact
     * heading.
     */
    @Test public void supportShowsThePanelsNumberAsQrOrThatItIsUnavailable() throws Exception {
        launchAs(REGISTERED);
        host.step("click btn_support");
        host.settle();
        assertTrue(host.text().contains("Scan the QR code below with your phone to contact our support team.\n[Support contact QR code]"));
        assertTrue(host.text().contains("CONTACT SUPPORT"));
        host.step("click BACK");
        device().put("support_phone", "");
        host.step("click btn_support");
        host.settle();
        assertTrue(host.text().contains("Support is currently unavailable."));
        assertFalse(host.text().contains("CONTACT SUPPORT"));
    }
}
