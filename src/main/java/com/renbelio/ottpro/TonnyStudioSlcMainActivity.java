/*
 * Decides at launch whether the device goes to the login screen or stays on the home screen, and
 * then builds the home screen. RemoteActivation.begin runs first and may take over the launch.
 * Next the stored session's expiry is checked and the active server is restored from the session.
 * Only then are the layout, retro integration, support button and highlights set up, and a panel
 * refresh runs last.
 */
package com.renbelio.ottpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renbelio.ottpro.data.AppConfigRenbeLio;
import com.renbelio.ottpro.ui.common.SupportDialog;
import com.renbelio.ottpro.ui.highlights.Highlights;
import com.renbelio.ottpro.ui.login.RemoteActivation;
import com.renbelio.ottpro.ui.login.RenbeLioLoginActivity;
import com.renbelio.ottpro.ui.retro.RetroIntegration;

/** The launcher and home screen. */
public class TonnyStudioSlcMainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When begin returns true it has taken over this launch, so none of the home screen is
        // built.
        if (RemoteActivation.begin(this)) return;
        SharedPreferences session = getSharedPreferences("ottpro_session", MODE_PRIVATE);
        // exp_date is in epoch seconds; zero or none means no expiry.
        String expires = session.getString("exp_date", "");
        // The pattern guards parseLong, since up to 18 digits always fit in a long. Example: an
        // exp_date of "1000" lies long in the past, so the login screen opens with the expiry
        // notice. A value such as "abc", or a missing one, skips the check entirely.
        if (expires.matches("[0-9]{1,18}") && Long.parseLong(expires) > 0 && Long.parseLong(expires) <= System.currentTimeMillis() / 1000) {
            startActivity(new Intent(this, RenbeLioLoginActivity.class).putExtra("mr_expired_login", true));
            finish();
            return;
        }
        // After a restart of the process, the session's server is the one in use.
        if (AppConfigRenbeLio.INSTANCE.getActiveDns() == null) AppConfigRenbeLio.INSTANCE.setActiveDns(session.getString("server_url", null));
        setContentView(R.layout.activity_main);
        RetroIntegration.install(this);
        findViewById(R.id.btn_support).setOnClickListener(v -> SupportDialog.show(this));
        // Highlights loads the catalog, which builds its URLs from the active server, so this call
        // must follow the restore above.
        Highlights.show(this, findViewById(R.id.highlights));
        RemoteActivation.refresh(this);
    }
}
