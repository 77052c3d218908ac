/*
 * Downloads the session's live, movie and series lists with its username and password, and keeps
 * them in memory for every screen. load runs six requests in a fixed order: the three category
 * lists first, then the three stream lists. Each getter returns null until its step has finished.
 * clear forces the next load to fetch again. Both methods are synchronized, so a second concurrent
 * load waits and then returns at once.
 */
package com.renbelio.ottpro.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.renbelio.ottpro.ui.login.RemoteActivation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The signed-in session's catalog, fetched from the playlist server's player_api.php. */
public final class RenbeLioCache {
    public static final RenbeLioCache INSTANCE = new RenbeLioCache();
    /**
     * Each list field is only ever replaced by a newly built list here, so a reader sees either
     * null or a complete list.
     */
    private volatile List<Channel> liveAll;
    private volatile List<Category> liveCategories, vodCategories, seriesCategories;
    private volatile List<Title> vodCatalog, seriesCatalog;

    private RenbeLioCache() {}

    public List<Channel> getLiveAll() { return liveAll; }
    public List<Category> getLiveCategories() { return liveCategories; }
    public List<Title> getVodCatalog() { return vodCatalog; }
    public List<Category> getVodCategories() { return vodCategories; }
    public List<Title> getSeriesCatalog() { return seriesCatalog; }
    public List<Category> getSeriesCategories() { return seriesCategories; }

    /** Drops the catalog, so the next load fetches it again from the active server. */
    public synchronized void clear() {
        liveAll = null; vodCatalog = seriesCatalog = null;
        liveCategories = vodCategories = seriesCategories = null;
    }

    /** Fetches the catalog unless it is held already. Call it off the UI thread. */
    public synchronized void load(Context context) throws Exception {
        // seriesCatalog is set last, so it marks a whole load.
        if (seriesCatalog != null) return;
        SharedPreferences session = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE);
        // The query ends in action=get_, so each fetch appends only the action's suffix, for
        // example get_live_categories. Credentials are URL-encoded, and a missing username or
        // password is sent as an empty value.
        String api = AppConfigRenbeLio.INSTANCE.getActiveDns() + "player_api.php?username="
                + URLEncoder.encode(session.getString("username", ""), "UTF-8") + "&password="
                + URLEncoder.encode(session.getString("password", ""), "UTF-8") + "&action=get_";
        // Any failing fetch throws out of load, leaving the earlier lists set and seriesCatalog
        // null. The next call therefore starts over and fetches every list again.
        liveCategories = categories(fetch(api + "live_categories"));
        vodCategories = categories(fetch(api + "vod_categories"));
        seriesCategories = categories(fetch(api + "series_categories"));
        JSONArray live = fetch(api + "live_streams");
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < live.length(); i++) {
            JSONObject entry = live.getJSONObject(i);
            // getInt throws when stream_id is missing or not a number, which fails the whole load.
            // A missing name or category becomes an empty string.
            channels.add(new Channel(entry.getInt("stream_id"), entry.optString("name"), entry.optString("category_id")));
        }
        liveAll = channels;
        // Movies and series share Title, but the server names their id and image fields
        // differently.
        vodCatalog = titles(fetch(api + "vod_streams"), "stream_id", "stream_icon");
        seriesCatalog = titles(fetch(api + "series"), "series_id", "cover");
    }

    /**
     * Opens one request with a 10-second connect timeout and a 20-second read timeout. Any status
     * other than 200 becomes an IOException carrying the code, and a body that is not a JSON array
     * throws. The connection is disconnected in every case, including on failure.
     */
    private static JSONArray fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("The playlist server returned HTTP " + status + ".");
            return new JSONArray(RemoteActivation.read(connection.getInputStream()));
        } finally { connection.disconnect(); }
    }

    /**
     * Missing fields become empty strings, so category lookups compare against text rather than
     * null.
     */
    private static List<Category> categories(JSONArray array) throws Exception {
        List<Category> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            out.add(new Category(entry.optString("category_id"), entry.optString("category_name")));
        }
        return out;
    }

    /**
     * idKey must hold an integer in every entry or the load fails. Rating and year are kept as the
     * server's text, so callers must parse them themselves.
     */
    private static List<Title> titles(JSONArray array, String idKey, String imageKey) throws Exception {
        List<Title> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            out.add(new Title(entry.getInt(idKey), entry.optString("name"), entry.optString("category_id"),
                    entry.optString(imageKey), entry.optString("rating"), entry.optString("year")));
        }
        return out;
    }

    /**
     * toString returns the name because ArrayAdapter shows an item's toString as the row text.
     */
    public static final class Channel {
        private final int id; private final String name, categoryId;
        Channel(int id, String name, String categoryId) { this.id = id; this.name = name; this.categoryId = categoryId; }
        public int getId() { return id; }
        public String getName() { return name; }
        public String getCategoryId() { return categoryId; }
        @Override public String toString() { return name; }
    }

    /** A movie or a series. */
    public static final class Title {
        private final int id; private final String title, categoryId, imageUrl, rating, year;
        Title(int id, String title, String categoryId, String imageUrl, String rating, String year) {
            this.id = id; this.title = title; this.categoryId = categoryId; this.imageUrl = imageUrl; this.rating = rating; this.year = year;
        }
        public int getId() { return id; }
        public String getTitle() { return title; }
        public String getCategoryId() { return categoryId; }
        public String getImageUrl() { return imageUrl; }
        public String getRating() { return rating; }
        public String getYear() { return year; }
    }

    public static final class Category {
        private final String categoryId, categoryName;
        Category(String categoryId, String categoryName) { this.categoryId = categoryId; this.categoryName = categoryName; }
        public String getCategoryId() { return categoryId; }
        public String getCategoryName() { return categoryName; }
    }
}
