/*
 * Stand-in for the Yandex Mobile Ads SDK's banner view: a plain solid block with a word on it, so
 * one can see where an ad would sit. It loads nothing.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;

public final class BannerAdView extends TextView {
    public BannerAdView(Context context) {
        super(context);
        setBackgroundColor(0xFF3A4A5C);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Реклама");
    }

    public void setAdSize(BannerAdSize size) { setMinHeight((int) (size.height * getResources().getDisplayMetrics().density)); }
    public void loadAd(AdRequest request) { setContentDescription("Реклама " + request.unit); }
    public void destroy() { setText(""); }
}
