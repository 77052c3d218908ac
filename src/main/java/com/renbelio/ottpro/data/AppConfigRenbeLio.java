/*
 * Holds one process-wide instance whose active server can be read and replaced from any thread.
 * The volatile field makes a new value visible to other threads at once.
 */
package com.renbelio.ottpro.data;

/** The app's settings: the token that the panel checks, and the playlist server that the session uses. */
public final class AppConfigRenbeLio {
    public static final AppConfigRenbeLio INSTANCE = new AppConfigRenbeLio();
    /** Sent to the panel as X-Master-Token. */
    public static final String SECURITY_TOKEN = "ottpro-master-9c2f51";
    private volatile String activeDns;

    private AppConfigRenbeLio() {}

    /** The playlist server that the catalog and the player use, ending in a slash. */
    public String getActiveDns() { return activeDns; }

    public void setActiveDns(String dns) { activeDns = dns; }
}
