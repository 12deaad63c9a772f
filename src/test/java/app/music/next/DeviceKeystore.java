/*
 * On a device the keystore is there before any app starts. Robolectric creates MusicApp before a
 * test's first line, and MusicApp seals the VK vault on its own thread at once, so the keystore
 * stand-in is registered as the application is created, ahead of MusicApp's own onCreate.
 */
package app.music.next;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(Application.class)
public class DeviceKeystore extends ShadowApplication {
    @Implementation protected void onCreate() { keystore.AndroidKeyStoreProvider.register(); }
}
