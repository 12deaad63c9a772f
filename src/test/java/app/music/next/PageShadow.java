/*
 * Robolectric's WebView keeps only the last script it was given; this keeps each one, so the host
 * reads every message deliver hands to the page, even when several run in one pass of the looper,
 * and the last script's callback, so a test can give the page's answer.
 */
package app.music.next;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    ValueCallback<String> answer;

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        answer = callback;
        super.evaluateJavascript(script, callback);
    }
}
