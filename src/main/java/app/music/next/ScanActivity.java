/*
 * Reads a VK sign-in QR code with the camera. It asks for the camera when it is not granted,
 * shows the preview and decodes its frames with ZXing until a QR code reads, then returns its text
 * as "qr" with RESULT_OK. A refused camera or back ends it with RESULT_CANCELED.
 */
package app.music.next;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

@SuppressWarnings("deprecation")
public final class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    private SurfaceView preview;
    private final QRCodeReader reader = new QRCodeReader();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(RESULT_CANCELED);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
        else finish();
    }

    @Override protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
    }

    @Override protected void onPause() {
        close();
        super.onPause();
    }

    private void open() {
        if (camera != null) return;
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            // The preview needs the surface; it starts here if the surface is already there.
            if (preview.getHolder().getSurface() != null && preview.getHolder().getSurface().isValid()) surfaceCreated(preview.getHolder());
        } catch (RuntimeException e) {
            finish();
        }
    }

    private void close() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try { camera.setPreviewDisplay(holder); camera.startPreview(); }
        catch (java.io.IOException e) { finish(); }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) { if (camera != null) camera.stopPreview(); }

    /** Frames come as NV21, whose first width × height bytes are the brightness ZXing reads. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        if (data == null || camera == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr", text));
            finish();
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame; the next one is tried.
        } finally {
            reader.reset();
        }
    }
}
