/*
 * Stand-in for the Yandex Mobile Ads SDK's banner size: a sticky banner is the given width in dp
 * and 50 dp high.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    final int width, height;

    private BannerAdSize(int width, int height) { this.width = width; this.height = height; }

    public static BannerAdSize sticky(Context context, int width) { return new BannerAdSize(width, 50); }
}
