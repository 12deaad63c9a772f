/*
 * Stand-in for VK's captcha SDK, which no registry here serves. openCaptcha opens
 * VKCaptchaWebViewActivity on the check's page; the token the page gives, or a cancel when the
 * window closes without one, goes to the callback once. closeCaptcha finishes the window.
 */
package com.vk.id.captcha.api;

import android.app.Application;
import android.content.Intent;

import com.vk.id.captcha.api.data.VKCaptchaResult;
import com.vk.id.captcha.web.VKCaptchaWebViewActivity;

import java.util.Locale;
import java.util.function.Consumer;

public final class VKCaptcha {
    public static final VKCaptcha INSTANCE = new VKCaptcha();

    Locale locale = Locale.getDefault();
    private Consumer<VKCaptchaResult> callback;

    private VKCaptcha() {}

    public void setLocale(Locale locale) { this.locale = locale; }

    public void openCaptcha(String domain, String redirectUri, Consumer<VKCaptchaResult> callback) {
        this.callback = callback;
        // The SDK reaches the application on its own; so does this stand-in.
        Application app;
        try { app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        app.startActivity(new Intent(app, VKCaptchaWebViewActivity.class).putExtra("url", redirectUri)
                .putExtra("lang", locale.getLanguage()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void closeCaptcha() { if (VKCaptchaWebViewActivity.current != null) VKCaptchaWebViewActivity.current.finish(); }

    /** Hands the result to the waiting callback, only the first time. */
    public void finish(VKCaptchaResult result) {
        Consumer<VKCaptchaResult> waiting = callback;
        callback = null;
        if (waiting != null) waiting.accept(result);
    }
}
