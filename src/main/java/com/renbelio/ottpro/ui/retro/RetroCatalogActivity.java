/*
 * Fills the screen with a single centred, white text view that shows the activity's title, and
 * nothing else.
 */
package com.renbelio.ottpro.ui.retro;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** The retro arcade's screen, opened from the home screen's retro button. */
public final class RetroCatalogActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getTitle());
        title.setTextSize(28f);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        setContentView(title);
    }
}
