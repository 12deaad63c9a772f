/*
 * Stand-in for VK's captcha SDK window: shows the check's page in a WebView. The page hands its
 * token through the bridge VKCaptcha.token(value); closing the window without one cancels.
 */
package com.vk.id.captcha.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.vk.id.captcha.api.VKCaptcha;
import com.vk.id.captcha.api.data.VKCaptchaResult;

public final class VKCaptchaWebViewActivity extends Activity {
    public static VKCaptchaWebViewActivity current;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void token(String value) {
                runOnUiThread(() -> { VKCaptcha.INSTANCE.finish(new VKCaptchaResult.Success(value)); finish(); });
            }
        }, "VKCaptcha");
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        if (!isChangingConfigurations()) VKCaptcha.INSTANCE.finish(new VKCaptchaResult.Canceled());
        super.onDestroy();
    }
}
