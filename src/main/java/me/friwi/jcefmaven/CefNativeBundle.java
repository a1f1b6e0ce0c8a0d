/*
 * Returns fixed identifiers for the packaged native build, a platform string and a release tag,
 * each as a constant.
 */
package me.friwi.jcefmaven;

/**
 * Describes the packaged JCEF native bundle.
 */

public class CefNativeBundle {
    private CefNativeBundle() {
    }

    public static String getPlatformString() {
        return "windows-amd64";
    }

    public static String getReleaseTagString() {
        return "jcef-1770317+cef-132.3.1+g144febe+chromium-132.0.6834.83";
    }
}
