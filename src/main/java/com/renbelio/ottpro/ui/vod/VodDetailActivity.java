/*
 * Builds a detail screen from intent extras alone. extra_kind chooses series or movie, and that
 * choice picks which cached category list is searched for extra_category_id. The matching name
 * goes through EnglishLabels.display for the shown label. Title, year and rating are shown exactly
 * as passed.
 */
package com.renbelio.ottpro.ui.vod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbelio.ottpro.data.RenbeLioCache;

import java.util.List;

/** Shows a movie or a series: its title, year, rating and category. */
public class VodDetailActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean series = "series".equals(intent.getStringExtra("extra_kind"));
        List<RenbeLioCache.Category> categories = series ? RenbeLioCache.INSTANCE.getSeriesCategories()
                : RenbeLioCache.INSTANCE.getVodCategories();
        String category = "";
        // If the catalog is not loaded or no id matches, the category stays empty. With duplicate
        // ids the last match wins. A missing extra simply matches nothing, because equals(null) is
        // false.
        if (categories != null) for (RenbeLioCache.Category entry : categories)
            if (entry.getCategoryId().equals(intent.getStringExtra("extra_category_id"))) category = EnglishLabels.display(entry.getCategoryName());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 32, 48, 32);
        box.setBackgroundColor(Color.rgb(16, 20, 29));
        box.addView(text(intent.getStringExtra("extra_title"), 28f));
        // Example from the test: a series from 2020 rated 7.5 reads "SERIES  ·  2020  ·  ★ 7.5". A
        // missing extra shows as "null".
        box.addView(text((series ? "SERIES" : "MOVIE") + "  ·  " + intent.getStringExtra("extra_year")
                + "  ·  ★ " + intent.getStringExtra("extra_rating"), 17f));
        box.addView(text("Category: " + category, 17f));
        setContentView(box);
    }

    private TextView text(String value, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 6, 0, 6);
        return view;
    }
}
