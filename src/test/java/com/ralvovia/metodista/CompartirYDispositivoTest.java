/*
 * Checks the bridge calls that reach past the page: writing and sharing a report file, copying the
 * logo asset for the missionary sheet, vibrating, the location permission, and opening the app's
 * system settings. Robolectric shadows stand in for the system. They record started intents,
 * toasts, granted permissions and the vibrator's state, so each call can be checked without a
 * device.
 */
package com.ralvovia.metodista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** Sharing a report, the missionary sheet's logo, and the device calls. */
public class CompartirYDispositivoTest extends BridgeTestBase {

    @Test
    public void shareReportWritesWordFileIntoCacheAndSharesItThroughTheProvider() throws Exception {
        String html = "<h1>Informe de culto</h1>";
        bridge.shareReport(html, "informe");
        File doc = new File(activity.getCacheDir(), "informe.doc");
        assertEquals(html, new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));

        // Sharing goes through a chooser. Its inner ACTION_SEND carries the file as
        // application/msword, through a content URI on the package's fileprovider authority under
        // the cache path rather than as a file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("application/msword", envio.getType());
        assertEquals(Uri.parse("content://com.ralvovia.metodista.fileprovider/cache/informe.doc"),
                envio.getParcelableExtra(Intent.EXTRA_STREAM));

        // Empty HTML starts no activity. It shows the "Reporte vacío" toast instead.
        bridge.shareReport("", "vacio");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Reporte vacío", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missionarySheetCopiesTheLogoFromTheAssets() throws Exception {
        // The sheet HTML points at img/logometodista.png, and the copy in filesDir/img must match
        // the asset byte for byte. The main looper is idled first, so any work the call posted to
        // the main thread has run.
        bridge.generarPDFFichaMisionero("<img src=\"img/logometodista.png\">");
        ShadowLooper.idleMainLooper();
        File logo = new File(activity.getFilesDir(), "img/logometodista.png");
        try (InputStream asset = activity.getAssets().open("img/logometodista.png")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(logo.toPath()));
        }
    }

    @Test
    public void deviceVibratesChecksLocationAndOpensAppSettings() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowVibrator vibracion = shadowOf(vibrator);
        // A vibrator without amplitude control must run a plain 60 ms vibration. Once amplitude
        // control is reported, the predefined click effect is expected. The two calls differ both
        // in duration and in amplitude support, so this test does not show which of the two
        // selects the click.
        bridge.vibrar(60);
        assertTrue(vibracion.isVibrating());
        assertEquals(60, vibracion.getMilliseconds());
        vibracion.setHasAmplitudeControl(true);
        bridge.vibrar(5);
        assertEquals(VibrationEffect.EFFECT_CLICK, vibracion.getEffectId());

        // The permission check follows what the application was granted. It reads false until fine
        // location is granted through the shadow.
        assertFalse(bridge.hasLocationPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(bridge.hasLocationPermission());

        // Settings open on the detail screen of this package, named by a package: URI.
        bridge.openAppSettings();
        Intent ajustes = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals(Uri.parse("package:com.ralvovia.metodista"), ajustes.getData());
    }
}
