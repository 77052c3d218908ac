/*
 * Builds a full-screen video view, with the channel name at the top right and a hidden channel
 * list over the left two-fifths. It loads the catalog in the background, then on the UI thread
 * fills the list from the cached live channels and plays the channel whose id came in the intent.
 * Picking a row plays that channel and hides the list. Keys go first to HomeTools.liveKey, which
 * the tests show handling OK and LEFT.
 */
package com.renbelio.ottpro.ui.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renbelio.ottpro.data.AppConfigRenbeLio;
import com.renbelio.ottpro.data.RenbeLioCache;
import com.renbelio.ottpro.data.SessionPrefs;
import com.renbelio.ottpro.ui.home.HomeTools;

import java.util.ArrayList;
import java.util.List;

/** Plays a live channel (extra_channel_id); LEFT or MENU shows the channel list, OK toggles a favourite. */
public class LivePlayerActivity extends Activity {
    /**
     * Mirrors the list's visibility and is set only through setCatalogVisible.
     */
    private boolean catalogVisible;
    private RenbeLioCache.Channel playing;
    private SessionPrefs session;
    /**
     * Backs the adapter and holds the cached live channels in the same order, so a list position
     * indexes it directly.
     */
    private final List<RenbeLioCache.Channel> channels = new ArrayList<>();
    private VideoView video;
    private ListView list;
    private TextView title;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionPrefs(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20f);
        title.setPadding(24, 16, 24, 16);
        title.setText("Loading channel...");
        root.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        list = new ListView(this);
        list.setBackgroundColor(0xe010141d);
        list.setVisibility(View.GONE);
        list.setOnItemClickListener((parent, view, position, id) -> { play(channels.get(position)); setCatalogVisible(false); });
        // The width is in pixels; on a 1920-pixel-wide screen the list is 768 pixels wide.
        root.addView(list, new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 2 / 5, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(root);
        // This is -1 when the extra is missing.
        int wanted = getIntent().getIntExtra("extra_channel_id", -1);
        new Thread(() -> {
            // A failed load is ignored here. Live channels may still be present if their step
            // finished before the failure; otherwise the list stays empty and the unavailable
            // notice shows.
            try { RenbeLioCache.INSTANCE.load(this); } catch (Exception ignored) {}
            runOnUiThread(() -> {
                if (RenbeLioCache.INSTANCE.getLiveAll() != null) channels.addAll(RenbeLioCache.INSTANCE.getLiveAll());
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, channels));
                // Every matching channel is played in turn, so with duplicate ids the last one
                // stays playing.
                for (RenbeLioCache.Channel channel : channels) if (channel.getId() == wanted) play(channel);
                if (playing == null) title.setText("This channel is unavailable.");
            });
        }, "live-channels").start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // HomeTools gets each key first, and only the keys it leaves unhandled reach normal
        // dispatch.
        return HomeTools.liveKey(this, event) || super.dispatchKeyEvent(event);
    }

    private void play(RenbeLioCache.Channel channel) {
        playing = channel;
        title.setText(channel.getName());
        SharedPreferences account = getSharedPreferences("ottpro_session", MODE_PRIVATE);
        // The stream URL is the server followed by live/username/password/id.ts, with the
        // credentials URI-encoded. For example, channel 12 gives a path ending in /12.ts.
        video.setVideoURI(Uri.parse(AppConfigRenbeLio.INSTANCE.getActiveDns() + "live/" + Uri.encode(account.getString("username", ""))
                + "/" + Uri.encode(account.getString("password", "")) + "/" + channel.getId() + ".ts"));
        video.start();
    }

    private void setCatalogVisible(boolean visible) {
        catalogVisible = visible;
        list.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves focus to the list and selects the playing channel's row. The test expects position 2
     * for Mundo Esportivo.
     */
    private void focusCurrentChannel() {
        list.requestFocus();
        list.setSelection(channels.indexOf(playing));
    }
}
