/*
 * Sets up the home screen's retro arcade button after running HomeTools setup. It finds the button
 * by resource name at runtime and shows it only when RemoteActivation reports retro as enabled. It
 * also makes the button focusable, animates its focus state, and opens RetroCatalogActivity when
 * clicked.
 */
package com.renbelio.ottpro.ui.retro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.renbelio.ottpro.ui.home.HomeTools;
import com.renbelio.ottpro.ui.login.RemoteActivation;

public final class RetroIntegration {
    private RetroIntegration() {}

    public static void install(final Activity activity) {
        HomeTools.install(activity);
        // The id is looked up by name rather than through R, so a null result means this layout
        // has no such view; HomeTools setup has still run by then.
        ImageView button = activity.findViewById(activity.getResources().getIdentifier("iv_retro_arcade", "id", activity.getPackageName()));
        if (button == null) {
            return;
        }
        // Visibility is set from the flag only once, at install time.
        button.setVisibility(RemoteActivation.retroEnabled(activity) ? View.VISIBLE : View.GONE);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system focus highlight is turned off so the scale and alpha animation below is
            // the only focus cue.
            button.setDefaultFocusHighlightEnabled(false);
        }
        button.setContentDescription("Open Retro Gamer");
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus grows the button to 116% at full opacity; losing focus returns it to 100%
                // at 86% alpha, over 140 ms.
                v.animate()
                        .scaleX(hasFocus ? 1.16f : 1.0f)
                        .scaleY(hasFocus ? 1.16f : 1.0f)
                        .alpha(hasFocus ? 1.0f : 0.86f)
                        .setDuration(140)
                        .start();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked again at click time because it may have changed since
                // install.
                if (!RemoteActivation.retroEnabled(activity)) {
                    return;
                }
                activity.startActivity(new Intent(activity, RetroCatalogActivity.class));
            }
        });
    }
}
