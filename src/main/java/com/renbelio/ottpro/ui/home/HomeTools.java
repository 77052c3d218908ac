/*
 * Adds catalog search and remote-key handling to screens whose classes and members it reaches only
 * through reflection. install hooks a view, found by resource name, to search. search builds a
 * dialog and loads live, movie and series entries on one worker thread. As the user types, it
 * filters them on that same thread after a 250 ms pause and posts the results back to the UI
 * thread. A chosen result goes through open, which builds an explicit intent by kind. liveKey
 * reads and calls declared members of a player activity to toggle a favorite or show the channel
 * list.
 */
package com.renbelio.ottpro.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeTools {
    /**
     * Prefix joined to simple names for Class.forName lookups and intent targets, for example BASE
     * + "data.RenbeLioCache".
     */
    private static final String BASE = "com.renbelio.ottpro.";

    private HomeTools() {
    }

    public static void install(Activity activity) {
        // The id is resolved by name at runtime; if it is unknown, getIdentifier returns 0,
        // findViewById then yields null, and nothing is wired.
        View search = activity.findViewById(activity.getResources().getIdentifier("tv_search", "id", activity.getPackageName()));
        if (search != null) search.setOnClickListener(view -> search(activity));
    }

    /**
     * Only public no-argument methods, inherited ones included, are found; a missing one throws
     * and the exception reaches the caller.
     */
    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    private static String str(Object target, String name) throws Exception {
        // A null result becomes "" so callers can compare and store it without null checks.
        Object value = call(target, name);
        return value == null ? "" : value.toString();
    }

    // Strips diacritics and lower-cases so matching ignores accents and case.
    private static String fold(String s) {
        // NFD splits "é" into "e" plus a combining mark, which \p{M} removes, so "Café" becomes
        // "cafe"; Locale.ROOT keeps lower-casing the same on every device locale.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    public static void search(Activity activity) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 16);
        box.setBackgroundColor(Color.rgb(16, 20, 29));

        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.LTGRAY);
        input.setHint("Search channels, movies, and series...");
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView status = new TextView(activity);
        status.setTextColor(Color.LTGRAY);
        status.setText("Preparing search...");
        box.addView(status);

        ListView list = new ListView(activity);
        // Height 0 with weight 1 gives the list all height left after the input and status line.
        box.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // items backs the adapter and changes only on the UI thread; catalog is filled by the load
        // task and later read by filter tasks.
        ArrayList<Item> items = new ArrayList<>();
        ArrayList<Item> catalog = new ArrayList<>();
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Color.WHITE);
                row.setTextSize(17f);
                return row;
            }
        };
        list.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Search catalog")
                .setView(box)
                .setNegativeButton("Close", null)
                .create();
        // Load and filter tasks run one at a time in submission order, so a filter pass never
        // reads catalog while it is still being filled.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Handler handler = new Handler();
        // Bumped on every filter run; results from an older run are discarded.
        final int[] generation = {0};
        // Set on the UI thread once loading has finished; until then a filter run only bumps the
        // generation.
        final boolean[] ready = {false};
        Runnable filter = () -> {
            // Each run takes a number; if the user types "ab" (run 1) and then "abc" (run 2)
            // before run 1 posts, run 1 sees 1 != 2 and drops its results.
            final int current = ++generation[0];
            final String query = fold(input.getText().toString().trim());
            // Text typed during loading is not lost: the load task calls filter once when it
            // finishes.
            if (!ready[0]) return;
            worker.execute(() -> {
                ArrayList<Item> filtered = new ArrayList<>();
                // Fewer than two characters after trimming and folding leaves filtered empty,
                // which clears the list.
                if (query.length() >= 2) {
                    for (Item entry : catalog) {
                        // shutdownNow on dismiss interrupts the worker; the pass then stops
                        // without posting anything.
                        if (Thread.currentThread().isInterrupted()) return;
                        // Substring match on the folded title, so "cafe" finds "Le Café" at any
                        // position.
                        if (entry.key.contains(query)) filtered.add(entry);
                    }
                }
                activity.runOnUiThread(() -> {
                    // Skips the update when the dialog has closed or a newer run has started.
                    if (!dialog.isShowing() || current != generation[0]) return;
                    items.clear();
                    items.addAll(filtered);
                    adapter.notifyDataSetChanged();
                    status.setText(query.length() < 2 ? "Enter at least 2 letters."
                            : filtered.isEmpty() ? "No results found."
                            : filtered.size() + " results");
                });
            });
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending run and reschedules it, so a burst of typing
                // causes one pass 250 ms after the last change.
                handler.removeCallbacks(filter);
                handler.postDelayed(filter, 250);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // Dismisses only after open succeeds; a failure, such as a non-numeric id, leaves
                // the dialog open and shows a toast.
                open(activity, items.get(position));
                dialog.dismiss();
            } catch (Exception error) {
                Toast.makeText(activity, "Unable to open this item.", Toast.LENGTH_LONG).show();
            }
        });
        dialog.setOnDismissListener(closed -> {
            // Bumping the generation voids in-flight results, clearing the handler drops a pending
            // debounced run, and shutdownNow interrupts the worker and refuses later tasks.
            generation[0]++;
            handler.removeCallbacksAndMessages(null);
            worker.shutdownNow();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Sized from the screen: 1920×1080 gives 1497×864 pixels.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.78),
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.80));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        input.requestFocus();

        worker.execute(() -> {
            try {
                // INSTANCE and Companion are the static fields through which a Kotlin object and
                // companion object are reached from Java.
                Object cache = Class.forName(BASE + "data.RenbeLioCache")
                        .getField("INSTANCE").get(null);
                Object prefs = Class.forName(BASE + "data.SessionPrefs")
                        .getField("Companion").get(null);
                Method isAdult = prefs.getClass().getMethod("isAdult", String.class);
                // Each row holds the kind, the getter for its entries and the getter for its
                // categories.
                String[][] sources = {
                        {"live", "getLiveAll", "getLiveCategories"},
                        {"vod", "getVodCatalog", "getVodCategories"},
                        {"series", "getSeriesCatalog", "getSeriesCategories"}
                };
                for (String[] source : sources) {
                    // Entries in adult categories, or with adult titles, are left out.
                    Set<String> adultCategories = new HashSet<>();
                    // When a source has no category list, only the title check filters adult
                    // entries.
                    List<?> categories = (List<?>) call(cache, source[2]);
                    if (categories != null) {
                        for (Object category : categories) {
                            if ((Boolean) isAdult.invoke(prefs, str(category, "getCategoryName")))
                                adultCategories.add(str(category, "getCategoryId"));
                        }
                    }
                    List<?> values = (List<?>) call(cache, source[1]);
                    if (values == null) continue;
                    // Seen ids are tracked per source, so the same id under live and vod is kept
                    // twice. Within one source only the first is kept, and an adult entry still
                    // claims its id.
                    Set<String> seen = new HashSet<>();
                    for (Object value : values) {
                        if (Thread.currentThread().isInterrupted()) return;
                        // Live channels are titled by getName, movies and series by getTitle.
                        String title = str(value, source[0].equals("live") ? "getName" : "getTitle");
                        if (!seen.add(str(value, "getId"))
                                || adultCategories.contains(str(value, "getCategoryId"))
                                || (Boolean) isAdult.invoke(prefs, title)) continue;
                        catalog.add(new Item(value, source[0], title));
                    }
                }
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing()) return;
                    ready[0] = true;
                    // ready stays true even for an empty catalog, so later typing shows "No
                    // results found." rather than nothing.
                    if (catalog.isEmpty()) {
                        status.setText("The catalog has not loaded yet. Please wait and try again.");
                    } else {
                        // Runs immediately, not debounced, to apply text typed while loading.
                        filter.run();
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (dialog.isShowing())
                        status.setText("Unable to prepare the catalog. Return home and try again.");
                });
            }
        });
    }

    /** Opens an entry of the catalog as a chosen search result does. */
    public static void open(Activity activity, Object data, String kind, String title) throws Exception {
        open(activity, new Item(data, kind, title));
    }

    private static void open(Activity activity, Item item) throws Exception {
        Intent intent = new Intent();
        // A title-less or non-numeric id throws NumberFormatException to the caller.
        int id = Integer.parseInt(str(item.data, "getId"));
        // Every kind other than "live", such as "vod" or "series", goes to the detail screen with
        // its kind passed on.
        if (item.kind.equals("live")) {
            intent.setClassName(activity, BASE + "ui.player.LivePlayerActivity");
            intent.putExtra("extra_channel_id", id);
        } else {
            intent.setClassName(activity, BASE + "ui.vod.VodDetailActivity");
            intent.putExtra("extra_id", id);
            intent.putExtra("extra_kind", item.kind);
            intent.putExtra("extra_title", item.title);
            intent.putExtra("extra_image", str(item.data, "getImageUrl"));
            intent.putExtra("extra_category_id", str(item.data, "getCategoryId"));
            intent.putExtra("extra_rating", str(item.data, "getRating"));
            intent.putExtra("extra_year", str(item.data, "getYear"));
        }
        activity.startActivity(intent);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones; setAccessible opens non-public ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Parameter types must match the declaration exactly, and inherited methods are not found.
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(target, args);
    }


    /**
     * Returns true when the key is consumed; false lets the activity handle it normally.
     */
    public static boolean liveKey(Activity activity, KeyEvent event) {
        try {
            // While the channel list is showing, every key passes through untouched.
            if ((Boolean) field(activity, "catalogVisible")) return false;
            int key = event.getKeyCode();
            boolean enter = key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || key == KeyEvent.KEYCODE_BUTTON_A;
            if (!enter && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_MENU)
                return false;
            // Key-up events and auto-repeats of handled keys are consumed without action, so
            // holding Enter toggles only once.
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                return true;
            if (enter) {
                Object channel = field(activity, "playing");
                // With nothing playing, the key is still consumed but does nothing.
                if (channel == null) return true;
                Object session = field(activity, "session");
                int id = Integer.parseInt(str(channel, "getId"));
                Method callToggle = session.getClass().getMethod(
                        "toggleFavorite", String.class, int.class);
                // toggleFavorite returns true when the channel was added and false when it was
                // removed.
                boolean added = (Boolean) callToggle.invoke(session, "live", id);
                Toast.makeText(activity, added ? "★ Channel added to favorites"
                        : "Channel removed from favorites", Toast.LENGTH_SHORT).show();
            } else {
                // Left or Menu shows the channel list and then focuses the current channel, in
                // that order.
                invoke(activity, "setCatalogVisible", new Class[]{boolean.class}, true);
                invoke(activity, "focusCurrentChannel", new Class[0]);
            }
            return true;
        } catch (Exception ignored) {
            // Any reflection failure gives the key back to the activity.
            return false;
        }
    }

    /**
     * One search result, holding the underlying entry, its kind, its display title and a folded
     * match key.
     */
    private static final class Item {
        Object data;
        String kind;
        String title;
        String key;

        Item(Object data, String kind, String title) {
            this.data = data;
            this.kind = kind;
            this.title = title;
            // Folded once here so each filter pass compares without refolding every title.
            this.key = fold(title);
        }

        @Override
        public String toString() {
            // Any kind other than live or series is labelled MOVIE, so kind "vod" with title
            // "Alien" shows "MOVIE  ·  Alien".
            String label = kind.equals("live") ? "CHANNEL"
                    : kind.equals("series") ? "SERIES" : "MOVIE";
            return label + "  ·  " + title;
        }
    }
}
