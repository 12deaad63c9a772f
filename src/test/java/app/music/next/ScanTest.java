/*
 * QR sign-in through ScanActivity: a camera frame holding VK's sign-in code comes back
 * through MainActivity to the login "qr" step, and the stand-in server confirms it and hands the
 * sign-in over; a cancelled scan goes back to the start.
 */
package app.music.next;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @After public void stop() { Host.stop(); }

    @SuppressWarnings("deprecation")
    @Test public void scannedCodeReachesTheLoginStep() throws Exception {
        Host host = VkJobsTest.app(null);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);

        host.post(J.obj("id", 1, "op", "login", "args", J.obj("step", "qr")).toString());
        ActivityController<ScanActivity> scan = scanner(host);
        Camera camera = scan.get().camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("https://qr.vk.com/x?q=qr-code-for-anna", BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = x < size.height && code.get(x, y) ? 0 : (byte) 255;
        shadowOf(camera).invokePreviewCallback(frame);
        answer(host, scan);
        assertEquals("qrReady", host.answer(1).getJSONObject("value").getString("stage"));
        // The phone confirms the scanned code, then polls until the sign-in it approved is done.
        long wait = host.call(2, "login", J.obj("step", "qrConfirm")).getJSONObject("value").getLong("pollMs");
        Thread.sleep(wait);
        assertEquals("Анна Тестова", host.call(3, "login", J.obj("step", "qrPoll")).getJSONObject("value").getString("name"));

        host.post(J.obj("id", 4, "op", "login", "args", J.obj("step", "qr")).toString());
        scan = scanner(host);
        scan.get().onBackPressed();
        answer(host, scan);
        assertEquals("start", host.answer(4).getJSONObject("value").getString("stage"));
    }

    /** Starts the ScanActivity that MainActivity asked for. */
    private static ActivityController<ScanActivity> scanner(Host host) {
        ShadowActivity main = shadowOf(host.activity);
        host.until(() -> main.peekNextStartedActivityForResult() != null, 20_000);
        return Robolectric.buildActivity(ScanActivity.class, main.getNextStartedActivityForResult().intent).setup();
    }

    /** Hands the scanner's result back to MainActivity, as Android does when it finishes. */
    private static void answer(Host host, ActivityController<ScanActivity> scan) {
        Activity done = scan.get();
        assertEquals(true, done.isFinishing());
        ShadowActivity shadow = shadowOf(done);
        shadowOf(host.activity).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
