/*
 * Shows a loader in the container while the catalog loads on a background thread. Then, on the UI
 * thread, it stops the loader and adds a heading plus up to five buttons for the best-rated
 * movies. Movies in adult categories or with adult titles are dropped before sorting. A failed
 * load shows the unavailable notice and no buttons.
 */
package com.renbelio.ottpro.ui.highlights;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbelio.ottpro.data.RenbeLioCache;
import com.renbelio.ottpro.data.SessionPrefs;
import com.renbelio.ottpro.ui.home.HomeTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The home screen's highlights: the loader while the catalog loads, then the highest-rated movies. */
public final class Highlights {
    private Highlights() {}

    public static void show(Activity activity, ViewGroup container) {
        ElegantHighlightsLoader loader = new ElegantHighlightsLoader(activity);
        container.addView(loader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loader.startLoading();
        // The catalog load does network I/O, so it runs off the UI thread. Only plain lists are
        // built here; views are touched only inside runOnUiThread.
        new Thread(() -> {
            List<RenbeLioCache.Title> movies = new ArrayList<>();
            boolean loaded;
            try {
                RenbeLioCache.INSTANCE.load(activity);
                // Adult movies, by title or category, are left out as search leaves them out.
                Set<String> adult = new HashSet<>();
                for (RenbeLioCache.Category category : RenbeLioCache.INSTANCE.getVodCategories())
                    if (SessionPrefs.Companion.isAdult(category.getCategoryName())) adult.add(category.getCategoryId());
                for (RenbeLioCache.Title movie : RenbeLioCache.INSTANCE.getVodCatalog())
                    if (!adult.contains(movie.getCategoryId()) && !SessionPrefs.Companion.isAdult(movie.getTitle())) movies.add(movie);
                // Sorts highest first, and a rating that does not parse counts as 0. For example,
                // "8.1" comes before "7.5", and "N/A" sorts to the end.
                movies.sort((a, b) -> Double.compare(rating(b), rating(a)));
                loaded = true;
            } catch (Exception error) { loaded = false; }
            final boolean finalLoaded = loaded;
            activity.runOnUiThread(() -> {
                // The activity may have closed while the load ran, so its views are left alone in
                // that case.
                if (activity.isDestroyed()) return;
                loader.stopLoading();
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                TextView heading = new TextView(activity);
                heading.setTextColor(Color.WHITE);
                heading.setTextSize(18f);
                heading.setText(finalLoaded ? "Highest rated" : "Highlights are unavailable right now.");
                list.addView(heading);
                // min keeps subList in range when fewer than five movies remain; for example,
                // three movies give three buttons.
                for (RenbeLioCache.Title movie : movies.subList(0, Math.min(5, movies.size()))) {
                    Button button = new Button(activity);
                    button.setText(movie.getTitle() + "  ★ " + movie.getRating());
                    // Any error from opening a title is swallowed, so a failed click does nothing.
                    button.setOnClickListener(v -> { try { HomeTools.open(activity, movie, "vod", movie.getTitle()); } catch (Exception ignored) {} });
                    list.addView(button);
                }
                container.addView(list);
            });
        }, "highlights").start();
    }

    private static double rating(RenbeLioCache.Title movie) {
        try { return Double.parseDouble(movie.getRating()); } catch (NumberFormatException error) { return 0; }
    }
}
