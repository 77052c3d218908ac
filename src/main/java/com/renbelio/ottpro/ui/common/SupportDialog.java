/*
 * Shows a modal support dialog that waits for a freshly stored support phone number, then shows it
 * as a QR code with a contact button. show builds the whole view tree and shows the dialog. It
 * then reads the current "support_checked" value, starts RemoteActivation.refresh, and polls
 * shared preferences on the main thread every 200 ms for up to 12 seconds until that value grows.
 * normalize cleans the stored number and qr encodes it. If either rejects it, the dialog reports
 * that support is unavailable. Dismissing the dialog cancels the pending poll.
 */
package com.renbelio.ottpro.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renbelio.ottpro.ui.login.RemoteActivation;

public final class SupportDialog {
    /**
     * Keeps only digits and drops one leading "00" prefix, then accepts 8 to 15 digits with a
     * non-zero first digit; anything else, null included, becomes "". Example: "00 12 3456 7890"
     * gives "1234567890", while "0123" gives "".
     */
    public static String normalize(String value) {
        String p = value == null ? "" : value.replaceAll("[^0-9]", "");
        if (p.startsWith("00")) p = p.substring(2);
        return p.matches("[1-9][0-9]{7,14}") ? p : "";
    }

    /**
     * Either returns a complete code or throws, because normalize's empty result is turned into an
     * IllegalArgumentException before encoding the chat link at 360 by 360 modules.
     */
    public static Bitmap qr(String phone) throws Exception {
        String p = normalize(phone);
        if (p.isEmpty()) throw new IllegalArgumentException("Empty support");
        BitMatrix m = new QRCodeWriter().encode("https://wa.me/" + p, BarcodeFormat.QR_CODE, 360, 360);
        Bitmap b = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        int[] px = new int[360 * 360];
        // i runs on across rows, so px[i] is pixel (x, y) at index y*360 + x, which matches the
        // 360 stride passed to setPixels.
        for (int y = 0, i = 0; y < 360; y++) for (int x = 0; x < 360; x++, i++) px[i] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        b.setPixels(px, 0, 360, 0, 0, 360, 360);
        return b;
    }

    /**
     * Does nothing for a null or finishing activity.
     */
    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = activity.getResources().getDisplayMetrics().density;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int compactPadding = Math.round(12 * density);
        int compactMaxHeight = Math.round(screenHeight * .90f);

