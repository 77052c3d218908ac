package com.renbelio.ottpro.ui.highlights;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.renbelio.ottpro.AppTest;
import com.renbelio.ottpro.R;
import com.renbelio.ottpro.data.RenbeLioCache;
import com.renbelio.ottpro.ui.vod.VodDetailActivity;

import org.junit.Test;

public class HighlightsTest extends AppTest {
    @Test public void loaderShowsWhileTheCatalogLoadsThenTheHighestRatedMovies() {
        launchAs(null);
        signIn("demo", "demo123");
        RenbeLioCache.INSTANCE.clear();
        ElegantHighlightsLoader loader;
        // The stand-in holds its answers while the test holds it, so the catalog is still loading.
        synchronized (server) {
            Activity home = host.start(main().putExtra("mr_remote_checked", true));
            loader = (ElegantHighlightsLoader) ((ViewGroup) home.findViewById(R.id.highlights)).getChildAt(0);
            assertEquals(View.VISIBLE, loader.getVisibility());
            assertEquals("YOUR HIGHLIGHTS\nPreparing a special selection for you…\nPlease wait a moment. Your catalog is being prepared.\n",
                    host.text().substring(host.text().indexOf("YOUR HIGHLIGHTS")));
        }
        // Settling happens only after the synchronized block ends, because while the lock is held
        // the catalog requests cannot finish and the loader cannot go away.
        host.settle();
        assertEquals(View.GONE, loader.getVisibility());
        // The adult category's Noites Proibidas (9.9) is left out.
        assertEquals("Highest rated\nCaminho das Estrelas  ★ 8.6\nO Último Guardião  ★ 7.9\nA Viagem  ★ 7.2\nCidade em Chamas  ★ 6.4\n",
                host.text().substring(host.text().indexOf("Highest rated")));
        host.step("click Caminho das Estrelas");
        assertScreen(VodDetailActivity.class, host.settle());
        assertEquals("Caminho das Estrelas\nMOVIE  ·  2019  ·  ★ 8.6\nCategory: All\n", host.text());
    }
}
