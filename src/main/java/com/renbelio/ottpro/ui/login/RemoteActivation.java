/*
 * Keeps this device's activation in step with a remote panel and sends the launcher and login
 * screens to the right place. begin sends a fresh launch to the login screen marked as a startup
 * login. installLogin shows the device code, wires remote keys to the keyboard, and calls refresh
 * now and then every 15 seconds while the window has focus. refresh runs sync on a worker thread.
 * sync posts the device identity and a per-install secret to the panel, stores the returned code
 * and settings, and checks any assigned playlist with authenticate, which writes the session
 * credentials. Back on the UI thread, the result decides whether to enter the app, restart it or
 * show an error.
 */
package com.renbelio.ottpro.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public final class RemoteActivation {
    /**
     * Preference file for the code, secret, fingerprint, managed flag, retro flag, support fields
     * and last error; the login session itself lives in the separate ottpro_session file.
     */
    private static final String PREF = "maxrebrands_device";
    private static final String MAIN = "com.renbelio.ottpro.TonnyStudioSlcMainActivity";
    /**
     * True while a sync worker runs; it is cleared in the UI callback before any queued request is
     * replayed.
     */
    private static volatile boolean refreshing;
    /**
     * Only the latest request made during a sync is kept; the weak reference lets a queued
     * activity that closes meanwhile be collected and then skipped.
     */
    private static WeakReference<Activity> queuedRefresh;
    private RemoteActivation() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    // Uses the panel-issued code when stored, otherwise a 7-character code derived
    // from the device identity.
    public static String deviceCode(Context context) {
        String code = prefs(context).getString("code", "");
        // A stored panel code is used only when it is exactly 7 characters; anything else falls
        // through to the derived code.
        if (code.length() == 7) return code;
        try {
            // The "|0" suffix is part of the hashed input, so changing it changes every derived
            // code.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((TrialGenerator.deviceIdentity(context) + "|0")
                    .getBytes("UTF-8"));
            long value = 0;
            // Packs the first 5 digest bytes into 40 bits; e.g. bytes 01 02 03 04 05 give
            // 0x0102030405.
            for (int i = 0; i < 5; i++) value = (value << 8) | (digest[i] & 0xff);
            // Dropping 5 bits leaves 35 bits, exactly enough for 7 characters of 5 bits each.
            value >>= 5;
            StringBuilder sb = new StringBuilder();
            // The low 5 bits index the 32-character alphabet and each character is prepended, so
            // the highest remaining bits become the first character.
            for (int i = 0; i < 7; i++) { sb.insert(0, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((int) (value & 31))); value >>= 5; }
            return sb.toString();
        } catch (Exception e) { return "PLEASE WAIT"; }
    }
    /**
     * Returns the stored 64-hex-character secret, or makes one from 32 random bytes; synchronized
     * so two threads cannot each generate and store a different secret.
     */
    private static synchronized String secret(Context context) {
        SharedPreferences prefs = prefs(context);
        String existing = prefs.getString("secret", "");
        if (existing.length() == 64) return existing;
        byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        // commit writes the secret to disk before it is first sent to the panel.
        prefs(context).edit().putString("secret", hex.toString()).commit();
        return hex.toString();
    }
    /**
     * sync needs panel_url and app_token from this bundled asset.
     */
    public static JSONObject config(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("config.json")) { return new JSONObject(read(input)); }
    }
    /**
     * Joins lines without their line breaks and stops once at least 262144 characters are
     * collected; a null stream, such as a missing error body, gives an empty string.
     */
    public static String read(InputStream input) throws Exception {
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
            StringBuilder out = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null && out.length() < 262144) out.append(line);
            return out.toString();
        }
    }
    public static boolean begin(Activity activity) {
        // A launch carrying mr_remote_checked came from enterApp, so the redirect is skipped and
        // the user does not loop back to login.
        if (activity.getIntent().getBooleanExtra("mr_remote_checked", false)) return false;
        Intent intent = new Intent(); intent.setClassName(activity, "com.renbelio.ottpro.ui.login.RenbeLioLoginActivity");
        // Marks the login screen as a startup login, so refresh shows the checking state there.
        intent.putExtra("mr_startup_login", true);
        activity.startActivity(intent); activity.finish(); return true;
    }
    public static boolean isStartupLogin(Activity activity) {
        return activity.getIntent().getBooleanExtra("mr_startup_login", false);
    }
    public static void enterApp(Activity activity) {
        // mr_remote_checked makes begin return false for this launch.
        Intent intent = new Intent(); intent.setClassName(activity, MAIN); intent.putExtra("mr_remote_checked", true);
        activity.startActivity(intent); activity.finish();
    }

    /**
     * Views are looked up by resource name; a name that is not found resolves to id 0.
     */
    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
    /**
     * Locks the login inputs and shows the loader while active; on release, focus goes back to the
     * user field if nothing holds focus, so a remote can still navigate.
     */
    private static void checking(Activity activity, boolean active) {
        String[] ids = {"edt_auth_user_name","edt_auth_password","btn_active","btn_trial"};
        for (String id : ids) { View v = view(activity, id); if (v != null) v.setEnabled(!active); }
        View loader = view(activity, "activation_progress"); if (loader != null) loader.setVisibility(active ? View.VISIBLE : View.GONE);
        TextView state = (TextView) view(activity, "tv_state");
        if (active && state != null) { state.setTextColor(Color.rgb(255, 193, 100)); state.setText("Checking your activation..."); }
        if (!active && activity.getCurrentFocus() == null) { View user = view(activity, "edt_auth_user_name"); if (user != null) user.requestFocus(); }
    }
    private static void recordError(Context context, Exception error) {
        // On a panel-managed device a failed check also logs the session out, written with commit.
        prefs(context).edit().putString("error", error.getMessage() == null ? "Failed to contact the panel." : error.getMessage()).apply();
        if (prefs(context).getBoolean("managed", false)) {
            context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).edit().putBoolean("logged_in", false).commit();
        }
    }
    // Syncs the activation state with the panel in the background; a request made
    // while one is running is queued and handled once it finishes.
    public static void refresh(Activity activity) {
        // A call made while a sync is running only records this activity; it is replayed when the
        // worker finishes.
        if (refreshing) { queuedRefresh = new WeakReference<>(activity); return; }
        refreshing = true;
        boolean loginPage = view(activity, "edt_auth_user_name") != null;
        // Only a login screen opened by begin shows the checking state.
        boolean startupLogin = loginPage && isStartupLogin(activity);
        if (startupLogin) checking(activity, true);
        new Thread(() -> {
            boolean changed; boolean ok;
            try { changed = sync(activity); ok = true; }
            catch (Exception error) {
                // On failure, a managed device that still counts as logged in reports a change, so
                // a non-login screen restarts; this is read before recordError logs it out.
                changed = prefs(activity).getBoolean("managed", false)
                        && activity.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE)
                        .getBoolean("logged_in", false);
                ok = false; recordError(activity, error);
            }
            final boolean finalChanged = changed, finalOk = ok;
            activity.runOnUiThread(() -> {
                // Cleared before the queued call below, so the replay starts a new sync instead of
                // being queued again.
                refreshing = false;
                Activity current = queuedRefresh == null ? null : queuedRefresh.get();
                queuedRefresh = null;
                // A different queued activity that is still live takes over: it restarts if the
                // sync changed something and it is not a login screen, otherwise it runs its own
                // sync, and the original activity gets no update.
                if (current != null && current != activity && !current.isDestroyed() && !current.isFinishing()) {
                    if (finalChanged && view(current, "edt_auth_user_name") == null) restart(current);
                    else refresh(current);
                    return;
                }
                if (activity.isDestroyed() || activity.isFinishing()) return;
                TextView idLabel = activity.findViewById(activity.getResources()
                        .getIdentifier("tv_mac_hash_id", "id", activity.getPackageName()));
                if (idLabel != null) idLabel.setText("ID: " + deviceCode(activity));
                View retro = activity.findViewById(activity.getResources()
                        .getIdentifier("iv_retro_arcade", "id", activity.getPackageName()));
                if (retro != null) retro.setVisibility(retroEnabled(activity) ? View.VISIBLE : View.GONE);
                if (loginPage) {
                    if (startupLogin) {
                        checking(activity, false);
                        // startupLogin is read from the intent on each refresh, so clearing it
                        // stops later polls from showing the checking state again.
                        activity.getIntent().putExtra("mr_startup_login", false);
                    }
                    // Enters the app only after a successful sync with a live session, and not
                    // when the screen was opened with mr_expired_login.
                    if (finalOk && !activity.getIntent().getBooleanExtra("mr_expired_login", false) && activity.getSharedPreferences("ottpro_session",
                            Context.MODE_PRIVATE).getBoolean("logged_in", false)) {
                        enterApp(activity); return;
                    }
                }
                else if (finalChanged) { restart(activity); return; }
                // Messages are shown only on screens that have the ID label.
                if (idLabel != null) {
                    String error = prefs(activity).getString("error", "");
                    if (!error.isEmpty()) {
                        TextView state = activity.findViewById(activity.getResources()
                                .getIdentifier("tv_state", "id", activity.getPackageName()));
                        if (state != null) state.setText(error);
                    } else if (startupLogin) {
                        TextView state = (TextView) view(activity, "tv_state");
                        if (state != null) state.setText("Sign in with your account or activate using the ID above.");
                    }
                }
            });
        }, "device-refresh").start();
    }
    public static void installLogin(Activity activity) {
        TextView idLabel = activity.findViewById(activity.getResources().getIdentifier("tv_mac_hash_id", "id", activity.getPackageName()));
        if (idLabel != null) { idLabel.setText("ID: " + deviceCode(activity)); idLabel.setTextSize(13f); }
        // Open the soft keyboard when a remote's OK/Enter key is pressed on a login field.
        for (String id : new String[]{"edt_auth_user_name","edt_auth_password"}) {
            EditText field = (EditText) view(activity, id); if (field == null) continue;
            field.setOnKeyListener((v, keyCode, event) -> {
                // Every branch returns false, so the field's normal key handling still runs after
                // the keyboard is requested.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                        && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                // Acts on key down only, so one press does not request the keyboard twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    field.requestFocus();
                    InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (input != null) input.showSoftInput(field, 0);
                }
                return false;
            });
        }
        refresh(activity);
        // The no-argument Handler binds to the calling thread's looper, so installLogin must run
        // on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Polls every 15 seconds but syncs only while the window has focus; the loop ends once
            // the activity is finishing or destroyed.
            if (activity.hasWindowFocus()) refresh(activity);
            handler.postDelayed(this, 15000);
        }}, 15000);
    }
    /**
     * Defaults to enabled until the panel sends a value.
     */
    public static boolean retroEnabled(Context context) { return prefs(context).getBoolean("retro_enabled", true); }
    public static void restart(Activity activity) {
        Intent intent = new Intent(); intent.setClassName(activity, MAIN);
        // Clearing the task drops the old screens, so the main screen reloads with the new
        // session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent); activity.finish();
    }
    // Returns true when the playlist changed and the application must restart once.
    private static boolean sync(Context context) throws Exception {
        // Trailing slashes are stripped so the endpoint path is joined with a single slash; e.g. a
        // panel URL ending in "//" loses both.
        JSONObject cfg = config(context); String panel = cfg.getString("panel_url").replaceAll("/+$", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(panel + "/api/device-activation.php").openConnection();
        connection.setConnectTimeout(8000); connection.setReadTimeout(10000); connection.setUseCaches(false);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("X-App-Token", cfg.getString("app_token"));
        // The master token is read by reflection from a static field; a missing class or field
        // throws and the sync fails.
        connection.setRequestProperty("X-Master-Token", (String) Class.forName(
                "com.renbelio.ottpro.data.AppConfigRenbeLio").getField("SECURITY_TOKEN").get(null));
        String body = "identity=" + TrialGenerator.deviceIdentity(context) + "&secret=" + secret(context);
        byte[] bytes = body.getBytes("UTF-8"); connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        int status = connection.getResponseCode();
        // A 4xx or 5xx body comes from the error stream, which may be null and then reads as
        // empty.
        String response = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        // 403 gets its own message; any other non-200 status is treated as a retry.
        if (status == HttpURLConnection.HTTP_FORBIDDEN) throw new IOException("Device not authorized. Ask the administrator to register this ID.");
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("Unable to check activation. We will try again.");
        JSONObject json = new JSONObject(response); if (!json.optBoolean("ok")) throw new IOException("Activation is unavailable in the panel.");
        // The code, retro flag and support fields are saved on every successful check, and the
        // previous error is cleared.
        prefs(context).edit().putString("code", json.getString("code"))
                .putBoolean("retro_enabled", json.optBoolean("retro_enabled", true))
                .putString("support_phone", json.optString("support_phone", ""))
                .putLong("support_checked", System.currentTimeMillis()).remove("error").commit();
        // changed starts as the managed flag: losing an assignment matters only if the device was
        // managed.
        JSONObject assignment = json.optJSONObject("assignment"); boolean changed = prefs(context).getBoolean("managed", false);
        // With no assignment, a managed device is logged out and reported as changed, and an
        // unmanaged one is left alone.
        if (assignment == null) { if (changed) { clearManaged(context); return true; } return false; }
        // A disabled assignment logs out but keeps managed true, so later failures also log out;
        // it reports a change only if a session was active.
        if (assignment.optInt("enabled", 0) != 1) {
            boolean active = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE)
                    .getBoolean("logged_in", false);
            clearManaged(context);
            prefs(context).edit().putBoolean("managed", true).putString("error",
                    "Activation is disabled in the panel. Contact the administrator.").commit();
            return active;
        }
        String playlist = assignment.getString("playlist_url");
        // The fingerprint covers both the URL and the revision, so raising the revision forces a
        // new login even with the same URL.
        String fingerprint = sha256(playlist + "|" + assignment.optString("revision", ""));
        if (fingerprint.equals(prefs(context).getString("fingerprint", "")) && context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).getBoolean("logged_in", false)) return false;
        // Set before validation, so if authenticate fails, recordError logs the device out.
        prefs(context).edit().putBoolean("managed", true).commit();
        Uri uri = Uri.parse(playlist); String user = uri.getQueryParameter("username"), pass = uri.getQueryParameter("password");
        if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) throw new IOException("M3U playlist has no username or password. Check its settings in the panel.");
        String path = uri.getPath(); authenticate(context, uri.getScheme() + "://" + uri.getEncodedAuthority() + path.substring(0, path.lastIndexOf('/') + 1), user, pass);
        // The fingerprint is saved only after authenticate succeeds, so a failed login is tried
        // again on the next sync.
        prefs(context).edit().putString("fingerprint", fingerprint).remove("error").commit(); return true;
    }
    private static void clearManaged(Context context) {
        // Removes the stored credentials and logs out, then forgets the fingerprint so that a
        // later assignment logs in again.
        context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).edit().putBoolean("logged_in", false).remove("username").remove("password").remove("server_url").commit();
        prefs(context).edit().remove("fingerprint").putBoolean("managed", false).commit(); clearCache();
    }
    public static void authenticate(Context context, String server, String user, String pass) throws Exception {
        // Normalises to exactly one trailing slash; e.g. base// becomes base/.
        server = server.replaceAll("/+$", "") + "/";
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8")).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setUseCaches(false);
        int status = connection.getResponseCode(); String response = read(status < 400 ? connection.getInputStream() : connection.getErrorStream()); connection.disconnect();
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("The playlist server returned HTTP " + status + ".");
        JSONObject info = new JSONObject(response).optJSONObject("user_info");
        // Requires auth 1 and status active in user_info; a missing block fails too.
        if (info == null || info.optInt("auth", 0) != 1 || !"active".equalsIgnoreCase(info.optString("status", "")))
            throw new IOException("The playlist is invalid, inactive, or blocked. Contact the administrator.");
        // exp_date is in seconds; 0 or a missing value means no expiry.
        long expires = info.optLong("exp_date", 0); if (expires > 0 && expires <= System.currentTimeMillis() / 1000) throw new IOException("The playlist has expired. Contact the administrator.");
        // Written with commit, so the UI callback reads logged_in as true right after sync
        // returns.
        context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE).edit().putString("server_url", server).putString("username", user).putString("password", pass).putString("exp_date", info.optString("exp_date", "")).putBoolean("logged_in", true).commit();
        // setActiveDns is reached by reflection; unlike clearCache, a failure here throws to the
        // caller.
        Class<?> config = Class.forName("com.renbelio.ottpro.data.AppConfigRenbeLio"); config.getMethod("setActiveDns", String.class).invoke(config.getField("INSTANCE").get(null), server); clearCache();
    }
    /**
     * Reflection failures are ignored, so a missing cache class does not block activation.
     */
    private static void clearCache() { try { Class<?> cache = Class.forName("com.renbelio.ottpro.data.RenbeLioCache"); cache.getMethod("clear").invoke(cache.getField("INSTANCE").get(null)); } catch (Exception ignored) {} }
    /**
     * Returns SHA-256 as 64 lowercase hex characters.
     */
    private static String sha256(String value) throws Exception { byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); StringBuilder out = new StringBuilder(); for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
}
