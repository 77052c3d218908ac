/*
 * Maps the Portuguese catch-all labels to English "All" or "Other", ignoring case; every other
 * label, including null, is returned unchanged.
 */
package com.renbelio.ottpro.ui.vod;

public final class EnglishLabels {
    public static String display(String label) {
        if ("todos".equalsIgnoreCase(label) || "todas".equalsIgnoreCase(label)) return "All";
        if ("outros".equalsIgnoreCase(label) || "outras".equalsIgnoreCase(label)) return "Other";
        return label;
    }
}
