/*
 * Requests a trial account from the panel and logs in with it, and supplies the stable device
 * identity that RemoteActivation hashes and sends. install shows and wires the trial button, then
 * hands the screen to RemoteActivation.installLogin whether or not the button exists. A click runs
 * start, which disables the buttons and posts the identity to the panel on a worker thread. Back
 * on the UI thread it either fills the login fields and clicks the activate button, or restores
 * the buttons and shows the error. The busy flag is cleared on either outcome and makes clicks do
 * nothing while a request is running.
 */
package com.renbelio.ottpro.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Adds a trial button to the activation screen. The trial account is requested
 * from the panel and its credentials are filled into the login form.
 */
public final class TrialGenerator {
    /**
     * Set in start and cleared only on the UI thread after success or failure.
     */
    private static volatile boolean busy;

    private TrialGenerator() {}

    public static void install(final Activity activity) {
        final Button trial = activity.findViewById(id(activity, "btn_trial"));
        if (trial == null) {
            RemoteActivation.installLogin(activity);
            return;
        }
        trial.setVisibility(View.VISIBLE);
        trial.setFocusable(true);
        trial.setEnabled(true);
        trial.setText("GET FREE TRIAL");
        trial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Scales the button up slightly while focused, so remote users can see which
                // control is selected.
                float scale = hasFocus ? 1.08f : 1f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(140).start();
            }
        });
        trial.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { start(activity, trial); }
        });

        RemoteActivation.installLogin(activity);
    }

    /**
     * synchronized together with busy, so two quick clicks cannot both start a request.
     */
    private static synchronized void start(final Activity activity, final Button trial) {
        if (busy) return;
        busy = true;
        final Button active = activity.findViewById(id(activity, "btn_active"));
        trial.setEnabled(false);
        trial.setText("GERANDO...");
        if (active != null) active.setEnabled(false);
        setState(activity, "Creating your trial, please wait...");

        new Thread(new Runnable() { @Override public void run() {
            try {
                String panel = panelUrl(activity);
                // An empty panel_url fails before any network call and goes to the error path.
                if (panel.length() == 0) throw new Exception("Panel URL is not configured.");

                String body = "identity=" + URLEncoder.encode(deviceIdentity(activity), "UTF-8")
                        + "&platform=android";
                HttpURLConnection http = (HttpURLConnection) new URL(panel + "/gerar-teste/index.php")
                        .openConnection();
                http.setConnectTimeout(10000);
                http.setReadTimeout(25000);
                http.setInstanceFollowRedirects(true);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                http.setRequestProperty("Accept", "application/json");
                byte[] payload = body.getBytes("UTF-8");
                http.setFixedLengthStreamingMode(payload.length);
                http.getOutputStream().write(payload);

                int status = http.getResponseCode();
                // 2xx and 3xx bodies come from the input stream and others from the error stream;
                // a null stream reads as empty, and parsing that throws into the catch.
                InputStream stream = status >= 200 && status < 400 ? http.getInputStream() : http.getErrorStream();
                String response = read(stream);
                http.disconnect();

                JSONObject result = new JSONObject(response);
                // The panel signals success with result true; its error text, if any, becomes the
                // message shown.
                if (!result.optBoolean("result", false)) {
                    throw new Exception(result.optString("error", "Unable to create the trial."));
                }
                final String username = result.optString("username", "").trim();
                final String password = result.optString("password", "");
                if (username.length() == 0 || password.length() == 0) {
                    throw new Exception("The panel returned empty credentials.");
                }
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    // The screen may have closed while the request ran.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    EditText user = activity.findViewById(id(activity, "edt_auth_user_name"));
                    EditText pass = activity.findViewById(id(activity, "edt_auth_password"));
                    Button active = activity.findViewById(id(activity, "btn_active"));
                    if (user != null) { user.setEnabled(true); user.setText(username); }
                    if (pass != null) { pass.setEnabled(true); pass.setText(password); }
                    setState(activity, "Trial created. Signing in automatically...");
                    trial.setText("TRIAL CREATED");
                    // busy is cleared before the click, so the login that click starts runs with
                    // the trial already released.
                    busy = false;
                    if (active != null) {
                        active.setEnabled(true);
                        // Clicking activate submits the filled credentials through the screen's
                        // own login handler.
                        active.performClick();
                    }
                }});
            } catch (final Exception error) {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    String message = error.getMessage();
                    // An exception with no message falls back to a generic connection message.
                    if (message == null || message.trim().length() == 0) {
                        message = "Connection failed. Please try again.";
                    }
                    setState(activity, message);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    trial.setText("GET FREE TRIAL");
                    trial.setEnabled(true);
                    trial.requestFocus();
                    Button active = activity.findViewById(id(activity, "btn_active"));
                    if (active != null) active.setEnabled(true);
                    busy = false;
                }});
            }
        }}, "maxrebrands-trial").start();
    }

    private static int id(Activity activity, String name) {
        // Returns 0 when no view id of that name exists.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void setState(Activity activity, String message) {
        TextView state = activity.findViewById(id(activity, "tv_state"));
        if (state != null) state.setText(message);
    }

    private static String panelUrl(Activity activity) throws Exception {
        String config = read(activity.getAssets().open("config.json"));
        // Returns panel_url trimmed and without trailing slashes, or empty if the key is absent.
        return new JSONObject(config).optString("panel_url", "").trim().replaceAll("/+$", "");
    }

    public static String deviceIdentity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("maxrebrands_trial", Context.MODE_PRIVATE);
        String value = prefs.getString("trial_identity", "");
        // A stored identity is reused only when it is at least 8 characters long.
        if (value != null && value.length() >= 8) return value;
        // This value is kept if hashing throws.
        value = "indisponivel";
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Devices without an Android ID all hash the same fixed input and so share one
            // identity.
            if (androidId == null || androidId.length() == 0) androidId = "ottpro-device";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(androidId.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // MD5 gives 32 lowercase hex characters.
            for (byte current : bytes) hex.append(String.format("%02x", current & 0xff));
            value = hex.toString();
        } catch (Exception ignored) {}
        // Saved even when it is the fallback, so later calls reuse it instead of hashing again.
        prefs.edit().putString("trial_identity", value).apply();
        return value;
    }

    /** Builds the user/ID block shown in access notices. */
    public static String accessStatusMessage(Context context, String status) {
        String user = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE)
                .getString("username", "");
        // A blank or missing username is shown as "Not identified".
        if (user == null || user.trim().length() == 0) user = "Not identified";
        return "Username: " + user + "\nDevice ID: " + RemoteActivation.deviceCode(context)
                + "\n\n" + status;
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder output = new StringBuilder(); String line;
        while ((line = reader.readLine()) != null && output.length() < 65536) output.append(line);
        reader.close();
        return output.toString();
    }
}
