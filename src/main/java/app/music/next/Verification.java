/*
 * Shows the user a VK check and hands their answer back to a thread that waits for it. run posts
 * UI work that either opens the VK captcha SDK window or builds a dialog with the picture and a
 * text field. It then blocks for up to four minutes on one shared future. Every outcome completes
 * that same future: an SDK result, a dialog button, a dismissal, the SDK window closing for good,
 * or no usable screen. An empty string means cancelled. Because the future completes only once,
 * each instance serves a single check.
 */
package app.music.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.id.captcha.api.VKCaptcha;
import com.vk.id.captcha.api.data.VKCaptchaResult;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class Verification {
    /**
     * Only the first complete call counts and later ones are no-ops, so competing callbacks never
     * overwrite an answer.
     */
    private final CompletableFuture<String> answer = new CompletableFuture<>();
    // Treats the SDK's captcha window being closed for good as a cancelled check.
    private final Application.ActivityLifecycleCallbacks windows = new Application.ActivityLifecycleCallbacks() {
        // Holds the latest SDK captcha activity, recognised by its class name when it is created.
        private Activity current;

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            if (activity.getClass().getName().equals("com.vk.id.captcha.web.VKCaptchaWebViewActivity")) current = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Any other activity is ignored, including a captcha instance that has already been
            // replaced.
            if (activity != current) return;
            current = null;
            // A rotation destroys the window and onActivityCreated records its replacement, so
            // only a real close cancels.
            if (activity.isChangingConfigurations()) return;
            new Handler(activity.getMainLooper()).post(() -> answer.complete(""));
        }
    };
    private AlertDialog dialog;
    /**
     * Set on the UI thread once the callbacks are registered; it tells cleanup to unregister them.
     */
    private boolean sdk;

    /**
     * The posted task is what completes the future, so the caller must run on a thread other than
     * app.ui's, or the wait always times out.
     */
    String run(MusicApp app, String domain, String url, boolean interactive) throws Exception {
        // The picture is fetched before anything is posted, so a failure here leaves run with no
        // cleanup needed.
        byte[] bytes = interactive ? null : Captcha.picture(url);
        app.ui.post(() -> {
            MainActivity screen = app.activity;
            // With no usable screen the caller gets a cancel at once instead of waiting four
            // minutes.
            if (answer.isDone() || screen == null || screen.isFinishing() || screen.isDestroyed()) {
                answer.complete("");
                return;
            }
            try {
                if (interactive) {
                    VKCaptcha.INSTANCE.setLocale(new Locale("ru"));
                    app.registerActivityLifecycleCallbacks(windows);
                    sdk = true;
                    // Any result other than Success counts as a cancel.
                    VKCaptcha.INSTANCE.openCaptcha(domain, url, r -> {
                        if (r instanceof VKCaptchaResult.Success) answer.complete(((VKCaptchaResult.Success) r).getToken());
                        else answer.complete("");
                    });
                } else picture(screen, bytes);
            } catch (Throwable e) {
                // This also catches the J.require failures in picture, and get reports it as an
                // ExecutionException.
                answer.completeExceptionally(new J.Problem("Не удалось открыть проверку ВК. Повтори попытку."));
            }
        });
        try {
            return answer.get(4, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            throw new J.Problem("Время проверки истекло. Попробуй ещё раз.");
        } catch (ExecutionException e) {
            throw new J.Problem("Не удалось открыть проверку ВК. Попробуй ещё раз.");
        } finally {
            // True only when the wait ended without an answer, as on timeout, when the SDK window
            // may still be open.
            boolean done = !answer.isDone();
            // Makes later button presses, dismissals and SDK callbacks no-ops.
            answer.complete("");
            app.ui.post(() -> {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (sdk) {
                    app.unregisterActivityLifecycleCallbacks(windows);
                    if (done) VKCaptcha.INSTANCE.closeCaptcha();
                }
            });
        }
    }

    private void picture(MainActivity screen, byte[] bytes) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // The bounds pass reads only the header, so a 5000x100 image is rejected before any pixels
        // are allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        J.require(size.outWidth > 0 && size.outHeight > 0 && size.outWidth <= 4096 && size.outHeight <= 4096, "Не удалось открыть картинку.");
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        J.require(picture != null, "Не удалось открыть картинку.");
        LinearLayout view = new LinearLayout(screen);
        view.setOrientation(LinearLayout.VERTICAL);
        // A 22dp pad at density 2.0 gives 44px, so 22px top padding and a 220px image row.
        int pad = (int) (screen.getResources().getDisplayMetrics().density * 22.0F);
        view.setPadding(pad, pad / 2, pad, 0);
        ImageView image = new ImageView(screen);
        image.setImageBitmap(picture);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 5));
        EditText message = new EditText(screen);
        message.setSingleLine();
        message.setHint("Символы с картинки");
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        view.addView(message);
        dialog = new AlertDialog.Builder(screen).setTitle("Проверка ВК").setView(view)
                .setPositiveButton("Продолжить", (i, key) -> answer.complete(String.valueOf(message.getText())))
                .setNegativeButton("Отмена", null).create();
        // Fires for Cancel, back, outside taps and cleanup's dismiss; after Continue the text is
        // already set, so this "" is ignored.
        dialog.setOnDismissListener(i -> answer.complete(""));
        dialog.show();
        message.requestFocus();
    }
}
