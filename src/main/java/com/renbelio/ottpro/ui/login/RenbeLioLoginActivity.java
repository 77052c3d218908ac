/*
 * Shows the login form and signs in on a background thread. RemoteActivation.authenticate checks
 * the account against the server that config.json names, and enterApp then moves on from the UI
 * thread. A launch flagged mr_expired_login shows the expiry notice, and TrialGenerator sets up
 * the trial option.
 */
package com.renbelio.ottpro.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renbelio.ottpro.R;

/** The login screen: panel activation, username and password, and the free trial. */
public class RenbeLioLoginActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_active).setOnClickListener(v -> signIn());
        // The main activity sets this flag when the stored exp_date has passed. The tests show
        // accessStatusMessage placing username and device-ID lines before the text.
        if (getIntent().getBooleanExtra("mr_expired_login", false))
            ((TextView) findViewById(R.id.tv_state)).setText(TrialGenerator.accessStatusMessage(this,
                    "Your access has expired. Renew it or sign in with another account."));
        TrialGenerator.install(this);
    }

    /** Signs in off the UI thread against the playlist server that config.json names. */
    private void signIn() {
        String user = ((EditText) findViewById(R.id.edt_auth_user_name)).getText().toString();
        String pass = ((EditText) findViewById(R.id.edt_auth_password)).getText().toString();
        Button button = findViewById(R.id.btn_active);
        TextView state = findViewById(R.id.tv_state);
        // The button stays disabled until sign-in fails, so a second tap cannot start a parallel
        // sign-in.
        button.setEnabled(false);
        state.setText("Signing in...");
        new Thread(() -> {
            try {
                RemoteActivation.authenticate(this, RemoteActivation.config(this).getString("dns"), user, pass);
                runOnUiThread(() -> RemoteActivation.enterApp(this));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    // String.valueOf turns a null message into the text "null" instead of
                    // throwing.
                    state.setText(TrialGenerator.accessStatusMessage(this, String.valueOf(error.getMessage())));
                });
            }
        }, "sign-in").start();
    }
}