        // Caps the dialog's height at 90% of the screen so long content scrolls. A zero height
        // spec is treated as that cap, and AT_MOST lets shorter content wrap; for example, a 2000
        // px screen gives at most 1800 px.
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int measuredHeight = MeasureSpec.getSize(heightMeasureSpec) == 0 ? compactMaxHeight : MeasureSpec.getSize(heightMeasureSpec);
                int clampedHeight = Math.min(compactMaxHeight, measuredHeight);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(clampedHeight, MeasureSpec.AT_MOST));
            }
        };
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(compactPadding, compactPadding, compactPadding, compactPadding);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xff101721);
        box.setCornerRadius(compactPadding);
        box.setStroke(Math.max(1, Math.round(density)), 0xffff7a4a);
        root.setBackground(box);
        scroll.addView(root);
        TextView title = label(activity, "SUPPORT", 19, true); title.setTextColor(0xffff7a4a); root.addView(title);
        root.addView(label(activity, "Need help?", 15, true));
        TextView status = label(activity, "Loading support contact...", 12, false); root.addView(status);
        ImageView image = new ImageView(activity); image.setContentDescription("Support contact QR code"); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // QR side is 145 dp but at most 31% of the screen height; at density 2 and height 720 that
        // is min(290, 223) = 223 px.
        int qrPx = Math.min(Math.round(145 * density), Math.round(screenHeight * .31f));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(qrPx, qrPx);
        // The image, the ready text and the contact button stay GONE until a valid number arrives.
        imageParams.setMargins(0, compactPadding / 2, 0, compactPadding / 2); root.addView(image, imageParams); image.setVisibility(View.GONE);
        TextView ready = label(activity, "We are ready to help you.", 12, false); root.addView(ready); ready.setVisibility(View.GONE);
        Button contact = new Button(activity); contact.setText("CONTACT SUPPORT"); contact.setTextSize(12);
        root.addView(contact, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(42*density))); contact.setVisibility(View.GONE);
        Button back = new Button(activity); back.setText("BACK"); back.setTextSize(12);
        root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(40*density))); back.setOnClickListener(v -> dialog.dismiss());
        // The focused button gets the brighter tint, and losing focus restores the darker one.
        for (Button b : new Button[]{contact, back}) { b.setTextColor(Color.WHITE); b.setBackgroundTintList(ColorStateList.valueOf(0xff7e3d24));
            b.setOnFocusChangeListener((v,hasFocus) -> v.setBackgroundTintList(ColorStateList.valueOf(hasFocus ? 0xffff7a4a : 0xff7e3d24))); }
        // Window background, gravity and size are set after show(). Width is 430 dp or 84% of the
        // screen width, whichever is smaller.
        dialog.setContentView(scroll); dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(Math.min(Math.round(430*density), Math.round(activity.getResources().getDisplayMetrics().widthPixels*.84f)), WindowManager.LayoutParams.WRAP_CONTENT);
        // Back takes focus first because the contact button is still hidden.
        back.requestFocus();

        SharedPreferences pref = activity.getSharedPreferences("maxrebrands_device", Activity.MODE_PRIVATE);
        // A stored value larger than this baseline marks a newer check; a missing key counts as 0.
        long old = pref.getLong("support_checked", 0L);
        long deadline = SystemClock.uptimeMillis() + 12000L;
        Handler handler = new Handler(Looper.getMainLooper());
        // Polls until the refreshed support contact is stored or the deadline passes.
        Runnable poll = new Runnable() { @Override public void run() {
            // Ends polling without rescheduling once the dialog is gone or the activity is
            // destroyed.
            if (!dialog.isShowing() || activity.isDestroyed()) return;
            boolean checked = pref.getLong("support_checked", 0) > old;
            if (checked || SystemClock.uptimeMillis() >= deadline) {
                // On timeout any older stored number is ignored, so the status reads unavailable.
                String phone = checked ? normalize(pref.getString("support_phone", "")) : "";
                if (phone.isEmpty()) status.setText("Support is currently unavailable.");
                else try { image.setImageBitmap(qr(phone)); image.setVisibility(View.VISIBLE); ready.setVisibility(View.VISIBLE); contact.setVisibility(View.VISIBLE);
                    status.setText("Scan the QR code below with your phone to contact our support team.");
                    // Opens the chat link. If no app can handle it, a toast suggests scanning
                    // instead, and the contact button then takes focus.
                    contact.setOnClickListener(v -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/"+phone))); } catch (ActivityNotFoundException e) { Toast.makeText(activity, "Scan the QR code with your phone.", Toast.LENGTH_LONG).show(); } }); contact.requestFocus();
                } catch (Exception ignored) { status.setText("Support is currently unavailable."); }
                return;
            }
            // Neither checked nor expired yet, so the poll runs again in 200 ms.
            handler.postDelayed(this, 200);
        }};
        // Removes a queued poll so it cannot touch views after dismissal.
        dialog.setOnDismissListener(d -> handler.removeCallbacks(poll));
        RemoteActivation.refresh(activity);
        handler.postDelayed(poll, 200);
    }

    /**
     * Builds the dialog's centred light-grey text rows, optionally bold, with 3 px vertical
     * padding.
     */
    private static TextView label(Activity activity, String text, int size, boolean bold) { TextView t = new TextView(activity); t.setText(text); t.setTextColor(0xffd7dce2); t.setTextSize(size); t.setGravity(Gravity.CENTER); t.setPadding(0,3,0,3); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
}
