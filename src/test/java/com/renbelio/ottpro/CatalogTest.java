/*
 * Signs in as demo and opens search before every test, then types queries and reads the screen
 * text. It checks search matching, the live player's key handling and the detail screen. host.text
 * returns the current screen's visible text, so assertions match substrings of it.
 */
package com.renbelio.ottpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.renbelio.ottpro.ui.player.LivePlayerActivity;
import com.renbelio.ottpro.ui.vod.VodDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CatalogTest extends AppTest {
    @Before public void signInAndSearch() {
        launchAs(null);
        signIn("demo", "demo123");
        host.step("click tv_search");
        host.settle();
    }

    /**
     * Replaces the query, lets the results settle and returns the screen's text.
     */
    private String search(String query) {
        host.step("type * " + query);
        host.settle();
        return host.text();
    }

    @Test public void searchFindsEachKindIgnoringCaseAndAccentsButNoAdultEntry() {
        // A single letter is below the two-letter minimum, so only the prompt shows.
        assertTrue(search("a").contains("Enter at least 2 letters."));
        // Upper case and a missing accent still match Notícias, and it is the only result.
        assertTrue(search("NOTICIAS").contains("1 results\nCHANNEL  ·  Canal Notícias 24h"));
        assertTrue(search("guardiao").contains("MOVIE  ·  O Último Guardião"));
        assertTrue(search("moreira").contains("SERIES  ·  Família Moreira"));
        // Noite Quente and Noites Proibidas are in adult categories, XXX Hot Channel has an adult title.
        assertTrue(search("noite").contains("No results found."));
        assertTrue(search("hot").contains("No results found."));
    }

    @Test public void liveKeysToggleTheFavouriteAndShowTheChannelList() {
        search("mundo");
        host.step("click Mundo Esportivo");
        Activity player = host.settle();
        assertScreen(LivePlayerActivity.class, player);
        assertTrue(host.text().contains("Mundo Esportivo"));
        // OK toggles the favourite: the first press adds it and the second removes it, each with
        // its own toast.
        host.step("key OK");
        assertEquals("★ Channel added to favorites", ShadowToast.getTextOfLatestToast());
        host.step("key OK");
        assertEquals("Channel removed from favorites", ShadowToast.getTextOfLatestToast());
        host.step("key LEFT");
        host.settle();
        ListView list = (ListView) player.getWindow().getDecorView().findFocus();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list opens on the playing channel, which is third in the live list.
        assertEquals(2, list.getSelectedItemPosition());
        host.step("click Esporte Total");
        host.settle();
        // Clicking a row plays that channel and hides the list again.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(host.text().startsWith("Esporte Total"));
    }

    @Test public void detailShowsTheSeriesAndItsCategoryInEnglish() {
        search("detetives");
        host.step("click Detetives do Sul");
        assertScreen(VodDetailActivity.class, host.settle());
        // The series' category name is shown through its English label, Other.
        assertEquals("Detetives do Sul\nSERIES  ·  2020  ·  ★ 7.5\nCategory: Other\n", host.text());
    }
}
