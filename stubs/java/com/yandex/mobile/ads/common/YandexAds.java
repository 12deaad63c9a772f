/*
 * Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only the calls that
 * MainActivity makes. It keeps the settings it is given and reports initialisation done at once;
 * it loads and shows no ads.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class YandexAds {
    public interface InitializationListener { void onInitializationCompleted(); }

    static boolean consent, location, analytics;

    private YandexAds() {}

    public static void setUserConsent(boolean value) { consent = value; }
    public static void setLocationTracking(boolean value) { location = value; }
    public static void setAppAdAnalyticsReporting(boolean value) { analytics = value; }
    public static void initialize(Context context, InitializationListener listener) { listener.onInitializationCompleted(); }
}
